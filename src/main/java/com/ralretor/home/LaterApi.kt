/*
 * Each function forwards its call unchanged to the given activity, service or layout params. The
 * platform methods they wrap (permission checks and requests, class-typed system services,
 * mainExecutor, display cutout mode) exist only on newer API levels.
 */
package com.ralretor.home

import android.view.WindowManager
import java.util.concurrent.Executor

object LaterApi {
    fun checkPermission(activity: MainActivity, permission: String): Int = activity.checkSelfPermission(permission)
    fun getService(activity: MainActivity, serviceClass: Class<*>): Any? = activity.getSystemService(serviceClass)
    fun getMainExecutor(service: VolumeOverlayService): Executor = service.mainExecutor
    fun setCutoutMode(params: WindowManager.LayoutParams, layoutInDisplayCutoutMode: Int) {
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
    }
    fun requestPermissions(activity: MainActivity, permissions: Array<String>, requestCode: Int) =
        activity.requestPermissions(permissions, requestCode)
}

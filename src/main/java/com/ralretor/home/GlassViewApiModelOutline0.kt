package com.ralretor.home

import android.view.WindowManager
import java.util.concurrent.Executor

/**
 * Each method forwards one platform call added in a later API level; callers check
 * Build.VERSION.SDK_INT before using it.
 */
object GlassViewApiModelOutline0 {
    fun checkPermission(activity: MainActivity, s: String): Int = activity.checkSelfPermission(s)
    fun getService(activity: MainActivity, c: Class<*>): Any? = activity.getSystemService(c)
    fun getMainExecutor(service: VolumeOverlayService): Executor = service.mainExecutor
    fun setCutoutMode(params: WindowManager.LayoutParams, layoutInDisplayCutoutMode: Int) {
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
    }
    fun requestPermissions(activity: MainActivity, ss: Array<String>, i: Int) = activity.requestPermissions(ss, i)
}

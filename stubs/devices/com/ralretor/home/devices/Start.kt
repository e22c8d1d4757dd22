// The start: Robolectric hosts the app here in place of an Android head unit. It runs
// MainActivity and VolumeOverlayService with the tyre unit stand-in plugged in and the ELM327
// stand-in paired, then plays the page's part: each line on standard input is a bridge method
// and its arguments, and each answer is printed. See README.md.
package com.ralretor.home.devices

import android.Manifest
import android.content.Context
import android.hardware.usb.UsbManager
import android.os.Looper
import android.webkit.WebView
import com.ralretor.home.MainActivity
import com.ralretor.home.VolumeOverlayService
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TyreUnit.ShadowUsbManagerWithUnit::class, Elm327.ShadowBluetoothDeviceWithElm::class])
class Start {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val unit = TyreUnit()
        for ((i, w) in unit.wheels.withIndex()) {
            w.sensorId = 0x1A2B3C00L + i; w.kpa = 230 + i; w.tempC = 21; w.vbat = 90; w.volts = 3.0; w.rssi = 60
        }
        unit.plugIn(app.getSystemService(Context.USB_SERVICE) as UsbManager)
        Elm327(12.6).pair()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val service = Robolectric.buildService(VolumeOverlayService::class.java).create().get()
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        val web = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        val bridge = shadowOf(web).getJavascriptInterface("Home")
        val methods = bridge.javaClass.methods.filter {
            it.isAnnotationPresent(android.webkit.JavascriptInterface::class.java) }.associateBy { it.name }
        println("ready: ${methods.keys.sorted().joinToString(" ")}")

        // The main looper runs what came due in the time that passed since the last line.
        var last = System.nanoTime()
        fun catchUp() {
            val now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
            last = now
        }
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine() ?: break
            if (line.isBlank()) continue
            catchUp()
            val name = line.trim().substringBefore(' ')
            val m = methods[name]
            if (m == null) { println("no such call: $name"); continue }
            // The last argument takes the rest of the line, so texts and JSON may hold spaces.
            val rest = line.trim().substringAfter(' ', "")
            val raw = if (m.parameterCount == 0) emptyList() else rest.split(' ', limit = m.parameterCount)
            // A typed argument that is not of the parameter's type is answered like a failed call.
            val answer = try {
                val args = m.parameterTypes.zip(raw).map { (t, s) ->
                    when (t) {
                        Int::class.javaPrimitiveType -> s.toInt()
                        Long::class.javaPrimitiveType -> s.toLong()
                        Boolean::class.javaPrimitiveType -> s.toBoolean()
                        else -> s
                    }
                }
                m.invoke(bridge, *args.toTypedArray())
            } catch (e: Exception) { "error: ${e.cause ?: e}" }
            println(answer ?: "ok")
            catchUp()
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val r = JUnitCore.runClasses(Start::class.java)
            r.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (r.wasSuccessful()) 0 else 1)
        }
    }
}

package com.ralretor.home

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

/** The floating volume and the keeper's eyes, through VolumeOverlayService as Robolectric starts it. */
@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    private val app = RuntimeEnvironment.getApplication()
    private val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private var ctl: ServiceController<VolumeOverlayService>? = null

    private fun connect(): VolumeOverlayService {
        ctl = Robolectric.buildService(VolumeOverlayService::class.java).create()
        ReflectionHelpers.callInstanceMethod<Unit>(ctl!!.get(), "onServiceConnected")
        return ctl!!.get()
    }

    @After fun end() { ctl?.destroy() }

    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun glass(d: Dialog = dialog()!!): GlassView {
        fun find(v: View): GlassView? = v as? GlassView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(d.window!!.decorView)!!
    }

    private fun touch(v: View, action: Int, x: Float, y: Float) =
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))

    private fun screen() = DisplayMetrics().also {
        @Suppress("DEPRECATION") wm.defaultDisplay.getRealMetrics(it)
    }

    @Test fun tapExpandsDragSetsMusicVolumeThenItFades() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0)
        connect()
        assertTrue(VolumeOverlayService.up)
        val d = dialog()!!
        assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, d.window!!.attributes.type)
        val g = glass(d)
        touch(g, MotionEvent.ACTION_DOWN, 4f, 4f)
        touch(g, MotionEvent.ACTION_UP, 4f, 4f)
        later(400)
        assertTrue(g.expanded)
        assertEquals(1f, g.p, 0.001f)
        // Docked on the right edge the slider stands upright: the top is the loudest.
        val lp = d.window!!.attributes
        assertTrue(lp.height > lp.width)
        touch(g, MotionEvent.ACTION_DOWN, lp.width / 2f, lp.height - 1f)
        // The press writes its level; the move comes within the 40 ms write throttle of it, and
        // the lift at the same place still writes the level it ends on.
        touch(g, MotionEvent.ACTION_MOVE, lp.width / 2f, 0f)
        touch(g, MotionEvent.ACTION_UP, lp.width / 2f, 0f)
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        later(Fvol.fadeMs(app) - 100L)
        assertTrue(g.expanded)
        later(600)
        assertFalse(g.expanded)
        assertEquals(0f, g.p, 0.001f)
    }

    @Test fun longPressMovesItAndTheDropDocksAtTheNearestEdge() {
        connect()
        val g = glass()
        touch(g, MotionEvent.ACTION_DOWN, 4f, 4f)
        later(500)
        assertTrue(Shadow.extract<ShadowWindowManagerImpl>(wm).views.any { it is DockHint })
        val y = screen().heightPixels * 0.4f
        touch(g, MotionEvent.ACTION_MOVE, 10f, y)
        touch(g, MotionEvent.ACTION_UP, 10f, y)
        assertFalse(Shadow.extract<ShadowWindowManagerImpl>(wm).views.any { it is DockHint })
        assertEquals(0, Fvol.edge(app))
        assertEquals(0.4f, Fvol.pos(app), 0.01f)
        // The window went to the left edge.
        assertEquals(0, dialog()!!.window!!.attributes.x)
    }

    @Test fun followsSystemVolumeChanges() {
        connect()
        val g = glass()
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        app.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION")
            .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC))
        idle()
        assertEquals(3, ReflectionHelpers.getField<Int>(g, "level"))
    }

    @Test fun settingsFromThePageActOnTheRunningOverlay() {
        connect()
        val first = dialog()!!
        Fvol.apply(app, """{"on":false}""")
        assertNull(dialog())
        Fvol.apply(app, """{"on":true}""")
        val second = dialog()!!
        assertNotSame(first, second)
        Fvol.apply(app, """{"edge":2}""")
        // Docked at the top, the pill lies flat.
        val lp = second.window!!.attributes
        assertEquals(0, lp.y)
        assertTrue(lp.width > lp.height)
    }

    @Test fun overlayCrashesSwitchItOffAtTheLimit() {
        connect()
        val hook = Thread.getDefaultUncaughtExceptionHandler()!!
        val crash = RuntimeException("boom").apply {
            stackTrace = arrayOf(StackTraceElement(GlassView::class.java.name, "onDraw", "GlassView.kt", 1)) }
        hook.uncaughtException(Thread.currentThread(), RuntimeException("elsewhere"))
        repeat(Fvol.CRASH_LIMIT - 1) { hook.uncaughtException(Thread.currentThread(), crash) }
        assertFalse(Fvol.tripped(app))
        hook.uncaughtException(Thread.currentThread(), crash)
        idle()
        assertTrue(Fvol.tripped(app))
        assertNull(dialog())
    }

    @Test fun aStockLauncherInFrontIsBouncedBackHome() {
        resetKeeper()
        val svc = connect()
        svc.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = "com.android.launcher3"; className = "com.android.launcher3.Launcher" })
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME))
    }
}

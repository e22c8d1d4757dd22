package com.ralretor.home

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Runs what is due on the main looper. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Moves the main looper's clock on by [ms], running what comes due. */
fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Waits in real time, running the main looper, until [cond] holds. */
fun until(ms: Long = 20_000, what: String = "condition", cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (true) {
        idle()
        if (cond()) return
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        Thread.sleep(50)
    }
}

/** Lets [intent] resolve to an activity of [pkg]. */
fun resolves(intent: Intent, pkg: String) = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    .addResolveInfoForIntent(intent, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" } })

fun web(a: MainActivity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

fun bridge(a: MainActivity) = shadowOf(web(a)).getJavascriptInterface("Home") as MainActivity.Bridge

/** Keeper is an object: each test starts it with no bounces, pause, opened or seen package behind it. */
fun resetKeeper() {
    ReflectionHelpers.setField(Keeper, "pausedUntil", 0L)
    ReflectionHelpers.setField(Keeper, "lastBounce", -1_000_000L)
    ReflectionHelpers.setField(Keeper, "openedPkg", "")
    ReflectionHelpers.setField(Keeper, "sysHomesAt", 0L)
    ReflectionHelpers.getField<ArrayDeque<Long>>(Keeper, "bounces").clear()
    ReflectionHelpers.getField<ArrayDeque<String>>(Keeper, "recent").clear()
}

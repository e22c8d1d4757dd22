package com.ralretor.home

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import android.util.Log

/** Keep Everse Home in the foreground on a head unit: while it is running, any
 *  stock launcher that pulls itself to the front gets bounced right back.
 *  The Recents / app-overview screen is never fought: it is how the driver
 *  gets out to other apps. Driver can toggle it and manage the launcher list
 *  from the web UI. */
object Keeper {
    private const val PREFS = "keeper"
    private const val TAG = "EverseKeep"

    /** Out of the box the keeper is ON. */
    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    fun on(c: Context) = prefs(c).getBoolean("on", true)
    private fun set(c: Context, k: String): Set<String> =
        (prefs(c).getString(k, "") ?: "").split(',').filter { it.isNotBlank() }.toSet()
    private fun put(c: Context, k: String, s: Set<String>) =
        prefs(c).edit().putString(k, s.joinToString(",")).apply()

    /** Launchers known on these head units, whether or not installed.
     *  Auto-detect also flags anything whose last package-name segment contains
     *  "launcher", so unknown OEM skins are still caught. */
    val DEFAULTS = listOf(
        "com.android.launcher", "com.android.launcher2", "com.android.launcher3",
        "com.android.launcher6", "com.syu.launcher", "com.fyt.launcher",
        "com.joying.launcher", "com.ts.launcher", "com.tw.launcher",
        "com.android.car.carlauncher", "com.google.android.apps.nexuslauncher",
    )
    /** Never offer or touch these. */
    private val NEVER = setOf(
        "android", "com.android.systemui", "com.android.settings",
        "com.android.packageinstaller", "com.google.android.packageinstaller",
        "com.android.permissioncontroller", "com.google.android.permissioncontroller",
    )

    @Volatile private var sysHomes = emptySet<String>()
    @Volatile private var sysHomesAt = 0L

    /** HOME-category activities the system itself knows about. Re-queried at
     *  most every 60 s so per-event front-app checks stay cheap. */
    private fun systemHomes(c: Context): Set<String> {
        val now = SystemClock.uptimeMillis()
        // The zero check forces a query on the first call.
        if (now - sysHomesAt < 60_000L && sysHomesAt != 0L) return sysHomes
        // Stamped before the query, so a failed query is also cached as an empty set for the next
        // 60 s.
        sysHomesAt = now
        sysHomes = try {
            @Suppress("DEPRECATION")
            c.packageManager.queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_ALL
            ).mapNotNull { it.activityInfo?.packageName }
                .filter { it != c.packageName && it !in NEVER }.toSet()
        } catch (_: Exception) { emptySet() }
        return sysHomes
    }

    /** Is this package a stock launcher we keep bouncing back to Everse? */
    fun isStock(c: Context, pkg: String): Boolean {
        // Order matters: the own package and NEVER are excluded first, then a driver's "off" beats
        // everything, so a disabled default or detected launcher stays off.
        if (pkg == c.packageName || pkg in NEVER) return false
        if (pkg in set(c, "off")) return false
        if (pkg in set(c, "add")) return true
        if (pkg in DEFAULTS) return true
        // Detection: the system has told us this package is a HOME, or the name says so.
        if (pkg in systemHomes(c)) return true
        // Only the last segment counts: "com.foo.MyLauncher" matches, "com.launcher.app" does not.
        if (pkg.substringAfterLast('.').contains("launcher", ignoreCase = true)) return true
        return false
    }

    // Stock launchers the driver just launched from Everse, i.e.
    // deliberately: the keeper must not yank those away.
    @Volatile private var openedPkg = ""
    @Volatile private var openedAt = 0L
    /**
     * Only one package is remembered; a newer call replaces the previous one.
     */
    fun opened(pkg: String) { openedPkg = pkg; openedAt = SystemClock.uptimeMillis() }

    // Last packages seen in front: shown in the web UI so a launcher the
    // keeper hasn't yet met can be added with one tap.
    private val recent = ArrayDeque<String>()
    /**
     * Most recent first, each package once, at most 8 kept.
     */
    private fun seen(pkg: String) = synchronized(recent) {
        recent.remove(pkg); recent.addFirst(pkg)
        while (recent.size > 8) recent.removeLast()
    }

    fun onFront(c: Context, pkg: String, cls: String = ""): Boolean {
        // Everse itself is never listed.
        if (pkg != c.packageName) seen(pkg)
        if (!on(c) || !isStock(c, pkg)) return false
        // The driver is on the app-overview / switcher: do not fight it,
        // or jumping out to another app is impossible.
        if (cls.contains("recents", true) || cls.contains("overview", true) ||
            cls.contains("switcher", true)) return false
        val now = SystemClock.uptimeMillis()
        // A stock launcher opened by the driver himself: leave it be for 10 s.
        if (pkg == openedPkg && now - openedAt < 10_000) return false
        // Back off for a while if this one keeps coming back hard.
        if (now < pausedUntil) return false
        // Do not count windows we caused ourselves.
        if (now - lastBounce < 700) return false
        // Loop guard: trip five bounces within 15 s -> stand down two minutes.
        while (bounces.isNotEmpty() && now - bounces.first() > 15_000) bounces.removeFirst()
        if (bounces.size >= 5) {
            pausedUntil = now + 120_000
            bounces.clear()
            Log.w(TAG, "$pkg keeps coming back: paused 2 min")
            return false
        }
        // Recorded before startActivity, so a failed start still counts for the 700 ms gap and the
        // loop guard.
        bounces.addLast(now); lastBounce = now
        return try {
            c.startActivity(
                Intent(c, MainActivity::class.java)
                    .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            )
            Log.i(TAG, "stock home $pkg in front: back to Everse")
            true
        } catch (e: Exception) { Log.w(TAG, "bounce failed", e); false }
    }
    private val bounces = ArrayDeque<Long>()
    private var pausedUntil = 0L; private var lastBounce = 0L

    /** JSON for the web UI: recent front-running packages not already covered,
     *  plus the stock list (defaults + user-added), each with its active state. */
    fun json(c: Context): String {
        val rows = LinkedHashSet<String>()
        synchronized(recent) { rows.addAll(recent) }
        rows.addAll(set(c, "add"))
        // Keep disabled entries that are defaults or user-added visible so the
        // driver can re-enable them.
        rows.addAll(set(c, "off").filter { d -> d in DEFAULTS || d in set(c, "add") })
        val arr = org.json.JSONArray()
        for (p in rows.filter { it != c.packageName && it !in NEVER }) {
            // "on" is the live isStock verdict, so it reflects "off", "add" and detection
            // together.
            arr.put(org.json.JSONObject().put("pkg", p).put("on", isStock(c, p)))
        }
        return org.json.JSONObject().put("on", on(c)).put("rows", arr).toString()
    }

    /** Apply a change from the web UI: {"on":true} or {"pkg":"x","stock":true}. */
    fun apply(c: Context, js: String) {
        // Malformed input is ignored without any change.
        val o = try { org.json.JSONObject(js) } catch (_: Exception) { return }
        if (o.has("on")) prefs(c).edit().putBoolean("on", o.optBoolean("on", true)).apply()
        val pkg = o.optString("pkg", "")
        if (pkg.isNotBlank() && o.has("stock")) {
            val add = set(c, "add").toMutableSet(); val off = set(c, "off").toMutableSet()
            // A package is kept in at most one of "add" and "off".
            if (o.optBoolean("stock")) { off.remove(pkg); add.add(pkg) }
            else { add.remove(pkg); off.add(pkg) }
            put(c, "add", add); put(c, "off", off)
        }
    }
}

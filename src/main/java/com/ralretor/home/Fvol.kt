package com.ralretor.home

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import org.json.JSONObject

/** Floating volume: prefs + permission gate + crash-loop guard. */
object Fvol {
    const val PREFS = "fvol"

    // If the overlay crashes CRASH_LIMIT times within CRASH_WINDOW_MS,
    // the feature is switched off and marked tripped. Enabling it again
    // through apply() clears the mark.
    const val CRASH_WINDOW_MS = 10 * 60 * 1000L
    const val CRASH_LIMIT = 3

    fun on(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("on", true)
    /**
     * The edge is clamped to 0..3, the edge codes GlassGeom and DockHint draw.
     */
    fun edge(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("edge", 1).coerceIn(0, 3)
    fun pos(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getFloat("pos", 0.5f).coerceIn(0f, 1f)
    fun fadeMs(c: Context) =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("fade", 3000).let { if (it in 1000..10000) it else 3000 }
    fun glass(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getFloat("glass", 0.6f).coerceIn(0f, 1f)
    /**
     * Stores the trip time. Any positive value counts as tripped.
     */
    fun tripped(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("tripped", 0L) > 0L

    /** Stores the dock edge and its position along that edge. */
    fun savePlace(c: Context, edge: Int, pos: Float) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt("edge", edge).putFloat("pos", pos).apply()
    }

    /** True while the overlay service is up, or when it is listed among
     *  the enabled accessibility services. */
    fun allowed(c: Context): Boolean {
        // A running service is enough. Otherwise the colon-separated setting must list this
        // service by full or short component name, ignoring case. Any exception reads as not
        // allowed.
        if (VolumeOverlayService.up) return true
        return try {
            val v = Settings.Secure.getString(c.contentResolver,
                "enabled_accessibility_services").orEmpty()
            v.split(':').any {
                it.equals("${c.packageName}/${VolumeOverlayService::class.java.name}", true) ||
                it.equals("${c.packageName}/.VolumeOverlayService", true)
            }
        } catch (e: Exception) { false }
    }

    /** Current prefs and capabilities as a JSON string. */
    fun json(c: Context) = JSONObject()
        .put("on", on(c))
        .put("edge", edge(c))
        .put("fade", fadeMs(c))
        .put("glass", glass(c))
        .put("canDraw", allowed(c))
        .put("api", Build.VERSION.SDK_INT)
        .put("tripped", tripped(c))
        .put("blurApi", Build.VERSION.SDK_INT >= 31)
        .toString()

    /** Apply a JSON patch of editable prefs (unknown keys ignored). */
    fun apply(c: Context, js: String) {
        // Malformed JSON returns without changing any pref.
        val o = try { JSONObject(js) } catch (e: Exception) { return }
        val p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        if (o.has("on")) {
            p.putBoolean("on", o.optBoolean("on", true))
            // Turning the feature on also drops the trip mark and crash history, so counting
            // restarts from zero.
            if (o.optBoolean("on", true)) p.remove("tripped").remove("crashes")
        }
        if (o.has("edge")) p.putInt("edge", o.optInt("edge", 1).coerceIn(0, 3))
        if (o.has("fade")) p.putInt("fade", o.optInt("fade", 3000).coerceIn(1000, 10000))
        if (o.has("glass"))
            p.putFloat("glass", o.optDouble("glass", 0.6).toFloat().coerceIn(0f, 1f))
        p.apply()
    }

    // Records this crash together with the earlier ones still inside the
    // window, switching the feature off once the limit is reached.
    // Never throws.
    fun noteCrash(c: Context) = try {
        val now = System.currentTimeMillis()
        // An empty or unparsable entry is dropped. For example, two stored times inside the window
        // plus this one make three, which reaches CRASH_LIMIT.
        val times = (c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("crashes", "")
            ?: "").split(",").mapNotNull { it.toLongOrNull() }
            .filter { now - it < CRASH_WINDOW_MS } + now
        val p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("crashes", times.joinToString(","))
        if (times.size >= CRASH_LIMIT) {
            p.putBoolean("on", false).putLong("tripped", now)
            Log.e("EverseFvol",
                "overlay crashed ${times.size}x in 10 min: floating volume switched off")
        }
        // The write finishes before this returns, so the record is kept even if the process ends
        // right after.
        p.commit() // synchronous write
        Unit
    } catch (_: Throwable) { }
}

package com.ralretor.home

import android.content.Context
import android.location.Location
import android.os.SystemClock
import org.json.JSONObject

/**
 * Trip counter: distance, max speed and moving time, persisted in preferences
 * so it accumulates between restarts until [reset]. Distance is only
 * counted when the movement is clearly continuous
 * (avg speed since last fix in plausible range), so bad GPS "teleports"
 * don't inflate it.
 */
class Trip(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("home", Context.MODE_PRIVATE)
    private var km = prefs.getFloat("tripKm", 0f).toDouble()
    private var moving = prefs.getLong("tripMoving", 0L) // seconds
    private var max = prefs.getInt("tripMax", 0)
    private var since = prefs.getLong("tripSince", 0L).also {
        if (it == 0L) prefs.edit().putLong("tripSince", System.currentTimeMillis()).apply()
    }
    private var last: Location? = null
    private var lastSave = 0L

    init { if (since == 0L) since = prefs.getLong("tripSince", 0L) }

    @Synchronized
    fun add(loc: Location, kmh: Int) {
        val prev = last
        // ignore noisy fix (if the GPS declares accuracy)
        if (loc.hasAccuracy() && loc.accuracy > 40f) return
        if (prev != null) {
            val dt = (loc.time - prev.time) / 1000.0
            if (dt in 0.2..15.0) {
                if (kmh >= 3) { // moving
                    val d = prev.distanceTo(loc) / 1000.0 // km
                    // plausible: average below 0.07 km/s (252 km/h)
                    if (d < 0.07 * dt) { km += d; moving += Math.round(dt) }
                }
            }
        }
        if (kmh > max && kmh < 250) max = kmh
        last = loc
        val now = SystemClock.elapsedRealtime()
        if (now - lastSave > 15000) save()
    }

    @Synchronized fun breakSegment() { last = null; save() }

    @Synchronized fun save() {
        lastSave = SystemClock.elapsedRealtime()
        prefs.edit()
            .putFloat("tripKm", km.toFloat())
            .putLong("tripMoving", moving)
            .putInt("tripMax", max)
            .apply()
    }

    @Synchronized fun reset() {
        km = 0.0; moving = 0; max = 0; since = System.currentTimeMillis(); last = null
        prefs.edit().putLong("tripSince", since).apply(); save()
    }

    @Synchronized
    fun json(): String = JSONObject()
        .put("km", km).put("moving", moving).put("max", max).put("since", since)
        .toString()
}

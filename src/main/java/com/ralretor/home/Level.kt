/*
 * Reports device tilt for the web UI by low-pass filtering accelerometer samples into a gravity
 * vector. The first json() call registers the listener, which stays registered until stop().
 * onSensorChanged writes the shared volatile fields that json() reads.
 */
package com.ralretor.home

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import kotlin.math.atan2
import kotlin.math.hypot

/** Device level (tilt) as roll and pitch from the accelerometer, for the web UI. */
class Level(ctx: Context) : SensorEventListener {
    private val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val acc = try { sm?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) } catch (_: Exception) { null }
    @Volatile private var gx = 0f; @Volatile private var gy = 0f; @Volatile private var gz = 0f   // low-pass gravity
    @Volatile private var lastEventAt = 0L
    private var listening = false

    val has get() = acc != null

    /** roll/pitch in degrees, live=true when samples are fresh. */
    fun json(): String {
        val o = org.json.JSONObject().put("has", has)
        if (!has) return o.toString()
        // Registering here means a json() call after stop() starts listening again.
        if (!listening) {
            try { sm?.registerListener(this, acc, SensorManager.SENSOR_DELAY_UI); listening = true }
            catch (_: Exception) {}
        }
        if (lastEventAt == 0L) return o.put("live", false).toString()
        val roll = Math.toDegrees(atan2(gx.toDouble(), hypot(gy.toDouble(), gz.toDouble())))
        // Pitch is the angle between the y and z gravity parts: gy 9.8 and gz 0 gives 0°, and
        // equal gy and gz gives 45°.
        val pitch = Math.toDegrees(atan2(gz.toDouble(), gy.toDouble()))
        // Samples older than 3 s still give angles but mark them stale.
        val live = SystemClock.elapsedRealtime() - lastEventAt < 3000
        return o.put("live", live).put("roll", roll).put("pitch", pitch).toString()
    }

    fun stop() {
        if (listening) {
            try { sm?.unregisterListener(this) } catch (_: Exception) {}
            listening = false
        }
    }

    override fun onSensorChanged(e: SensorEvent) {
        // The first sample seeds gravity directly; after that each moves 15% toward the reading,
        // so gx 0 with reading 2 becomes 0.3.
        val k = if (lastEventAt == 0L) 1f else 0.15f
        gx += k * (e.values[0] - gx); gy += k * (e.values[1] - gy); gz += k * (e.values[2] - gz)
        lastEventAt = SystemClock.elapsedRealtime()
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}

package com.ralretor.home

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

/**
 * Home-tab voltage investigation. This is test tooling: the app probes every
 * plausible voltage source and shows ALL of them, including empty/0/odd ones.
 * Two surfaces:
 *
 *  1. json(ctx) — many showable sources, formatted rows.
 *  2. obd(done) — background Bluetooth classic (SPP/RFCOMM) OBD-II ELM327
 *     adapter talk: finds a paired OBD-shaped BT device, opens the standard
 *     SPP socket and reads ATRV (adapter-reported battery volts).
 *
 * "car" on a row = the value lies within 9–16.5 V.
 */
object Voltage {

    private fun read(f: File): String? = try {
        // Blank or unreadable nodes give null, so callers skip them.
        f.readText().trim().takeIf { it.isNotEmpty() }
    } catch (e: Exception) { null }

    private fun volts(raw: String?, scale: Double): Double? =
        raw?.toDoubleOrNull()?.let { it * scale }

    private fun row(src: String, v: Double?, raw: String?, note: String = ""): JSONObject =
        JSONObject()
            .put("src", src)
            .put("v", if (v == null) JSONObject.NULL else Math.round(v * 100) / 100.0)
            .put("raw", raw ?: "")
            .put("note", note)
            .put("car", v != null && v in 9.0..16.5)

    /** Every probe, in order. Probe failures are caught, not thrown. */
    fun json(ctx: Context): String {
        val rows = JSONArray()

        // 1. The Android battery broadcast.
        try {
            // A null receiver registers nothing and only returns the current sticky battery
            // intent, so nothing needs unregistering.
            val i = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            if (i != null) {
                val mv = i.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1)
                val present = i.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false)
                // EXTRA_VOLTAGE above 1000 is read as millivolts and anything else as volts, so
                // 3850 gives 3.85 and 4 gives 4.0. Zero or a missing extra (-1) gives a null
                // value.
                rows.put(row(
                    "Android battery", if (mv <= 0) null else (if (mv > 1000) mv / 1000.0 else mv.toDouble()),
                    "$mv", "present=$present level=${i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)} plugged=${i.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)}"
                ))
            } else rows.put(row("Android battery", null, null, "no battery broadcast"))
        } catch (e: Exception) { rows.put(row("Android battery", null, null, "error ${e.javaClass.simpleName}")) }

        // 2. /sys/class/power_supply — dump every supply + its voltage-ish
        //    nodes so the user sees which ones exist/move.
        try {
            val base = File("/sys/class/power_supply")
            val supplies = base.listFiles()?.sortedBy { it.name } ?: emptyList()
            if (supplies.isEmpty()) rows.put(row("power_supply", null, null, "not readable or empty"))
            // The caps on supplies, hwmon chips, IIO devices and nodes bound the number of rows.
            for (ps in supplies.take(8)) {
                val type = read(File(ps, "type")) ?: "?"
                for (node in listOf("voltage_now", "voltage_avg", "batt_vol", "input_voltage")) {
                    val raw = read(File(ps, node)) ?: continue
                    // For example, 12600000 µV gives 12.6, 12600 mV gives 12.6, and 12 stays 12.
                    val n = raw.toDoubleOrNull() ?: continue
                    // Nodes vary in units (µV, mV, or V) — assume µV if it's
                    // enormous, mV if big; the raw is shown so it's verifiable.
                    val v = when { n > 100000 -> n / 1e6; n > 1000 -> n / 1000.0; else -> n }
                    rows.put(row("power_supply/${ps.name}/$node", v, raw, "type=$type"))
                }
            }
        } catch (e: Exception) { rows.put(row("power_supply", null, null, "error ${e.javaClass.simpleName}")) }

        // 3. hwmon — in*_input nodes are millivolts.
        try {
            val base = File("/sys/class/hwmon")
            base.listFiles()?.sortedBy { it.name }?.take(6)?.forEach { hw ->
                val hname = read(File(hw, "name")) ?: hw.name
                hw.listFiles()?.filter { it.name.matches(Regex("in\\d+_input")) }
                    ?.sortedBy { it.name }?.take(6)?.forEach { f ->
                        rows.put(row("hwmon/$hname/${f.name}", volts(read(f), 0.001), read(f)))
                    }
            }
        } catch (e: Exception) { /* silent */ }

        // 4. IIO — iio:deviceN/in_voltage*_raw × in_voltage_scale (mV/count).
        try {
            val base = File("/sys/bus/iio/devices")
            base.listFiles()?.sortedBy { it.name }?.take(4)?.forEach { dev ->
                val devName = read(File(dev, "name")) ?: dev.name
                val scale = read(File(dev, "in_voltage_scale"))?.toDoubleOrNull()
                dev.listFiles()?.filter { it.name.matches(Regex("in_voltage\\d+_raw")) }
                    ?.sortedBy { it.name }?.take(8)?.forEach { f ->
                        val raw = read(f)
                        // The scale is millivolts per count, so raw 2048 with scale 0.8 is 1638.4
                        // mV, or 1.6384 V.
                        val v = if (scale != null) volts(raw, scale / 1000.0) else null
                        rows.put(row("iio/$devName/${f.name}", v, raw, if (scale == null) "raw ADC, no scale" else "ADC pin (before any divider)"))
                    }
            }
        } catch (e: Exception) { /* silent */ }

        // 5. System properties via getprop. Dump any voltage-named
        //    property's value; scale heuristically but show the raw.
        try {
            val p = Runtime.getRuntime().exec(arrayOf("getprop"))
            val out = try {
                // All output is read before waiting, so the process cannot stall on a full pipe.
                p.inputStream.bufferedReader().readText().also { p.waitFor() }
            } finally {
                // destroy() also closes the process's three streams.
                p.destroy()
            }
            val nameRe = Regex("volt|vbat|batt_v|bat_v|acc_v|mcu.*(bat|volt)|power.*volt", RegexOption.IGNORE_CASE)
            // Each getprop line has the form "[name]: [value]". The value may be empty.
            Regex("\\[([^\\]]+)\\]: \\[([^\\]]*)\\]").findAll(out)
                .filter { nameRe.containsMatchIn(it.groupValues[1]) }
                .take(12)
                .forEach { m ->
                    val raw = m.groupValues[2]
                    val n = raw.toDoubleOrNull()
                    // This also treats 101–1000 as tenths of a volt, which the sysfs probe does
                    // not, so 126 gives 12.6. 12600 gives 12.6 and 12600000 gives 12.6.
                    val v = n?.let { x -> when { x > 100000 -> x / 1e6; x > 1000 -> x / 1000.0; x > 100 -> x / 10.0; else -> x } }
                    rows.put(row("prop ${m.groupValues[1]}", v, raw))
                }
        } catch (e: Exception) { /* silent */ }

        // 6. System settings — Settings.System rows whose name looks
        //    voltage-ish.
        try {
            val cr = ctx.contentResolver
            cr.query(Settings.System.CONTENT_URI, arrayOf("name", "value"), null, null, null)?.use { c ->
                var n = 0
                val nameRe = Regex("volt|vbat|batt_v|bat_v|acc_v", RegexOption.IGNORE_CASE)
                // Only matching rows count toward the limit of 8, so non-voltage settings are
                // skipped freely.
                while (c.moveToNext() && n < 8) {
                    val name = c.getString(0) ?: continue
                    if (!nameRe.containsMatchIn(name)) continue
                    val raw = c.getString(1)
                    val num = raw?.toDoubleOrNull()
                    // Values above 1000 are taken as millivolts.
                    val v = num?.let { x -> if (x > 1000) x / 1000.0 else x }
                    rows.put(row("settings $name", v, raw))
                    n++
                }
            }
        } catch (e: Exception) { /* silent */ }

        // 7. OBD Bluetooth — informational row only here; the real attempt is
        //    obd(done).
        val bt = obdDevices()
        rows.put(row("OBD Bluetooth", null, null,
            if (bt.isEmpty()) "no paired OBD adapter found" else "paired: ${bt.joinToString { it.second }} · tap Test OBD"))

        // "at" is the probe time in epoch milliseconds.
        return JSONObject().put("rows", rows).put("at", System.currentTimeMillis()).toString()
    }

    /** Paired bonded devices whose name looks like an OBD-II/ELM327 adapter. */
    private fun obdDevices(): List<Pair<String, String>> = try {
        val a = BluetoothAdapter.getDefaultAdapter()
        // Any exception, such as a missing Bluetooth permission, yields an empty list instead of
        // failing json().
        a?.bondedDevices?.filter {
            val n = (it.name ?: "").lowercase()
            n.contains("obd") || n.contains("elm") || n.contains("vlink") || n.contains("v-link") ||
                n.contains("vgate") || n.contains("icar") || n.contains("konnwei") || n.contains("kw9") ||
                n.contains("veepeak") || n.contains("obdlink")
        }?.map { Pair(it.address, it.name ?: it.address) } ?: emptyList()
    } catch (e: Exception) { emptyList() }

    /** Background OBD-II ELM327 attempt: SPP socket → init → ATRV voltage
     *  query. Reports the result JSON through done() and closes the
     *  Bluetooth socket afterwards. */
    fun obd(done: (String) -> Unit) {
        // Connecting and reading block, so they run off the caller's thread, and done is called on
        // this worker thread.
        Thread {
            val res = JSONObject()
            val devs = obdDevices()
            if (devs.isEmpty()) {
                done(res.put("ok", false).put("why", "No paired OBD adapter. Pair it in Android Bluetooth settings first.").toString())
                // The early return still calls done, so every run reports exactly once.
                return@Thread
            }
            val adapter = BluetoothAdapter.getDefaultAdapter()
            // Only the first matching paired device is tried.
            val (addr, name) = devs[0]
            res.put("device", name)
            var sock: BluetoothSocket? = null
            try {
                // An ongoing discovery slows RFCOMM connects, so it is cancelled first.
                adapter?.cancelDiscovery()
                val dev = adapter!!.getRemoteDevice(addr)
                val spp = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
                sock = dev.createInsecureRfcommSocketToServiceRecord(spp)
                sock.connect()
                val outS = sock.outputStream
                val inS = sock.inputStream
                // Polling available() keeps read() from blocking past the deadline. On timeout,
                // whatever arrived so far is returned.
                fun cmd(c: String, ms: Long): String {
                    outS.write("$c\r".toByteArray())
                    outS.flush()
                    val sb = StringBuilder()
                    val end = System.currentTimeMillis() + ms
                    while (System.currentTimeMillis() < end) {
                        if (inS.available() > 0) {
                            val b = inS.read()
                            // The ELM prompt ends a reply, so with echo off the text before it is
                            // the whole answer.
                            if (b < 0 || b == '>'.code) break  // end of stream or ELM prompt = done
                            sb.append(b.toChar())
                        } else Thread.sleep(20)
                    }
                    // Carriage returns become spaces so a multi-line reply fits in one row.
                    return sb.toString().replace("\r", " ").trim()
                }
                // The reset reply is discarded. Its longer timeout gives the adapter time to
                // reboot.
                cmd("ATZ", 2500)                                 // reset
                cmd("ATE0", 800)                                 // echo off
                val v = cmd("ATRV", 1500)                        // adapter-reported battery voltage
                // The voltage is one or two digits, a point, one digit, then V, so "12.6V" gives
                // 12.6.
                val m = Regex("(\\d{1,2}\\.\\d)\\s*V", RegexOption.IGNORE_CASE).find(v)
                val volts = m?.groupValues?.get(1)?.toDoubleOrNull()
                res.put("ok", volts != null).put("raw", v).put("v", volts ?: JSONObject.NULL)
                if (volts == null) res.put("why", "Adapter answered but no voltage in: $v")
            } catch (e: Exception) {
                res.put("ok", false).put("why", "Could not talk to $name (${e.javaClass.simpleName}). Close any OBD app using it and try again.")
            } finally {
                // The socket is closed on success and on failure, before done is called.
                try { sock?.close() } catch (_: Exception) {}
            }
            done(res.toString())
        }.start()
    }
}

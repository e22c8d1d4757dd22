// Stand-in for an ELM327 OBD-II adapter on Bluetooth SPP, a device this machine lacks. It sits
// behind Robolectric's Bluetooth socket shadow: it reads what the app writes from the output
// sink and answers through the input feeder. See README.md.
package com.ralretor.home.devices

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothDevice

/** Answers ATZ, ATE0 and ATRV (with [volts]), each reply ending with the `>` prompt. */
class Elm327(@Volatile var volts: Double, name: String = "OBDII", address: String = "00:1D:A5:00:12:6A") {
    val device: BluetoothDevice = ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }

    /** Pairs the adapter: the default Bluetooth adapter lists it among its bonded devices. */
    fun pair() {
        @Suppress("DEPRECATION")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(device))
        paired[device.address] = this
    }

    private fun serve(sock: BluetoothSocket) = Thread({
        val sh = shadowOf(sock)
        val inp = sh.outputStreamSink
        val out = sh.inputStreamFeeder
        var echo = true
        val line = StringBuilder()
        try {
            while (true) {
                val b = inp.read()
                if (b < 0) break
                if (b != '\r'.code) { line.append(b.toChar()); continue }
                val cmd = line.toString().trim().uppercase(Locale.US)
                line.setLength(0)
                val said = if (echo) "$cmd\r" else ""
                val answer = when (cmd) {
                    "ATZ" -> { echo = true; "\r\rELM327 v1.5" }
                    "ATE0" -> { echo = false; "OK" }
                    "ATRV" -> String.format(Locale.US, "%.1fV", volts)
                    else -> "?"
                }
                out.write("$said$answer\r\r>".toByteArray())
                out.flush()
            }
        } catch (_: Exception) {
            // The app closed the socket.
        }
    }, "elm327").apply { isDaemon = true; start() }

    companion object {
        internal val paired = ConcurrentHashMap<String, Elm327>()
    }

    /** Hands each insecure RFCOMM socket that the app makes to the adapter paired at that address. */
    @Implements(BluetoothDevice::class)
    class ShadowBluetoothDeviceWithElm : ShadowBluetoothDevice() {
        @RealObject private lateinit var real: BluetoothDevice

        @Implementation
        fun createInsecureRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket =
            createRfcommSocketToServiceRecord(uuid).also { s -> paired[real.address]?.serve(s) }
    }
}

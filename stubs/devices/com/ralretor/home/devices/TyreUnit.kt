// Stand-in for the tyre-pressure unit, a USB serial device this machine lacks. It sits behind
// Robolectric's USB shadows: the app's bytes come from the connection's outgoing stream, and
// its answers go in through writeIncomingData. See README.md.
package com.ralretor.home.devices

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.ralretor.home.Protocol
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

/**
 * Answers CMD_READ_TYRE for a wheel with a tyre frame from [wheels], and after a CMD_BIND lets a
 * sensor given through [sensor] be heard at its wheel. Its values come from whoever plugs it in.
 */
class TyreUnit(name: String = "/dev/bus/usb/001/002") {
    class Wheel(@Volatile var sensorId: Long = 0, @Volatile var kpa: Int = 0, @Volatile var tempC: Int = 0,
                @Volatile var vbat: Int = 0, @Volatile var volts: Double = 0.0, @Volatile var rssi: Int = 0)

    val wheels = Array(4) { Wheel() }

    /** While true the unit hears the app but answers nothing. */
    @Volatile var silent = false

    /** Commands received, in order. */
    val commands: MutableList<Int> = CopyOnWriteArrayList()

    private val waiting = ConcurrentHashMap<Int, Long>()
    @Volatile private var pairMode = false

    val device: UsbDevice = run {
        val data = UsbInterface(0, 0, null, 10, 0, 0)
        data.setEndpoints(arrayOf(UsbEndpoint(0x81, 2, 64, 0), UsbEndpoint(0x02, 2, 64, 0)))
        val config = UsbConfiguration(1, null, 0x80, 50)
        config.setInterfaces(arrayOf(data))
        UsbDevice.Builder(name, 0x1a86, 0x7523, 2, 0, 0, "Stand-in", "TPMS unit", "1.0",
            arrayOf(config), "0001", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(pkg: String?) = "0001" })
    }

    /** A sensor transmitting at [wheel]: it is heard there once the unit is in pair mode. */
    fun sensor(wheel: Int, id: Long) {
        waiting[wheel] = id
        if (pairMode) hearWaiting()
    }

    fun plugIn(usb: UsbManager) {
        shadowOf(usb).addOrUpdateUsbDevice(device, true)
        plugged[device.deviceName] = this
    }

    fun unplug(usb: UsbManager) {
        shadowOf(usb).removeUsbDevice(device)
        plugged.remove(device.deviceName)
    }

    private fun hearWaiting() {
        for ((w, id) in waiting) { wheels[w].sensorId = id; waiting.remove(w) }
    }

    private fun serve(conn: UsbDeviceConnection) = Thread({
        val sh = shadowOf(conn)
        // The outgoing pipe exists once the app has claimed the interface.
        var out: InputStream? = null
        while (out == null) {
            out = try { sh.outgoingDataStream.also { it.available() } } catch (_: NullPointerException) {
                Thread.sleep(5); null
            }
        }
        try {
            while (true) {
                val fr = readFrame(out) ?: break
                val cmd = fr[12].toInt() and 0xFF
                commands += cmd
                if (cmd == Protocol.CMD_BIND) { pairMode = true; hearWaiting() }
                if (cmd == Protocol.CMD_READ_TYRE && fr.size > 13 && !silent) sh.writeIncomingData(tyreFrame(fr[13].toInt()))
            }
        } catch (_: Exception) {
            // The app closed the port.
        }
    }, "tyre-unit").apply { isDaemon = true; start() }

    /** One frame as the app writes it: the header, then a length that counts the bytes after the first 8. */
    private fun readFrame(inp: InputStream): ByteArray? {
        var head = ByteArray(0)
        while (!head.contentEquals(Protocol.HEADER)) {
            val b = inp.read()
            if (b < 0) return null
            head = (head + b.toByte()).takeLast(4).toByteArray()
        }
        val len = readN(inp, 4) ?: return null
        val rest = readN(inp, Protocol.u32(len, 0).toInt()) ?: return null
        return head + len + rest
    }

    private fun readN(inp: InputStream, n: Int): ByteArray? {
        val b = ByteArray(n)
        var got = 0
        while (got < n) { val r = inp.read(b, got, n - got); if (r < 0) return null; got += r }
        return b
    }

    /** The unit's tyre frame. */
    private fun tyreFrame(pos: Int): ByteArray {
        val w = wheels[pos.coerceIn(0, 3)]
        val payload = byteArrayOf(pos.toByte(), (w.sensorId ushr 24).toByte(), (w.sensorId ushr 16).toByte(),
            (w.sensorId ushr 8).toByte(), w.sensorId.toByte(), (w.kpa shr 8).toByte(), w.kpa.toByte(),
            w.tempC.toByte(), w.vbat.toByte(), Math.round(w.volts * 10).toByte(), w.rssi.toByte())
        return Protocol.frame(Protocol.CMD_READ_TYRE, payload)
    }

    companion object {
        internal val plugged = ConcurrentHashMap<String, TyreUnit>()
    }

    /** Hands each connection that the app opens to the unit plugged in under that device's name. */
    @Implements(UsbManager::class)
    class ShadowUsbManagerWithUnit : ShadowUsbManager() {
        @Implementation
        public override fun openDevice(device: UsbDevice): UsbDeviceConnection? =
            super.openDevice(device)?.also { c -> plugged[device.deviceName]?.serve(c) }
    }
}

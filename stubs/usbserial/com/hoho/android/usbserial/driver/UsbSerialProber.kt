// Replacement for the usb-serial-for-android library, which Maven Central does not serve:
// a CDC ACM driver for any attached device with a bulk IN and a bulk OUT endpoint. See README.md.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

interface UsbSerialDriver {
    val device: UsbDevice
    val ports: List<UsbSerialPort>
}

class UsbSerialProber {
    /** Drivers for the attached devices that have a bulk endpoint pair, by device name. */
    fun findAllDrivers(manager: UsbManager): List<UsbSerialDriver> =
        manager.deviceList.values.filter { bulkPair(it) != null }.sortedBy { it.deviceName }
            .map { CdcAcmSerialDriver(it) }

    companion object {
        @JvmStatic fun getDefaultProber() = UsbSerialProber()

        /** The first interface with a bulk IN and a bulk OUT endpoint, and those two. */
        internal fun bulkPair(d: UsbDevice): Triple<UsbInterface, UsbEndpoint, UsbEndpoint>? {
            for (i in 0 until d.interfaceCount) {
                val itf = d.getInterface(i)
                val bulk = (0 until itf.endpointCount).map { itf.getEndpoint(it) }
                    .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
                val inEp = bulk.firstOrNull { it.direction == UsbConstants.USB_DIR_IN } ?: continue
                val outEp = bulk.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT } ?: continue
                return Triple(itf, inEp, outEp)
            }
            return null
        }
    }
}

class CdcAcmSerialDriver(override val device: UsbDevice) : UsbSerialDriver {
    override val ports: List<UsbSerialPort> = listOf(CdcAcmSerialPort(device))
}

/** Writes are bulk transfers to the OUT endpoint; a reader thread of the port's own keeps a
 *  UsbRequest queued on the IN endpoint and hands what arrives to [read]. Line coding and
 *  DTR/RTS are CDC class requests on the control interface. */
class CdcAcmSerialPort(private val device: UsbDevice) : UsbSerialPort {
    private var conn: UsbDeviceConnection? = null
    private var data: UsbInterface? = null
    private var outEp: UsbEndpoint? = null
    private var request: UsbRequest? = null
    private var control = 0
    private val incoming = LinkedBlockingQueue<Byte>()
    private var lines = 0

    override fun open(connection: UsbDeviceConnection) {
        if (conn != null) throw IOException("already open")
        val (itf, inEp, out) = UsbSerialProber.bulkPair(device) ?: throw IOException("no bulk endpoints")
        if (!connection.claimInterface(itf, true)) throw IOException("could not claim interface")
        control = (0 until device.interfaceCount).map { device.getInterface(it) }
            .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM }?.id ?: itf.id
        val req = UsbRequest()
        if (!req.initialize(connection, inEp)) throw IOException("could not start reading")
        conn = connection; data = itf; outEp = out; request = req
        Thread({
            // One byte a request: a queued request completes only once its whole length has come.
            val b = ByteBuffer.allocate(1)
            while (true) {
                b.clear()
                if (!req.queue(b, 1) || connection.requestWait() !== req) break
                for (i in 0 until b.position()) incoming.put(b.get(i))
            }
        }, "usb-serial-read").apply { isDaemon = true; start() }
    }

    override fun close() {
        val c = conn ?: return
        conn = null
        request?.close()
        c.releaseInterface(data)
        c.close()
    }

    override fun read(dest: ByteArray, timeout: Int): Int {
        if (conn == null) throw IOException("port closed")
        dest[0] = incoming.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return 0
        var n = 1
        while (n < dest.size) { dest[n] = incoming.poll() ?: break; n++ }
        return n
    }

    override fun write(src: ByteArray, timeout: Int) {
        val c = conn ?: throw IOException("port closed")
        var off = 0
        while (off < src.size) {
            val n = c.bulkTransfer(outEp, src, off, src.size - off, timeout)
            if (n <= 0) throw IOException("write failed after $off of ${src.size} bytes")
            off += n
        }
    }

    override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        val coding = byteArrayOf(baudRate.toByte(), (baudRate shr 8).toByte(), (baudRate shr 16).toByte(),
            (baudRate shr 24).toByte(), stopBits.toByte(), parity.toByte(), dataBits.toByte())
        classRequest(SET_LINE_CODING, 0, coding)
    }

    override var dtr: Boolean
        get() = lines and 1 != 0
        set(v) = setLine(1, v)
    override var rts: Boolean
        get() = lines and 2 != 0
        set(v) = setLine(2, v)

    private fun setLine(bit: Int, on: Boolean) {
        lines = if (on) lines or bit else lines and bit.inv()
        classRequest(SET_CONTROL_LINE_STATE, lines, null)
    }

    private fun classRequest(request: Int, value: Int, buf: ByteArray?) {
        val c = conn ?: throw IOException("port closed")
        if (c.controlTransfer(0x21, request, value, control, buf, buf?.size ?: 0, 5000) < 0)
            throw IOException("control request $request failed")
    }

    private companion object {
        const val SET_LINE_CODING = 0x20
        const val SET_CONTROL_LINE_STATE = 0x22
    }
}

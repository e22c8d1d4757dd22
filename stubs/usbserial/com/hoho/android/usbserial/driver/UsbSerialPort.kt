// Replacement for the usb-serial-for-android library, which Maven Central does not serve:
// only the members that the app calls. See README.md.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDeviceConnection
import java.io.IOException

/** One serial port of a USB adapter. */
interface UsbSerialPort {
    /** Claims the port's interface on [connection] and starts reading. */
    @Throws(IOException::class) fun open(connection: UsbDeviceConnection)

    @Throws(IOException::class) fun close()

    /** Waits up to [timeout] ms for bytes; returns how many landed in [dest], 0 if none came. */
    @Throws(IOException::class) fun read(dest: ByteArray, timeout: Int): Int

    @Throws(IOException::class) fun write(src: ByteArray, timeout: Int)

    @Throws(IOException::class) fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)

    var dtr: Boolean
    var rts: Boolean

    companion object {
        // The values are the CDC line-coding codes.
        const val STOPBITS_1 = 0
        const val PARITY_NONE = 0
    }
}

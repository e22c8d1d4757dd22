package com.ralretor.home

/**
 * Binary protocol of the tyre pressure monitor unit.
 *
 * Frames: [4-byte header] [len u32 BE] [unix_time u32 BE] [cmd 1B] [payload]
 */
object Protocol {
    val HEADER = "TPMS".toByteArray(Charsets.US_ASCII)

    const val CMD_BIND = 0x54
    const val CMD_READ_TYRE = 0x0D  // phone → unit: status for wheel id

    const val MIN_PAIR_KPA = 20
    const val BIND_PAIR_MODE = 2

    private const val MIN_FRAME = 13
    private const val MAX_FRAME = 512

    fun frame(cmd: Int, payload: ByteArray = byteArrayOf(),
              unixTime: Long = System.currentTimeMillis() / 1000): ByteArray {
        val total = MIN_FRAME + payload.size
        val b = ByteArray(total)
        HEADER.copyInto(b, 0)
        // The length field counts the bytes after the first 8, as the Parser reads it.
        putU32(b, 4, total - 8L)
        putU32(b, 8, unixTime)
        b[12] = cmd.toByte()
        payload.copyInto(b, 13)
        return b
    }

    /** Ask the unit for the status of the tyre at wheel id `wheel`. */
    fun readTyre(wheel: Int, unixTime: Long = System.currentTimeMillis() / 1000) =
        frame(CMD_READ_TYRE, byteArrayOf(wheel.toByte()), unixTime)

    /** Pairing frame; `pos` is not part of the frame. */
    fun pair(pos: Int, unixTime: Long = System.currentTimeMillis() / 1000): ByteArray {
        return frame(CMD_BIND, byteArrayOf(), unixTime)
    }

    private fun putU32(b: ByteArray, at: Int, v: Long) {
        b[at] = (v ushr 24).toByte(); b[at + 1] = (v ushr 16).toByte()
        b[at + 2] = (v ushr 8).toByte(); b[at + 3] = v.toByte()
    }

    fun u32(b: ByteArray, at: Int): Long =
        (((b[at].toLong() and 0xFF) shl 24) or ((b[at + 1].toLong() and 0xFF) shl 16) or
         ((b[at + 2].toLong() and 0xFF) shl 8) or (b[at + 3].toLong() and 0xFF))

    fun hex(b: ByteArray, len: Int = b.size): String {
        val sb = StringBuilder()
        for (i in 0 until len) { if (i > 0) sb.append(' '); sb.append("%02x".format(b[i])) }
        return sb.toString()
    }

    /** One tyre's status. `sensorId==0` means the slot is not paired. */
    data class Tyre(
        val pos: Int,
        val sensorId: Long,
        val kpa: Int,        // kilopascals
        val tempC: Int,
        val vbat: Int,
        val volts: Double,   // byte 22 divided by 10
        val rssi: Int        // signal strength
    ) {
        val idHex: String get() = "%08X".format(sensorId)
        val psi: Double get() = kpa * 0.145038
        val paired: Boolean get() = sensorId != 0L
    }

    fun parseTyre(fr: ByteArray): Tyre? {
        if (fr.size < 24 || (fr[12].toInt() and 0xFF) != CMD_READ_TYRE) return null
        return Tyre(
            pos = fr[13].toInt() and 0xFF,
            sensorId = u32(fr, 14),
            kpa = ((fr[18].toInt() and 0xFF) shl 8) or (fr[19].toInt() and 0xFF),
            tempC = fr[20].toInt(),
            vbat = fr[21].toInt() and 0xFF,
            volts = (fr[22].toInt() and 0xFF) / 10.0,
            rssi = fr[23].toInt() and 0xFF
        )
    }

    /**
     * Reassembles stream frames.
     * Usage: accumulate the concatenated bytes and pull complete frames.
     */
    class Parser {
        private var buf = ByteArray(0)
        var dropped = 0L; private set

        /** Add bytes and return any complete frames found. */
        fun feed(data: ByteArray, len: Int = data.size): List<ByteArray> {
            if (len > 0) buf += data.copyOf(len)
            val out = ArrayList<ByteArray>()
            while (true) {
                val i = indexOfHeader()
                if (i < 0) {
                    // Keep only a possible partial header at the tail.
                    val keep = minOf(3, buf.size)
                    dropped += buf.size - keep
                    buf = if (keep == 0) ByteArray(0) else buf.copyOfRange(buf.size - keep, buf.size)
                    break
                }
                if (i > 0) { dropped += i; buf = buf.copyOfRange(i, buf.size) }
                if (buf.size < 8) break
                // The length field counts the bytes after the first 8.
                val total = u32(buf, 4) + 8
                if (total < MIN_FRAME || total > MAX_FRAME.toLong()) {
                    dropped += 4; buf = buf.copyOfRange(4, buf.size); continue // false header
                }
                if (buf.size < total) break // incomplete: wait for more bytes
                out.add(buf.copyOfRange(0, total.toInt()))
                buf = buf.copyOfRange(total.toInt(), buf.size)
            }
            return out
        }

        private fun indexOfHeader(): Int {
            val last = buf.size - 4
            outer@ for (i in 0..last) {
                for (j in 0 until 4) if (buf[i + j] != HEADER[j]) continue@outer
                return i
            }
            return -1
        }
    }
}

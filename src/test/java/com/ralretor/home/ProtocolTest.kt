/*
 * Checks the tyre unit's serial framing from both sides: frames built by Protocol, the streaming
 * Parser that cuts whole frames out of arbitrary byte feeds, and parseTyre's field decoding. The
 * test frames are built with Protocol.frame itself, so each layout assertion also pins down what
 * the parser expects.
 */
package com.ralretor.home

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolTest {
    /** A tyre frame as the unit sends it: its length field counts the bytes after the first 8. */
    private fun unitTyre(pos: Int, id: Long, kpa: Int) =
        Protocol.frame(Protocol.CMD_READ_TYRE, byteArrayOf(pos.toByte(), (id ushr 24).toByte(), (id ushr 16).toByte(),
            (id ushr 8).toByte(), id.toByte(), (kpa shr 8).toByte(), kpa.toByte(), -5, 87, 29, 61), 7)

    @Test fun framesCarryHeaderLengthTimeCommandAndWheel() {
        // A 14-byte frame: 4 header, 4 length, 4 time, command, wheel. The length reads 6 because
        // it counts what follows the first 8 bytes, and u32 is big-endian because 0x01020304 comes
        // back unchanged.
        val f = Protocol.readTyre(2, 0x01020304)
        assertArrayEquals(Protocol.HEADER, f.copyOf(4))
        assertEquals(4, Protocol.HEADER.size)
        assertEquals(6L, Protocol.u32(f, 4))
        assertEquals(0x01020304L, Protocol.u32(f, 8))
        assertEquals(Protocol.CMD_READ_TYRE, f[12].toInt())
        assertEquals(2, f[13].toInt())
        // The bind frame is 13 bytes long, so its command at index 12 is its last byte.
        val bind = Protocol.pair(3, 9)
        assertEquals(13, bind.size)
        assertEquals(Protocol.CMD_BIND, bind[12].toInt())
        // What the app builds, the parser reads back whole.
        assertArrayEquals(f, Protocol.Parser().feed(f).single())
    }

    @Test fun parserJoinsSplitFeedsAndSkipsGarbageAndFalseHeaders() {
        val t = unitTyre(1, 0xCAFE, 240)
        val p = Protocol.Parser()
        // Three junk bytes plus the first 10 of the 24-byte frame yield nothing. The remaining 14
        // complete it, and dropped counts only the 3 junk bytes.
        assertTrue(p.feed(byteArrayOf(9, 9, 9) + t.copyOf(10)).isEmpty())
        val out = p.feed(t.copyOfRange(10, t.size))
        assertEquals(1, out.size)
        assertArrayEquals(t, out[0])
        assertEquals(3L, p.dropped)
        // A header whose length cannot be a frame is dropped, and the real frame behind it is found.
        val next = p.feed(Protocol.HEADER + byteArrayOf(0x7f, 0, 0, 0) + t + t.copyOf(5))
        assertEquals(1, next.size)
        assertArrayEquals(t, next[0])
        assertEquals(1, p.feed(t.copyOfRange(5, t.size)).size)
    }

    @Test fun parseTyreReadsEachField() {
        val t = Protocol.parseTyre(unitTyre(3, 0xA1B2C3D4, 0x0123))!!
        assertEquals(Protocol.Tyre(3, 0xA1B2C3D4, 0x0123, -5, 87, 2.9, 61), t)
        assertEquals("A1B2C3D4", t.idHex)
        // toString prints the id unsigned in decimal (0xA1B2C3D4 is 2712847316), and 0x0123 is 291
        // kPa.
        assertTrue(t.toString().contains("sensorId=2712847316, kpa=291,"))
        // A frame whose command is not CMD_READ_TYRE gives null, even with a payload of the right
        // size.
        assertNull(Protocol.parseTyre(Protocol.frame(Protocol.CMD_BIND, ByteArray(11))))
        // Cutting one byte off the 24-byte tyre frame also gives null.
        assertNull(Protocol.parseTyre(unitTyre(0, 1, 1).copyOf(23)))
    }
}

package com.ralretor.home

import android.content.Context
import android.hardware.usb.UsbManager
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.ralretor.home.devices.TyreUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The engine's pairing rules, with the tyre unit stand-in on the serial replacement's port. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TyreUnit.ShadowUsbManagerWithUnit::class])
class TpmsTest {
    private val engine = TpmsEngine()
    private val usb = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager

    @After fun end() = engine.shutdown()

    private fun state() = JSONObject(engine.stateJson())
    private fun events() = state().getJSONArray("events").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    /**
     * Null until the engine has a reading for that wheel.
     */
    private fun reading(pos: Int) = state().getJSONArray("tyres").optJSONObject(pos)

    /** Opens the serial port of the adapter plugged in as [name]. */
    private fun port(name: String = "/dev/bus/usb/001/002") = UsbSerialProber.getDefaultProber().findAllDrivers(usb)
        .first { it.device.deviceName == name }.let { d -> d.ports[0].apply { open(usb.openDevice(d.device)) } }

    @Test fun onlyANewSensorAtTwentyKpaOrMorePairsAWheel() {
        val unit = TyreUnit().apply { plugIn(usb) }
        listOf(0xA0L, 0xB0L, 0xC0L, 0xD0L).forEachIndexed { i, id -> unit.wheels[i].apply { sensorId = id; kpa = 220 } }
        // Wheel 2 starts at 15 kPa, below the 20 kPa a pairing needs.
        unit.wheels[2].kpa = 15
        engine.attach(port(), "unit")
        until(what = "all four wheels") { (0..3).all { reading(it) != null } }
        for (w in 0..3) engine.pair(w)
        // Waits until the unit has received a bind and wheel 3's pairing job records a send, so
        // the cancel hits a live job.
        until(what = "bind") { Protocol.CMD_BIND in unit.commands && state().getJSONObject("pairing").optJSONObject("3")?.has("lastSent") == true }
        engine.cancelPair(3)
        // Wheel 0 hears a new sensor; wheel 2's new sensor reads below 20 kPa.
        unit.sensor(0, 0xA1)
        unit.sensor(2, 0xC1)
        // Wheel 1 drops to an unpaired reading, then comes back on its old sensor.
        unit.wheels[1].sensorId = 0
        until(what = "unpaired reading") { reading(1)?.getLong("id") == 0L }
        unit.wheels[1].sensorId = 0xB0
        until(what = "wheel 1 paired") { events().any { it.getInt("pos") == 1 } }
        until(what = "wheel 2 on its new sensor") { reading(2)?.getLong("id") == 0xC1L }
        // Gives the engine time to report any further pairing before the events are counted.
        Thread.sleep(2_000)
        idle()
        val paired = events().filter { it.getString("kind") == "paired" }.map { it.getInt("pos") to it.getLong("id") }
        // Only wheels 0 and 1 pair: wheel 2's new sensor stays below 20 kPa, and wheel 3 was
        // cancelled.
        assertEquals(listOf(0 to 0xA1L, 1 to 0xB0L), paired.sortedBy { it.first })
        val pairing = state().getJSONObject("pairing")
        // Wheel 2's job is still open, while wheel 3's is gone and its cancel is logged.
        assertTrue(pairing.has("2"))
        assertFalse(pairing.has("3"))
        assertTrue(engine.logJson(0).contains("pair cancelled for wheel 3"))
    }

    @Test fun aCancelWhileThePairFrameIsSentLeavesNoJob() {
        val unit = TyreUnit().apply { plugIn(usb) }
        val real = port()
        // The port is wrapped so that the cancel arrives while the bind frame is being written,
        // racing the engine's own write.
        engine.attach(object : UsbSerialPort by real {
            override fun write(src: ByteArray, timeout: Int) {
                real.write(src, timeout)
                if (src[12].toInt() == Protocol.CMD_BIND) engine.cancelPair(2)
            }
        }, "unit")
        engine.pair(2)
        // Waits until some command follows the last bind, so the engine has finished that send
        // before the job is checked.
        until(what = "a poll after the bind") { unit.commands.lastIndexOf(Protocol.CMD_BIND) in 0 until unit.commands.lastIndex }
        // The cancel made during the send still holds afterwards, so no job for wheel 2 remains.
        assertFalse(state().getJSONObject("pairing").has("2"))
    }

    @Test fun aSilentPortAttachedAfterAnAnsweringOneStillSweepsThenGivesUp() {
        // Two units: one answers, and the other hears commands but never answers.
        TyreUnit("/dev/bus/usb/001/002").plugIn(usb)
        TyreUnit("/dev/bus/usb/001/003").apply { silent = true; plugIn(usb) }
        var gaveUp = false
        // With giveUpSlots at 1, a single silent port is enough to trigger onGiveUp.
        engine.giveUpSlots = 1
        engine.onGiveUp = { gaveUp = true }
        engine.attach(port("/dev/bus/usb/001/002"), "answering")
        // Waits for bytes from the answering port first, so the silent one is attached while
        // another port already answers.
        until(what = "bytes back") { JSONObject(engine.logJson(0)).getLong("bytes") > 0 }
        engine.attach(port("/dev/bus/usb/001/003"), "silent")
        until(what = "the give-up") { gaveUp }
    }
}

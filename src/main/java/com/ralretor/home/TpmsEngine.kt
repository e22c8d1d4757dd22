package com.ralretor.home

import com.hoho.android.usbserial.driver.UsbSerialPort
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Keeps one adapter open and talks to it from a single background thread. */
class TpmsEngine {

    /** Called on the worker thread when the line-setting sweep reaches
     *  [giveUpSlots] without anything coming back. */
    @Volatile var onGiveUp: (() -> Unit)? = null

    /** Index into [LINE_SETTINGS] at which a silent sweep gives up on the
     *  current port. */
    @Volatile var giveUpSlots: Int = Int.MAX_VALUE

    private val lock = Any()

    /** Protected by [lock]. */
    private var port: UsbSerialPort? = null
    private var portDesc = ""
    private var openedAt = 0L
    private var lastRx = 0L
    private var rxFrames = 0L
    private var txFrames = 0L
    private var rxBytes = 0L
    private var trySlot = 0
    private var tryAt = 0L
    private var locked = false

    /** Status and detail reported while no port is open. */
    @Volatile var idleStatus = "none"
    @Volatile var idleDetail = ""

    /**
     * Indexed by wheel position 0..3. Entries are cleared whenever the port closes.
     */
    private val tyres = arrayOfNulls<Protocol.Tyre>(4)
    private val tyreAt = LongArray(4)

    /** Wheel position -> pair job in progress. Protected by [lock]. */
    private val pairing = HashMap<Int, PairJob>()

    /** Wheels the UI has asked to pair; the worker sends to them. */
    private val pendingPair = ArrayList<Int>()

    /** Finished pair attempts, oldest dropped past 20. Protected by [lock]. */
    private val events = JSONArray()
    private var eventSeq = 0L

    private val log = ArrayDeque<Pair<Long, String>>()
    private var logSeq = 0L
    /**
     * SimpleDateFormat is not thread-safe. It is used only from line(), whose callers all hold the
     * lock.
     */
    private val clock = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    @Volatile private var running = true
    private val worker = Thread(::loop, "tpms-engine").apply {
        isDaemon = true
        start()
    }

    fun attach(p: UsbSerialPort, desc: String) {
        synchronized(lock) {
            // Replacing a port discards the previous port's tyres and pairing jobs.
            closePortLocked()
            port = p
            portDesc = desc
            openedAt = System.currentTimeMillis()
            lastRx = 0
            note("opened $desc at 115200 8N1, DTR+RTS on")
        }
    }

    fun detach(reason: String) {
        synchronized(lock) {
            if (port != null) note("closed: $reason")
            closePortLocked()
        }
    }

    fun isOpen(): Boolean = synchronized(lock) { port != null }

    fun pair(pos: Int) {
        // Positions outside 0..3 are ignored.
        if (pos !in 0..3) return
        synchronized(lock) { if (pos !in pendingPair) pendingPair += pos }
    }

    fun cancelPair(pos: Int) {
        synchronized(lock) {
            pendingPair -= pos
            if (pairing.remove(pos) != null) note("pair cancelled for wheel $pos")
        }
    }

    fun shutdown() {
        // running is cleared first so the loop exits. The interrupt wakes it from a sleep.
        running = false
        detach("app closed")
        worker.interrupt()
    }

    // --------------------------------------------------------------------
    // Worker thread.
    // --------------------------------------------------------------------

    private fun loop() {
        val buf = ByteArray(1024)
        val parser = Protocol.Parser()

        // Poll one wheel at a time, with a longer pause after each full round.
        var poll = 0
        var pollAt = 0L
        // Last port seen by this loop, compared by identity. It is cleared while no port is open,
        // so reattaching the same port object still restarts discovery.
        var seenPort: UsbSerialPort? = null

        while (running) {
            val p = synchronized(lock) { port }
            if (p == null) {
                sleepQuiet(250)
                seenPort = null
                continue
            }
            if (p !== seenPort) {
                // Freshly attached port: restart line-setting discovery.
                synchronized(lock) {
                    trySlot = 0
                    tryAt = System.currentTimeMillis()
                    locked = false
                    rxBytes = 0
                }
                seenPort = p
                poll = 0
                pollAt = 0
            }
            try {
                val now = System.currentTimeMillis()

                // Pairing commands the UI asked for.
                val pending = synchronized(lock) {
                    // The pending list is copied under the lock, so the writes below happen outside
                    // it. A request leaves the list only when its job is registered, so a cancel
                    // that comes in between still drops it.
                    ArrayList(pendingPair)
                }
                for (pos in pending) {
                    send(p, Protocol.pair(pos))
                    synchronized(lock) {
                        if (!pendingPair.remove(pos)) return@synchronized
                        pairing[pos] = PairJob(now, now,
                            tyres[pos]?.sensorId ?: 0, tyres[pos]?.paired != true)
                        note("pair mode sent for wheel $pos")
                    }
                }

                // Keep receivers in pair mode, give up after five minutes.
                synchronized(lock) {
                    val it = pairing.entries.iterator()
                    while (it.hasNext()) {
                        val (pos, job) = it.next()
                        if (now - job.start > PAIR_GIVEUP_MS) {
                            it.remove()
                            val cur = tyres[pos]
                            if (cur?.paired == true && cur.sensorId == job.prevId) {
                                // The job expired but the wheel is still on the sensor it had when
                                // pairing began.
                                event("same", pos, cur.sensorId, "No new sensor heard. Still on sensor ${cur.idHex}.")
                            } else {
                                event("timeout", pos, 0, "No sensor heard in 5 minutes.")
                            }
                        } else if (now - job.lastSent >= PAIR_RESEND_MS) {
                            job.lastSent = now
                            send(p, Protocol.pair(pos))
                            note("pair mode re-sent for wheel $pos")
                        }
                    }
                }

                // Line-setting discovery, then give up and try the next USB
                // device.
                val stepped = synchronized(lock) {
                    // Steps to the next line setting only while nothing has been received on this
                    // port and the current one has been silent for TRY_MS. The index wraps, so
                    // with 8 settings slot 7 is followed by slot 0.
                    if (!locked && rxBytes == 0L && now - tryAt > TRY_MS) {
                        trySlot = (trySlot + 1) % LINE_SETTINGS.size
                        tryAt = now
                        true
                    } else false
                }
                if (stepped) {
                    // Every slot allowed for this port has been tried and
                    // nothing came back.
                    if (trySlot >= giveUpSlots) {
                        synchronized(lock) {
                            note("nothing back from $portDesc - trying the next USB device")
                        }
                        onGiveUp?.invoke()
                        sleepQuiet(250)
                        // Goes back to the top of the loop, which reads the port again before
                        // doing anything else.
                        continue
                    }

                    val (baud, dtr) = LINE_SETTINGS[trySlot]
                    p.setParameters(baud, 8, UsbSerialPort.STOPBITS_1,
                        UsbSerialPort.PARITY_NONE)
                    // Driver failures setting DTR or RTS are ignored. The baud change above still
                    // applies.
                    try { p.dtr = dtr } catch (_: Exception) {}
                    try { p.rts = dtr } catch (_: Exception) {}
                    synchronized(lock) {
                        note("silent - trying $baud baud, DTR/RTS ${if (dtr) "on" else "off"}")
                    }
                }

                if (now >= pollAt) {
                    send(p, Protocol.readTyre(poll))
                    poll = (poll + 1) % 4
                    // Wheels 0, 1 and 2 are each followed by a 200 ms gap, and wheel 3 by a 1000
                    // ms gap. A full round therefore takes about 1600 ms, rounded up to the 100 ms
                    // read ticks.
                    pollAt = now + if (poll == 0) 1000 else 200
                }

                // Read whatever arrives within one tick.
                val n = p.read(buf, 100)
                if (n > 0) {
                    synchronized(lock) {
                        rxBytes += n
                        line("<< " + Protocol.hex(buf, n))
                        if (!locked) {
                            locked = true
                            val (baud, dtr) = LINE_SETTINGS[trySlot]
                            note("first bytes back at $baud baud, DTR/RTS ${if (dtr) "on" else "off"} - keeping it")
                        }
                    }
                    for (frame in parser.feed(buf, n)) handle(frame)
                }
            } catch (e: Exception) {
                synchronized(lock) {
                    // Only the port this iteration used is closed. A port that attach installed
                    // meanwhile is left open.
                    if (port === p) {
                        idleStatus = "error"
                        idleDetail = e.message ?: e.javaClass.simpleName
                        // Release the failed port instead of retrying it in
                        // place.
                        note("port error: $idleDetail")
                        // Closing also drops every tyre reading and every pairing job, pending or
                        // in progress.
                        closePortLocked()
                    }
                }
            }
        }
    }

    /**
     * The write, which can block for up to 500 ms, runs outside the lock so UI calls are not held
     * up.
     */
    private fun send(p: UsbSerialPort, data: ByteArray) {
        p.write(data, 500)
        synchronized(lock) {
            txFrames++
            line("> " + Protocol.hex(data))
        }
    }

    private fun handle(fr: ByteArray) {
        val now = System.currentTimeMillis()
        synchronized(lock) {
            rxFrames++
            lastRx = now
            line("< " + Protocol.hex(fr))

            val t = Protocol.parseTyre(fr) ?: return
            // Readings for positions outside 0..3 are dropped.
            if (t.pos !in 0..3) return
            tyres[t.pos] = t
            tyreAt[t.pos] = now

            val job = pairing[t.pos] ?: return
            // An unpaired reading during a job means any later paired reading counts as new, even
            // with the old id.
            if (!t.paired) {
                job.sawZero = true
                return
            }
            // Only a different sensor id, or any id after an unpaired
            // reading, counts as a new pairing.
            val changed = job.sawZero || t.sensorId != job.prevId
            // A reading below 20 kPa is not accepted as a pairing. It must also arrive at least 1
            // ms after the job started.
            if (t.kpa >= Protocol.MIN_PAIR_KPA && changed && now > job.start) {
                pairing.remove(t.pos)
                event("paired", t.pos, t.sensorId, "Paired sensor ${t.idHex}")
                note("wheel ${t.pos} paired to ${t.idHex} at ${t.kpa} kPa")
            }
        }
    }

    // --------------------------------------------------------------------
    // JSON snapshots.
    // --------------------------------------------------------------------

    fun stateJson(): String = synchronized(lock) {
        val now = System.currentTimeMillis()
        JSONObject().also { o ->
            val status = when {
                port == null -> idleStatus
                // The port counts as silent if no frame has arrived within SILENT_MS of opening,
                // or of the last frame.
                lastRx == 0L && now - openedAt > SILENT_MS -> "silent"
                lastRx != 0L && now - lastRx > SILENT_MS -> "silent"
                else -> "connected"
            }
            o.put("status", status)
            o.put("detail", if (port == null) idleDetail else portDesc)
            o.put("now", now)
            o.put("rx", rxFrames)
            o.put("tx", txFrames)
            o.put("tyres", JSONArray().also { a ->
                for (i in 0..3) {
                    val t = tyres[i]
                    if (t == null) a.put(JSONObject.NULL) else a.put(JSONObject()
                        .put("pos", t.pos)
                        .put("id", t.sensorId)
                        .put("idHex", t.idHex)
                        .put("kpa", t.kpa)
                        .put("temp", t.tempC)
                        .put("vbat", t.vbat)
                        .put("volts", t.volts)
                        .put("rssi", t.rssi)
                        .put("at", tyreAt[i]))
                }
            })
            o.put("pairing", JSONObject().also { po ->
                for ((pos, job) in pairing) {
                    po.put(pos.toString(), JSONObject()
                        .put("start", job.start)
                        .put("lastSent", job.lastSent)
                        .put("left", maxOf(0L, PAIR_GIVEUP_MS - (now - job.start))))
                }
                // Requests the worker has not sent yet are reported with the full time left.
                for (pos in pendingPair) if (!po.has(pos.toString())) {
                    po.put(pos.toString(), JSONObject().put("start", now)
                        .put("left", PAIR_GIVEUP_MS))
                }
            })
            // The live array is serialized by toString() inside the lock.
            o.put("events", events)
        }.toString()
    }

    fun logJson(since: Long): String = synchronized(lock) {
        JSONObject().also { o ->
            val out = JSONArray()
            // Returns only lines newer than since. The caller passes back the seq it received to
            // fetch the next batch.
            for ((seq, text) in log) if (seq > since) out.put(text)
            o.put("seq", logSeq)
            o.put("lines", out)
            o.put("rx", rxFrames)
            o.put("tx", txFrames)
            o.put("bytes", rxBytes)
            val (baud, dtr) = LINE_SETTINGS[trySlot]
            // " lines-off" marks a setting with DTR and RTS off.
            o.put("line", baud.toString() + if (dtr) "" else " lines-off")
            o.put("port", portDesc)
        }.toString()
    }

    // --------------------------------------------------------------------

    private fun event(kind: String, pos: Int, id: Long, text: String) {
        eventSeq++
        events.put(JSONObject().put("seq", eventSeq).put("kind", kind)
            .put("pos", pos).put("id", id).put("text", text))
        // Keeps the newest 20 events.
        while (events.length() > 20) events.remove(0)
    }

    private fun note(s: String) = line("# $s")

    private fun line(s: String) {
        logSeq++
        log.addLast(logSeq to (clock.format(Date()) + "  " + s))
        // Keeps the newest 400 log lines.
        while (log.size > 400) log.removeFirst()
    }

    private fun closePortLocked() {
        try { port?.close() } catch (_: Exception) {}
        port = null
        pairing.clear()
        pendingPair.clear()
        for (i in 0..3) { tyres[i] = null; tyreAt[i] = 0 }
    }

    private fun sleepQuiet(ms: Long) {
        try { Thread.sleep(ms) } catch (_: InterruptedException) {}
    }

    /**
     * start and lastSent are wall-clock ms. prevId is the sensor id the wheel had when the job
     * began.
     */
    private class PairJob(val start: Long, var lastSent: Long, val prevId: Long, var sawZero: Boolean)

    companion object {
        /** Baud and DTR/RTS combinations to try while nothing comes back. */
        val LINE_SETTINGS = listOf(
            115200 to true, 115200 to false, 9600 to true, 19200 to true,
            38400 to true, 57600 to true, 230400 to true, 4800 to true,
        )

        /** ms of silence before the next line setting is tried. */
        const val TRY_MS = 5_000L

        /** ms - "connected" means frames arrived within this window. */
        const val SILENT_MS = 6_000L

        const val PAIR_RESEND_MS = 60_000L
        const val PAIR_GIVEUP_MS = 300_000L
    }
}

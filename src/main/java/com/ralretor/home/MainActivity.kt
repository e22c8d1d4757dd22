package com.ralretor.home

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import kotlin.math.roundToInt

/** The home screen: the web UI in a WebView, with [Bridge] as its way to the app's parts. */
class MainActivity : Activity() {
    private lateinit var web: WebView
    private val tpms = TpmsEngine()
    private lateinit var media: MediaReader
    private lateinit var trip: Trip
    private lateinit var level: Level
    @Volatile private var obdLast = ""

    /** Index among the found serial drivers, and device name, of the port now attached. */
    private var usbIndex = 0
    private var usbName = ""

    private val ui = Handler(Looper.getMainLooper())
    private val gpsLost = Runnable { trip.breakSegment() }

    private val gps = object : LocationListener {
        override fun onLocationChanged(loc: Location) {
            trip.add(loc, if (loc.hasSpeed()) (loc.speed * 3.6f).roundToInt() else 0)
            // No fix for GPS_GAP_MS ends the segment, so the gap is not counted as travel.
            ui.removeCallbacks(gpsLost)
            ui.postDelayed(gpsLost, GPS_GAP_MS)
        }
        override fun onProviderDisabled(provider: String) = trip.breakSegment()
        override fun onProviderEnabled(provider: String) {}
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    private val usbGone = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            @Suppress("DEPRECATION")
            val d = i.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            if (d != null && d.deviceName != usbName) return
            tpms.detach("USB device detached")
            usbName = ""
            openUsb(0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        media = MediaReader(this)
        trip = Trip(this)
        level = Level(this)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.addJavascriptInterface(Bridge(), "Home")
        setContentView(web)
        web.loadUrl(PAGE)

        tpms.onGiveUp = { runOnUiThread { tpms.detach("silent"); openUsb(usbIndex + 1) } }
        registerReceiver(usbGone, IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED))
        openUsb(0)
        startGps()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
            if (tpms.isOpen()) tpms.giveUpSlots = giveUpSlots(drivers().size) else openUsb(0)
        }
    }

    override fun onPause() {
        super.onPause()
        level.stop()
    }

    override fun onDestroy() {
        ui.removeCallbacks(gpsLost)
        try { service(LocationManager::class.java, LOCATION_SERVICE).removeUpdates(gps) } catch (_: Exception) {}
        trip.breakSegment()
        unregisterReceiver(usbGone)
        tpms.shutdown()
        web.destroy()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, results: IntArray) {
        // A denied Bluetooth permission still runs the test: its answer tells the page why.
        if (code == REQ_BT) runObd()
        if (code == REQ_GPS && results.isNotEmpty() && results.all { it == PackageManager.PERMISSION_GRANTED }) startGps()
    }

    private fun drivers(um: UsbManager = service(UsbManager::class.java, USB_SERVICE)) =
        UsbSerialProber.getDefaultProber().findAllDrivers(um)

    /** With another device to move on to, a silent sweep gives up at the last line setting. */
    private fun giveUpSlots(devices: Int) = if (devices > 1) TpmsEngine.LINE_SETTINGS.lastIndex else Int.MAX_VALUE

    /** Opens the first serial port that may be used, from driver [start] on, and attaches it. */
    private fun openUsb(start: Int) {
        val um = service(UsbManager::class.java, USB_SERVICE)
        val drivers = drivers(um)
        tpms.idleStatus = "none"
        tpms.idleDetail = "no USB serial adapter attached"
        for (k in drivers.indices) {
            val i = (start + k) % drivers.size
            val dev = drivers[i].device
            if (!um.hasPermission(dev)) {
                tpms.idleStatus = "denied"; tpms.idleDetail = "no USB permission for ${dev.deviceName}"
                continue
            }
            val conn = um.openDevice(dev)
            if (conn == null) {
                tpms.idleStatus = "error"; tpms.idleDetail = "could not open ${dev.deviceName}"
                continue
            }
            val port = drivers[i].ports[0]
            try {
                port.open(conn)
                port.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
                port.dtr = true
                port.rts = true
            } catch (e: Exception) {
                try { port.close() } catch (_: Exception) {}
                conn.close()
                tpms.idleStatus = "error"; tpms.idleDetail = "${dev.deviceName}: ${e.message}"
                continue
            }
            usbIndex = i
            usbName = dev.deviceName
            tpms.giveUpSlots = giveUpSlots(drivers.size)
            tpms.attach(port, dev.deviceName)
            return
        }
    }

    private fun startGps() {
        if (Build.VERSION.SDK_INT >= 23 && LaterApi.checkPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            LaterApi.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQ_GPS)
            return
        }
        try {
            service(LocationManager::class.java, LOCATION_SERVICE)
                .requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, gps, Looper.getMainLooper())
        } catch (_: Exception) {}
    }

    private fun testObd() {
        if (Build.VERSION.SDK_INT >= 31 && BT_PERMS.any {
                LaterApi.checkPermission(this, it) != PackageManager.PERMISSION_GRANTED }) {
            LaterApi.requestPermissions(this, BT_PERMS, REQ_BT)
            return
        }
        runObd()
    }

    private fun runObd() = Voltage.obd { res ->
        runOnUiThread {
            obdLast = res
            web.evaluateJavascript("window.onObd && onObd($res)", null)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> service(c: Class<T>, name: String): T =
        (if (Build.VERSION.SDK_INT >= 23) LaterApi.getService(this, c) else getSystemService(name)) as T

    /** The page's calls, as window.Home. */
    inner class Bridge {
        private val a get() = this@MainActivity

        @JavascriptInterface fun tpmsState() = tpms.stateJson()
        @JavascriptInterface fun tpmsLog(since: Long) = tpms.logJson(since)
        @JavascriptInterface fun tpmsPair(pos: Int) = tpms.pair(pos)
        @JavascriptInterface fun tpmsCancel(pos: Int) = tpms.cancelPair(pos)

        @JavascriptInterface fun voltage() = Voltage.json(a)
        @JavascriptInterface fun obd() = runOnUiThread { testObd() }
        @JavascriptInterface fun obdLast() = obdLast

        @JavascriptInterface fun media() = media.json()
        @JavascriptInterface fun mediaCmd(op: String) = media.cmd(op)
        @JavascriptInterface fun mediaOpen() = media.open(a)
        @JavascriptInterface fun mediaAsk() = media.ask(a)

        @JavascriptInterface fun trip() = trip.json()
        @JavascriptInterface fun tripReset() = trip.reset()
        @JavascriptInterface fun level() = level.json()

        @JavascriptInterface fun openLink(url: String, fallback: String) = Links.open(a, url, fallback)
        @JavascriptInterface fun share(text: String) = Links.share(a, text)

        @JavascriptInterface fun keeper() = Keeper.json(a)
        @JavascriptInterface fun keeperApply(js: String) = Keeper.apply(a, js)
        @JavascriptInterface fun openApp(pkg: String): Boolean {
            Keeper.opened(pkg)
            val launch = packageManager.getLaunchIntentForPackage(pkg) ?: return false
            return try { startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true } catch (_: Exception) { false }
        }

        @JavascriptInterface fun fvol() = Fvol.json(a)
        @JavascriptInterface fun fvolApply(js: String) = Fvol.apply(a, js)
    }

    companion object {
        const val PAGE = "file:///android_asset/www/index.html"
        const val GPS_GAP_MS = 15_000L
        private const val REQ_GPS = 1
        private const val REQ_BT = 2
        private val BT_PERMS = arrayOf("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN")
    }
}

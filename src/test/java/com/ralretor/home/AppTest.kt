package com.ralretor.home

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.usb.UsbManager
import android.location.Location
import android.location.LocationManager
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.Uri
import android.os.BatteryManager
import android.provider.Settings
import com.ralretor.home.devices.Elm327
import com.ralretor.home.devices.TyreUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The home screen's jobs, each through MainActivity as Robolectric starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TyreUnit.ShadowUsbManagerWithUnit::class, Elm327.ShadowBluetoothDeviceWithElm::class])
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val usb get() = app.getSystemService(Context.USB_SERVICE) as UsbManager
    private var act: ActivityController<MainActivity>? = null

    private fun start(): MainActivity.Bridge {
        act = Robolectric.buildActivity(MainActivity::class.java).setup()
        return bridge(act!!.get())
    }

    @After fun end() { act?.pause()?.stop()?.destroy() }

    private fun unit(name: String = "/dev/bus/usb/001/002", vararg ids: Long) = TyreUnit(name).also { u ->
        ids.forEachIndexed { i, id -> u.wheels[i].apply { sensorId = id; kpa = 230; tempC = 20; volts = 2.9 } }
        u.plugIn(usb)
    }

    private fun state(b: MainActivity.Bridge) = JSONObject(b.tpmsState())

    @Test fun homeScreenLoadsThePageWithTheBridge() {
        val b = start()
        val a = act!!.get()
        assertEquals(MainActivity.PAGE, shadowOf(web(a)).lastLoadedUrl)
        assertTrue(web(a).settings.javaScriptEnabled)
        assertTrue(app.assets.open("www/index.html").use { it.readBytes().isNotEmpty() })
        assertEquals(R.style.Theme_Everse, app.applicationInfo.theme)
        val home = app.packageManager.resolveActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)
        assertEquals(MainActivity::class.java.name, home!!.activityInfo.name)
        // No adapter: the page is told why no port is open, here and after a device it may not use.
        assertEquals("none", state(b).getString("status"))
        shadowOf(usb).addOrUpdateUsbDevice(TyreUnit().device, false)
        act!!.newIntent(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        assertEquals("denied", state(b).getString("status"))
    }

    @Test fun tyreUnitShowsItsTyresUntilDetached() {
        val u = unit(ids = longArrayOf(0xA1B2C3D4, 0x10, 0x11, 0x12))
        val b = start()
        until(what = "tyre 0") { state(b).getJSONArray("tyres").optJSONObject(0) != null }
        val t = state(b).getJSONArray("tyres").getJSONObject(0)
        assertEquals("A1B2C3D4", t.getString("idHex"))
        assertEquals(230, t.getInt("kpa"))
        assertEquals(2.9, t.getDouble("volts"), 1e-9)
        assertEquals("connected", state(b).getString("status"))
        u.unplug(usb)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, u.device))
        idle()
        assertEquals("none", state(b).getString("status"))
        assertTrue(state(b).getJSONArray("tyres").isNull(0))
    }

    @Test fun silentAdapterSweepsLineSettingsThenTheNextDeviceIsTried() {
        unit("/dev/bus/usb/001/002").silent = true
        unit("/dev/bus/usb/001/003", 0x77)
        val b = start()
        assertEquals("/dev/bus/usb/001/002", state(b).getString("detail"))
        until(60_000, "the next device") { state(b).getString("detail") == "/dev/bus/usb/001/003" }
        until(what = "its tyre") { !state(b).getJSONArray("tyres").isNull(0) }
        val lines = JSONObject(b.tpmsLog(0)).getJSONArray("lines")
        val log = (0 until lines.length()).joinToString("\n") { lines.getString(it) }
        assertTrue(log.contains("silent - trying 115200 baud, DTR/RTS off"))
        assertTrue(log.contains("silent - trying 230400 baud"))
        assertFalse(log.contains("silent - trying 4800 baud"))
    }

    @Test fun pairingAWheelHearsTheNewSensor() {
        val u = unit(ids = longArrayOf(0x10, 0x111))
        val b = start()
        until(what = "tyre 1") { !state(b).getJSONArray("tyres").isNull(1) }
        b.tpmsPair(1)
        until(what = "bind") { Protocol.CMD_BIND in u.commands }
        u.sensor(1, 0x222)
        until(what = "paired event") { state(b).getJSONArray("events").length() > 0 }
        val ev = state(b).getJSONArray("events").getJSONObject(0)
        assertEquals("paired", ev.getString("kind"))
        assertEquals(1, ev.getInt("pos"))
        assertEquals("Paired sensor 00000222", ev.getString("text"))
        assertFalse(state(b).getJSONObject("pairing").has("1"))
    }

    @Test fun serialLogIsFetchedIncrementally() {
        unit(ids = longArrayOf(0x10))
        val b = start()
        until(what = "a frame back") { JSONObject(b.tpmsLog(0)).getString("lines").contains("  < ") }
        val first = JSONObject(b.tpmsLog(0))
        val seq = first.getLong("seq")
        assertTrue(first.getJSONArray("lines").getString(0).contains("opened /dev/bus/usb/001/002"))
        until(what = "newer lines") { JSONObject(b.tpmsLog(seq)).getJSONArray("lines").length() > 0 }
        val next = JSONObject(b.tpmsLog(seq))
        assertTrue(next.getLong("seq") > seq)
        assertFalse(first.getJSONArray("lines").toString().contains(next.getJSONArray("lines").getString(0)))
    }

    @Test fun voltageRowsShowTheBattery() {
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_VOLTAGE, 12400).putExtra(BatteryManager.EXTRA_PRESENT, true))
        val row = JSONObject(start().voltage()).getJSONArray("rows").getJSONObject(0)
        assertEquals("Android battery", row.getString("src"))
        assertEquals(12.4, row.getDouble("v"), 1e-9)
        assertTrue(row.getBoolean("car"))
    }

    @Test fun obdTestReadsThePairedAdapterAndTellsThePage() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        Elm327(13.8).pair()
        val b = start()
        b.obd()
        until(what = "OBD answer") { b.obdLast().isNotEmpty() }
        val res = JSONObject(b.obdLast())
        assertTrue(res.toString(), res.getBoolean("ok"))
        assertEquals(13.8, res.getDouble("v"), 1e-9)
        assertTrue(shadowOf(web(act!!.get())).lastEvaluatedJavascript.contains("onObd("))
    }

    @Test fun obdTestAsksForBluetoothAndAnswersWithoutAnAdapter() {
        val b = start()
        val a = act!!.get()
        b.obd()
        idle()
        val asked = shadowOf(a).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.BLUETOOTH_CONNECT))
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        until(what = "OBD answer") { b.obdLast().isNotEmpty() }
        assertTrue(JSONObject(b.obdLast()).getString("why").startsWith("No paired OBD adapter"))
    }

    @Test fun nowPlayingShowsTheSessionAndDrivesIt() {
        val listener = ComponentName(app, MediaListener::class.java)
        assertEquals(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE,
            app.packageManager.getServiceInfo(listener, 0).permission)
        val b = start()
        assertFalse(JSONObject(b.media()).getBoolean("perm"))
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            "com.other/.Listener:" + listener.flattenToString())
        val session = MediaSession(app, "test")
        val c = session.controller
        shadowOf(c).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
            .putString(MediaMetadata.METADATA_KEY_ARTIST, "Band").putLong(MediaMetadata.METADATA_KEY_DURATION, 200_000).build())
        shadowOf(c).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 5_000, 1f).build())
        session.isActive = true
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(c)
        val m = JSONObject(b.media())
        assertTrue(m.getBoolean("perm"))
        assertEquals("Song", m.getString("title"))
        assertEquals(200_000, m.getLong("dur"))
        assertEquals(5_000, m.getLong("pos"))
        assertTrue(m.has("art") && m.has("artKey"))
        assertTrue(b.mediaCmd("pp"))
        assertFalse(b.mediaCmd("stop"))
        // Without a session activity the app opens through its launch intent.
        shadowOf(c).setPackageName(app.packageName)
        assertTrue(b.mediaOpen())
        assertEquals(MainActivity::class.java.name, shadowOf(act!!.get()).nextStartedActivity.component!!.className)
        b.mediaAsk()
        assertEquals("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS",
            shadowOf(act!!.get()).nextStartedActivity.action)
    }

    @Test fun tripCountsGpsFixesUntilTheStreamBreaks() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val b = start()
        val lm = app.getSystemService(LocationManager::class.java)
        fun fix(t: Long, north: Double) = Location(LocationManager.GPS_PROVIDER).apply {
            time = t; elapsedRealtimeNanos = t * 1_000_000; latitude = north; longitude = 0.0; speed = 20f; accuracy = 5f }
        shadowOf(lm).simulateLocation(fix(1_000, 0.0))
        shadowOf(lm).simulateLocation(fix(2_000, 0.00018))
        idle()
        val km = JSONObject(b.trip()).getDouble("km")
        assertEquals(0.02, km, 0.001)
        assertEquals(72, JSONObject(b.trip()).getInt("max"))
        later(MainActivity.GPS_GAP_MS)
        shadowOf(lm).simulateLocation(fix(3_000, 0.00036))
        idle()
        assertEquals(km, JSONObject(b.trip()).getDouble("km"), 1e-9)
        b.tripReset()
        assertEquals(0.0, JSONObject(b.trip()).getDouble("km"), 0.0)
    }

    @Test fun levelReadsTheAccelerometerAndStopsOnPause() {
        val sm = app.getSystemService(SensorManager::class.java)
        val acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sm).addSensor(acc)
        val b = start()
        assertFalse(JSONObject(b.level()).getBoolean("live"))
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, floatArrayOf(9.81f, 0f, 0f)).build())
        val l = JSONObject(b.level())
        assertTrue(l.getBoolean("live"))
        assertEquals(90.0, l.getDouble("roll"), 0.01)
        act!!.pause()
        assertTrue(shadowOf(sm).listeners.isEmpty())
    }

    @Test fun linksOpenInTheBrowserOrFailAndShare() {
        val b = start()
        assertEquals("fail", b.openLink("https://example.com/spot", ""))
        val url = "https://example.com/spot"
        resolves(Intent(Intent.ACTION_VIEW, Uri.parse(url)), "com.browser")
        assertEquals("web", b.openLink(url, ""))
        assertEquals(url, shadowOf(act!!.get()).nextStartedActivity.dataString)
        assertTrue(b.share("Parked here"))
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(act!!.get()).nextStartedActivity.action)
    }

    @Test fun keeperListIsShownAndChangedFromThePage() {
        resetKeeper()
        val b = start()
        b.keeperApply("""{"pkg":"com.oem.home","stock":true}""")
        val rows = JSONObject(b.keeper()).getJSONArray("rows")
        assertEquals("com.oem.home", rows.getJSONObject(0).getString("pkg"))
        assertTrue(rows.getJSONObject(0).getBoolean("on"))
        // Opened from the page, a stock launcher is left in front.
        assertFalse(b.openApp("com.android.launcher3"))
        assertFalse(Keeper.onFront(app, "com.android.launcher3"))
        b.keeperApply("""{"on":false}""")
        assertFalse(JSONObject(b.keeper()).getBoolean("on"))
    }
}

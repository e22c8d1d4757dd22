/*
 * Robolectric tests of the rules behind the app's jobs: which launchers count as stock and when
 * Keeper bounces them, volume-overlay settings and its crash trip, overlay geometry, trip
 * distance, level pitch, link opening and battery voltage. Most cases are driven through each
 * object's public calls and read back through the JSON it returns. Keeper is a singleton, so its
 * tests call resetKeeper first to clear bounces, pauses and seen packages. Preferences and the
 * accessibility setting are written directly where a test needs a state that the public calls do
 * not set.
 */
package com.ralretor.home

import android.content.Intent
import android.content.pm.PackageInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.net.Uri
import android.os.BatteryManager
import android.provider.Settings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * The Robolectric application, used as the Context for every call below.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test fun keeperDecidesWhatIsAStockLauncher() {
        resetKeeper()
        resolves(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), "com.oem.desk")
        // The app itself is never stock, even though it is a launcher.
        assertFalse(Keeper.isStock(app, app.packageName))
        assertFalse(Keeper.isStock(app, "com.android.settings"))
        assertTrue(Keeper.isStock(app, "com.syu.launcher"))
        assertTrue(Keeper.isStock(app, "com.oem.CarLauncher"))
        // Not every name containing "launcher" is stock: com.launcher.app is not, while
        // com.syu.launcher and com.oem.CarLauncher are.
        assertFalse(Keeper.isStock(app, "com.launcher.app"))
        assertTrue(Keeper.isStock(app, "com.oem.desk"))
        // A default can be switched off by package name.
        Keeper.apply(app, """{"pkg":"com.syu.launcher","stock":false}""")
        assertFalse(Keeper.isStock(app, "com.syu.launcher"))
        // Writes the keeper prefs directly: "add" lists an extra package and "off" disables it. A
        // package in both lists is not stock.
        app.getSharedPreferences("keeper", 0).edit().putString("add", "com.oem.shell").putString("off", "com.syu.launcher,com.oem.shell").commit()
        assertFalse(Keeper.isStock(app, "com.oem.shell"))
        // Marking it stock again takes it out of the off list.
        Keeper.apply(app, """{"pkg":"com.oem.shell","stock":true}""")
        assertTrue(Keeper.isStock(app, "com.oem.shell"))
        // The page's list: the disabled default stays listed to be turned back on; this app never is.
        Keeper.onFront(app, app.packageName)
        val rows = JSONObject(Keeper.json(app)).getJSONArray("rows").toString()
        assertTrue(rows.contains("{\"pkg\":\"com.syu.launcher\",\"on\":false}"))
        assertFalse(rows.contains("\"${app.packageName}\""))
    }

    @Test fun keeperLeavesRecentsAloneAndStandsDownWhenLooping() {
        resetKeeper()
        val stock = "com.android.launcher3"
        // Recents and overview activities of a stock launcher are never bounced.
        assertFalse(Keeper.onFront(app, stock, "com.android.quickstep.RecentsActivity"))
        assertFalse(Keeper.onFront(app, stock, "com.android.launcher3.OverviewPanel"))
        assertTrue(Keeper.onFront(app, stock))
        // A second bounce only 300 ms after the first is refused.
        later(300)
        assertFalse(Keeper.onFront(app, stock))
        // On the looper clock, bounces succeed at 0, 1.3, 2.3, 3.3 and 4.3 s. The sixth, at 5.3 s,
        // is refused as a loop.
        repeat(4) { later(1_000); assertTrue(Keeper.onFront(app, stock)) }
        later(1_000)
        assertFalse(Keeper.onFront(app, stock))
        // Still refused 100 s later, but allowed again 21 s after that.
        later(100_000)
        assertFalse(Keeper.onFront(app, stock))
        later(21_000)
        assertTrue(Keeper.onFront(app, stock))
    }

    @Test fun fvolSettingsAreClampedAndBadJsonIsIgnored() {
        // Out-of-range values are clamped: edge 7 becomes 3, fade 50 becomes 1000, and glass 3
        // becomes 1.0.
        Fvol.apply(app, """{"edge":7,"fade":50,"glass":3}""")
        // Malformed JSON changes nothing, so the clamped values above survive.
        Fvol.apply(app, "{edge")
        val f = JSONObject(Fvol.json(app))
        assertEquals(3, f.getInt("edge"))
        assertEquals(1000, f.getInt("fade"))
        assertEquals(1.0, f.getDouble("glass"), 0.0)
        // The other ends of the ranges: fade 20000 becomes 10000 and edge -2 becomes 0.
        Fvol.apply(app, """{"fade":20000,"edge":-2}""")
        assertEquals(10000, Fvol.fadeMs(app))
        assertEquals(0, Fvol.edge(app))
        assertFalse(Fvol.allowed(app))
        // The service counts as allowed once the colon-separated enabled_accessibility_services
        // list names this package's VolumeOverlayService.
        Settings.Secure.putString(app.contentResolver, "enabled_accessibility_services",
            "com.other/.Service:${app.packageName}/.VolumeOverlayService")
        assertTrue(Fvol.allowed(app))
    }

    @Test fun crashesOutsideTheWindowDoNotCountAndReEnablingClearsTheTrip() {
        // Two crashes 1 ms older than the window are stored as comma-separated times and must not
        // count toward the limit.
        val old = System.currentTimeMillis() - Fvol.CRASH_WINDOW_MS - 1
        app.getSharedPreferences("fvol", 0).edit().putString("crashes", "$old,$old").commit()
        repeat(Fvol.CRASH_LIMIT - 1) { Fvol.noteCrash(app) }
        assertFalse(Fvol.tripped(app))
        Fvol.noteCrash(app)
        // The crash at the limit trips the overlay, and tripping turns it off.
        assertTrue(Fvol.tripped(app))
        assertFalse(Fvol.on(app))
        // Turning it back on clears the trip.
        Fvol.apply(app, """{"on":true}""")
        assertFalse(Fvol.tripped(app))
        // After that, CRASH_LIMIT - 1 new crashes leave the overlay on, so the count restarted
        // rather than carrying over earlier crashes.
        repeat(Fvol.CRASH_LIMIT - 1) { Fvol.noteCrash(app) }
        assertTrue(Fvol.on(app))
    }

    @Test fun glassGeometryScalesByTheShortSideAndKeepsClearOfTheEnds() {
        // A short side of 1080 gives 1.5 and a short side of 200 gives 0.5.
        assertEquals(1.5f, GlassGeom.unit(1080, 2400), 0f)
        assertEquals(0.5f, GlassGeom.unit(200, 300), 0f)
        // Positions 0 and 1 along a 1000-long edge land 86 in from each end, a mid position such
        // as 0.4 maps straight to 400, and an edge only 100 long puts the item at its centre (50).
        assertEquals(86f, GlassGeom.along(0f, 1000f, 128f, 1f), 0f)
        assertEquals(914f, GlassGeom.along(1f, 1000f, 128f, 1f), 0f)
        assertEquals(400f, GlassGeom.along(0.4f, 1000f, 128f, 1f), 0f)
        assertEquals(50f, GlassGeom.along(0.9f, 100f, 128f, 1f), 0f)
        // The pill at position 0.5 on a 720 by 1000 screen starts at x 22, is 16 wide and is
        // centred at 500, half the height.
        val pill = GlassGeom.pill(0, 0.5f, 720f, 1000f, 1f)
        assertEquals(22f, pill.left, 0f)
        assertEquals(16f, pill.width(), 0f)
        assertEquals(500f, pill.centerY(), 0f)
    }

    @Test fun tripSkipsNoisyFixesAndImplausibleJumps() {
        fun fix(t: Long, north: Double, acc: Float = 5f) = Location("gps").apply {
            time = t; latitude = north; longitude = 0.0; accuracy = acc }
        val trip = Trip(app)
        // Only the 0.0002° of latitude between the first and third fixes, about 22.2 m, makes up
        // the 0.0222 km. The 100 m accuracy fix and the later far jumps add nothing.
        trip.add(fix(0, 0.0), 50)
        trip.add(fix(1_000, 0.0001, acc = 100f), 50)
        trip.add(fix(2_000, 0.0002), 50)
        trip.add(fix(3_000, 0.01), 50)
        trip.add(fix(4_000, 0.0102), 2)
        trip.add(fix(24_000, 0.0110), 40)
        trip.add(fix(25_000, 0.0110), 300)
        val j = JSONObject(trip.json())
        assertEquals(0.0222, j.getDouble("km"), 0.0005)
        assertEquals(3, j.getLong("moving"))
        // The max speed stays 50 because the 300 reading is not counted.
        assertEquals(50, j.getInt("max"))
        trip.reset()
        assertEquals(0.0, JSONObject(trip.json()).getDouble("km"), 0.0)
        // A Trip created afresh on the same context also reads 0 km after the reset.
        assertEquals(0.0, JSONObject(Trip(app).json()).getDouble("km"), 0.0)
    }

    @Test fun levelGivesPitchFromTheFirstSample() {
        val sm = app.getSystemService(SensorManager::class.java)!!
        val acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sm).addSensor(acc)
        val level = Level(app)
        // json() is called before any sample arrives, so the sample below is the first one the
        // Level sees.
        level.json()
        // With equal y and z of 6.94 and x at 0, pitch is atan2 of equal parts, 45°, with roll 0.
        // The first sample alone gives this.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, floatArrayOf(0f, 6.94f, 6.94f)).build())
        val l = JSONObject(level.json())
        assertEquals(45.0, l.getDouble("pitch"), 0.01)
        assertEquals(0.0, l.getDouble("roll"), 0.01)
    }

    @Test fun navigationLinksFallBackOrFail() {
        val a = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val nav = "google.navigation:q=52.1,4.3"
        val fallback = "https://maps.example/?q=52.1,4.3"
        // With no app and an empty fallback, nothing can open the link.
        assertEquals("fail", Links.open(a, nav, ""))
        resolves(Intent(Intent.ACTION_VIEW, Uri.parse(fallback)), "com.browser")
        // Once a browser resolves the fallback URL, it opens there.
        assertEquals("web", Links.open(a, nav, fallback))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.apps.maps" })
        resolves(Intent(Intent.ACTION_VIEW, Uri.parse(nav)).setPackage("com.google.android.apps.maps"), "com.google.android.apps.maps")
        // Once Maps is installed and resolves the navigation intent, the app wins over the web
        // fallback.
        assertEquals("app", Links.open(a, nav, fallback))
    }

    @Test fun batteryRowReadsMillivoltsAboveAThousand() {
        fun battery(v: Int): Double {
            app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_VOLTAGE, v))
            return JSONObject(Voltage.json(app)).getJSONArray("rows").getJSONObject(0).optDouble("v")
        }
        // 3850 is above a thousand, so it is read as millivolts: 3.85 V. 4 is taken as volts, and
        // 0 gives no value, so NaN.
        assertEquals(3.85, battery(3850), 1e-9)
        assertEquals(4.0, battery(4), 1e-9)
        assertTrue(battery(0).isNaN())
    }
}

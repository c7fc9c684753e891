/*
 * Drives the prayers tab of MainActivity and compares it with PrayerTimeEngine's own results, so
 * expected times come from the same calculation as the shown ones. A manual location is written to
 * "qibla_location" before the activity starts, and choices are read back from "prayer_settings"
 * after taps. The Adhan tests follow a chain of steps. Enabling the Adhan arms an exact
 * AlarmManager alarm whose PendingIntent names AdhanAlarmReceiver and the prayer. Firing that
 * alarm starts AdhanPlaybackService, which posts a foreground notification and logs its audio
 * source.
 */
package app.evbeto

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer

/** Prayer times, settings, Qibla and the Adhan, through the prayers tab of the main screen. */
@RunWith(RobolectricTestRunner::class)
class PrayerAdhanTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings get() = app.getSharedPreferences("prayer_settings", Context.MODE_PRIVATE)
    /**
     * A getter, so each use reads the current scheduled alarms.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /**
     * Coordinates are stored as strings with the manual flag set. commit writes synchronously, so
     * the activity sees them on creation.
     */
    private fun place(lat: Double, lon: Double) = app.getSharedPreferences("qibla_location", Context.MODE_PRIVATE).edit()
        .putString("lat", lat.toString()).putString("lon", lon.toString()).putString("name", "London").putBoolean("manual", true).commit()

    private fun prayersTab(): Activity = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).putExtra("start_tab", "prayers")).setup().get().also { Screens.idle(50) }

    private fun view(a: Activity, text: String) = Screens.find(a.window.decorView, text) ?: error("no '$text' in ${Screens.texts(a.window.decorView)}")
    private fun click(a: Activity, text: String) { view(a, text).performClick(); Screens.idle(50) }
    /** The time shown beside a prayer's name. */
    private fun time(a: Activity, prayer: String) = ((view(a, prayer).parent as ViewGroup).getChildAt(1) as TextView).text.toString()
    /** The clickable choice with this text (the times list shows the same names). */
    private fun chip(a: Activity, text: String): View {
        // A depth-first walk that returns the first clickable TextView with exactly this text.
        // This skips the non-clickable names in the times list, and the !! fails when no choice
        // matches.
        fun walk(v: View): View? = if (v is TextView && v.isClickable && v.text == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { walk(g.getChildAt(it)) } }
        return walk(a.window.decorView)!!
    }
    private fun shows(a: Activity, text: String) = Screens.texts(a.window.decorView).any { text in it }

    @Test
    fun showsTimesForThePlaceAndKeepsMethodAndHanafi() {
        place(51.5074, -0.1278)
        var a = prayersTab()
        val today = PrayerTimeEngine.calculate(app, 51.5074, -0.1278)
        // names and prayers share one order, so index i pairs each name with its time.
        PrayerTimeEngine.names.forEachIndexed { i, p -> assertEquals(PrayerTimeEngine.localTime(today.prayers[i].at), time(a, p)) }
        val next = PrayerTimeEngine.upcoming(app, 51.5074, -0.1278)
        assertTrue(shows(a, "Next • ${next.prayer.name}"))
        // The Qibla bearing for the London coordinates, shown to one decimal place.
        assertTrue(shows(a, "Qibla 119.0° from true north"))

        // Times taken before the method and madhab change, to show that each choice alters them.
        val isha = time(a, "Isha"); val asr = time(a, "Asr")
        click(a, "Muslim World League")
        assertNotEquals(isha, time(a, "Isha"))
        click(a, "Hanafi")
        assertNotEquals(asr, time(a, "Asr"))
        assertEquals("Muslim World League", settings.getString("method", null))
        assertTrue(settings.getBoolean("hanafi", false))

        val shown = time(a, "Isha")
        // A new activity must restore the same method, Hanafi choice and times from the saved
        // settings.
        a = prayersTab()
        assertEquals(shown, time(a, "Isha"))
        assertTrue(view(a, "Muslim World League").isSelected && view(a, "Hanafi").isSelected)
    }

    @Test
    fun asksForTheDevicesLocationAndUsesIt() {
        val a = prayersTab()
        // With no saved place, the tab requests location at start with code 71.
        assertEquals(71, shadowOf(a).lastRequestedPermission.requestCode)
        assertTrue(shows(a, "Choose a location in the Qibla panel below"))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // The fix is simulated before the permission callback, so it is available when the
        // activity asks for it.
        locations.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 21.4858; longitude = 39.1925; accuracy = 30f; time = System.currentTimeMillis()
        })
        a.onRequestPermissionsResult(71, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        Screens.idle(50)
        // The latitude is stored as the string "21.4858".
        assertEquals("21.4858", app.getSharedPreferences("qibla_location", Context.MODE_PRIVATE).getString("lat", null))
        assertTrue(shows(a, "Auto location • GPS / precise"))
        val fajr = PrayerTimeEngine.calculate(app, 21.4858, 39.1925).prayers[0].at
        assertEquals(PrayerTimeEngine.localTime(fajr), time(a, "Fajr"))
    }

    @Test
    fun enablingTheAdhanArmsAnExactAlarmForTheNextChosenPrayer() {
        place(51.5074, -0.1278)
        // Exact alarms are allowed and notifications granted, so turning the Adhan on can arm an
        // alarm.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val a = prayersTab()
        assertNull(alarms.peekNextScheduledAlarm())
        click(a, "Adhan on")
        val next = PrayerTimeEngine.upcoming(app, 51.5074, -0.1278).prayer
        val alarm = alarms.peekNextScheduledAlarm()!!
        val sent = shadowOf(alarm.operation).savedIntent
        assertEquals(AdhanAlarmReceiver::class.java.name, sent.component!!.className)
        assertEquals(next.name, sent.getStringExtra("prayer"))
        // The alarm fires exactly at the prayer's time, with no delivery window.
        assertEquals(next.at, alarm.triggerAtTime)
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.windowLengthMs)

        // Turning that prayer off arms the one after it; turning the Adhan off cancels.
        chip(a, next.name).performClick()
        // Turning off the armed prayer's chip moves the alarm to the prayer that follows it.
        val after = PrayerTimeEngine.upcoming(app, 51.5074, -0.1278, next.at).prayer
        assertEquals(after.name, shadowOf(alarms.peekNextScheduledAlarm()!!.operation).savedIntent.getStringExtra("prayer"))
        click(a, "Adhan off")
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun firedAlarmPlaysTheChosenVoiceWithItsNotification() {
        place(51.5074, -0.1278)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        settings.edit().putBoolean("adhan_enabled", true).putString("adhan_voice", "madinah").commit()
        // Every media source reports 3000 ms, so the player can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        // Schedules directly from the saved settings, without the screen.
        AdhanScheduler.schedule(app)
        val alarm = alarms.peekNextScheduledAlarm()!!
        val prayer = shadowOf(alarm.operation).savedIntent.getStringExtra("prayer")!!
        alarms.fireAlarm(alarm)
        Screens.idle(50)
        // nextStartedService removes the intent, so a later read returns only services started
        // after this one.
        val start = shadowOf(app).nextStartedService
        assertEquals(AdhanPlaybackService::class.java.name, start.component!!.className)
        assertEquals(prayer, start.getStringExtra("prayer"))

        // Delivers the received intent with flags 0 and start id 1.
        val service = Robolectric.buildService(AdhanPlaybackService::class.java, start).create().startCommand(0, 1).get()
        val shown = shadowOf(service).lastForegroundNotification
        assertEquals("$prayer • Time for Salah", shadowOf(shown).contentTitle)
        assertEquals("hifz_adhan_prayer", shown.channelId)
        // Fajr plays the "fajr" source whatever voice was chosen; other prayers play the chosen
        // "madinah".
        val voice = if (prayer == "Fajr") "fajr" else "madinah"
        assertTrue(ShadowLog.getLogsForTag("HifzAdhan").any { it.msg == "Audio playback started for $prayer source=$voice" })
        // The stop action must make the service stop itself.
        service.onStartCommand(Intent(app, AdhanPlaybackService::class.java).setAction("app.evbeto.STOP_ADHAN"), 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)

        // A prayer turned off only re-arms: no playback.
        settings.edit().putBoolean("adhan_$prayer", false).commit()
        AdhanAlarmReceiver().onReceive(app, Intent(app, AdhanAlarmReceiver::class.java).putExtra("prayer", prayer))
        // Null means the receiver started no service, because the earlier start was already taken
        // from the queue.
        assertNull(shadowOf(app).nextStartedService)
    }
}

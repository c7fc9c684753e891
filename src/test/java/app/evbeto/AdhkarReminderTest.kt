/*
 * Tests the morning reminder end to end under Robolectric. It opens the hub's settings, turns on
 * the reminder and auto-play, and picks 07:15 in the TimePickerDialog. It then reads the alarm
 * from the shadow AlarmManager and fires its PendingIntent. After that it checks the posted
 * notification, the re-armed alarm and the started voice service, and finally that switching off
 * cancels the alarm. The alarm list is cleared before firing, so the only alarm left afterwards is
 * the re-armed one.
 */
package app.evbeto

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AdhkarReminderTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow records the alarms the app sets and never delivers them on its own.
     */
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

    @After
    fun stop() = AdhkarSession.stop(app)

    @Test
    fun aMorningReminderIsScheduledAndFiringItPostsTheReminderAndStartsTheRecording() {
        // The "settings" start_mode extra opens the hub straight on its settings page.
        val a = Robolectric.buildActivity(AdhkarActivity::class.java, Intent(app, AdhkarActivity::class.java).putExtra("start_mode", "settings"))
            .setup().get()
        // Matches by substring, then idles 200 ms so the click's effects render.
        fun click(text: String) { Screens.find(a.window.decorView, text, partial = true)!!.performClick(); Screens.idle(200) }
        click("Enable scheduled reminder")
        click("Automatically play Arabic audio")
        // The default time shown before any change is 06:00.
        click("Scheduled time: 06:00")
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            // updateTime sets the dialog's value, and the positive button hands it to the app's
            // listener.
            updateTime(7, 15)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        Screens.idle(200)
        assertTrue(Screens.find(a.window.decorView, "Scheduled time: 07:15", partial = true) != null)

        val alarm = alarms.nextScheduledAlarm!!
        // The trigger time is read in the local time zone, matching the hour and minute that were
        // picked.
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY))
        assertEquals(15, at.get(Calendar.MINUTE))
        // The alarm falls within the next 24 hours (86,400,000 ms). At 08:00 it is 23 h 15 min
        // ahead; at 06:00 it is 1 h 15 min ahead.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 1..86_400_000L)

        // The alarm fires: the reminder is posted, the recording starts and the next alarm is armed.
        alarms.scheduledAlarms.clear()
        // Sends the PendingIntent as AlarmManager would when the time comes.
        alarm.operation!!.send()
        Screens.idle(300)
        // single() fails unless exactly one notification was posted.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("hifz_adhkar_schedule", posted.channelId)
        assertEquals("Morning Adhkar", posted.extras.getCharSequence("android.title").toString())
        // savedIntent is the Intent wrapped by the notification's content PendingIntent.
        val open = shadowOf(posted.contentIntent).savedIntent
        assertEquals(ContinuousAdhkarActivity::class.java.name, open.component!!.className)
        assertEquals("morning", open.getStringExtra("mode"))
        // The list was cleared before firing, so this alarm can only be the one the app set again.
        assertTrue(alarms.nextScheduledAlarm!!.triggerAtTime > System.currentTimeMillis())

        // The shadow only records the service Intent, so the test builds and starts the service
        // itself.
        val start = shadowOf(app).nextStartedService
        assertEquals("morning", start.getStringExtra("kind"))
        // Calls onStartCommand with flags 0 and start id 1.
        val service = Robolectric.buildService(AdhkarVoiceService::class.java, start).create().startCommand(0, 1).get()
        assertTrue(AdhkarSession.active)
        assertEquals("morning", AdhkarSession.mode)
        assertEquals("Morning Adhkar • Sheikh Mishary Alafasy",
            shadowOf(service).lastForegroundNotification.extras.getCharSequence("android.title").toString())

        // Switching the reminder off cancels the alarm.
        click("Enable scheduled reminder")
        // Null means no alarm is left scheduled.
        assertNull(alarms.nextScheduledAlarm)
    }
}

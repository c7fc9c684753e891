/*
 * Keeps one alarm armed for the next prayer whose Adhan is on. The settings live in
 * "prayer_settings" beside PrayerTimeEngine's method and hanafi (written by PrayerDashboard); the
 * place is the one QiblaPanel keeps in "qibla_location". The alarm is a broadcast to
 * AdhanAlarmReceiver with the extra "prayer", which reschedules and starts AdhanPlaybackService.
 */
package app.evbeto

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

object AdhanScheduler {
    private const val REQUEST = 7100

    private fun settings(context: Context) = context.getSharedPreferences("prayer_settings", Context.MODE_PRIVATE)

    /** The Adhan as a whole; off until the user turns it on. */
    fun enabled(context: Context): Boolean = settings(context).getBoolean("adhan_enabled", false)

    /** One prayer's Adhan, keyed by its name ("Fajr" … "Isha"); on unless turned off. */
    fun enabledFor(context: Context, prayer: String): Boolean = settings(context).getBoolean("adhan_$prayer", true)

    /** "makkah", "madinah" or "normal". */
    fun voice(context: Context): String = settings(context).getString("adhan_voice", "makkah") ?: "makkah"

    fun makeChannel(context: Context) {
        if (Build.VERSION.SDK_INT < 26) return
        // The service plays the Adhan itself, so the channel has no sound of its own.
        val channel = NotificationChannel("hifz_adhan_prayer", "Adhan", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Adhan at prayer times"
            setSound(null, null)
        }
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    /** Arms the next enabled prayer after now, or cancels when the Adhan is off or no place is set. */
    fun schedule(context: Context) {
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        val intent = Intent(context, AdhanAlarmReceiver::class.java)
        val place = context.getSharedPreferences("qibla_location", Context.MODE_PRIVATE)
        val lat = place.getString("lat", null)?.toDoubleOrNull()
        val lon = place.getString("lon", null)?.toDoubleOrNull()
        var next: PrayerTimeEngine.Prayer? = null
        if (enabled(context) && lat != null && lon != null) {
            var from = System.currentTimeMillis()
            // Five steps cover one of each prayer.
            for (step in 0 until 5) {
                val upcoming = try { PrayerTimeEngine.upcoming(context, lat, lon, from) } catch (_: Exception) { break }
                if (enabledFor(context, upcoming.prayer.name)) { next = upcoming.prayer; break }
                from = upcoming.prayer.at
            }
        }
        if (next == null) {
            alarms.cancel(PendingIntent.getBroadcast(context, REQUEST, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            return
        }
        val pending = PendingIntent.getBroadcast(context, REQUEST, intent.putExtra("prayer", next.name),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        if (Build.VERSION.SDK_INT < 31 || alarms.canScheduleExactAlarms())
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.at, pending)
        else alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.at, pending)
    }
}

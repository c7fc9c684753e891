/*
 * Fired by AdhkarAlarm's daily alarm (extra "kind" = morning or evening): posts the reminder that
 * opens the continuous reading, starts the offline Sheikh recording through AdhkarVoiceService
 * when autoplay_<kind> is on, and arms the next day's alarm.
 */
package app.evbeto

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class AdhkarReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val kind = intent.getStringExtra("kind")?.takeIf { it == "morning" || it == "evening" } ?: return
        val prefs = context.getSharedPreferences("adhkar_feature", Context.MODE_PRIVATE)
        // Arms tomorrow first; a reminder switched off meanwhile is cancelled there and not shown.
        AdhkarAlarm.schedule(context, kind)
        if (!prefs.getBoolean("alarm_$kind", false)) return
        AdhkarAlarm.channel(context)
        val open = Intent(context, ContinuousAdhkarActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("mode", kind)
        val openPending = PendingIntent.getActivity(
            context, if (kind == "morning") 6433 else 6434, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val title = if (kind == "morning") "Morning Adhkar" else "Evening Adhkar"
        val notification = Notification.Builder(context, AdhkarAlarm.CHANNEL)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(title)
            .setContentText("Time for your $kind adhkar • Tap to open the reading")
            .setContentIntent(openPending)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_REMINDER)
            .build()
        context.getSystemService(NotificationManager::class.java)!!
            .notify(if (kind == "morning") 6435 else 6436, notification)
        // The service only plays a packaged recording; without one it would stop without ever
        // going to the foreground.
        if (prefs.getBoolean("autoplay_$kind", false) && AdhkarOfflineLibrary.misharyUri(context, kind) != null) {
            try {
                context.startForegroundService(Intent(context, AdhkarVoiceService::class.java).putExtra("kind", kind))
            } catch (error: Exception) {
                Log.e("AdhkarReminder", "Adhkar playback could not start", error)
            }
        }
    }
}

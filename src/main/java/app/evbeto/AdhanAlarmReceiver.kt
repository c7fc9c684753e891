/*
 * Handles two kinds of broadcasts. Boot, clock, date, time zone and exact-alarm permission changes
 * only rebuild the Adhan alarms, while a prayer alarm that carries a prayer extra also starts the
 * playback service.
 */
package app.evbeto

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Runs from the prayer alarm and restores future alarms after a reboot.
 */
class AdhanAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED ||
            intent.action == Intent.ACTION_TIMEZONE_CHANGED ||
            intent.action == Intent.ACTION_TIME_CHANGED ||
            intent.action == Intent.ACTION_DATE_CHANGED ||
            intent.action == AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED) {
            AdhanScheduler.schedule(context)
            return
        }
        // Any other intent without a prayer name is ignored.
        val prayer = intent.getStringExtra("prayer") ?: return
        // Schedule the next alarm immediately before playback is attempted.
        AdhanScheduler.schedule(context)
        // Rescheduling has already run, so a disabled prayer only skips this playback and later
        // alarms still fire.
        if (!AdhanScheduler.enabled(context) || !AdhanScheduler.enabledFor(context, prayer)) return
        try {
            context.startForegroundService(
                Intent(context, AdhanPlaybackService::class.java).putExtra("prayer", prayer))
        } catch (error: Exception) {
            Log.e("HifzAdhan", "Adhan service could not start", error)
        }
    }
}

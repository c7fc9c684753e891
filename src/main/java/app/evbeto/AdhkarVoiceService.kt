/*
 * Runs a foreground service that drives the shared AdhkarSession from intents and shows a playback
 * notification with Pause/Resume and Stop buttons. Each start command first applies the intent's
 * action to the session. It then either stops the service, if the session is no longer active, or
 * re-posts the notification built from the session's current mode, play state, category and focus
 * id. The notification buttons send ACTION_TOGGLE and ACTION_STOP back to this same service.
 */
package app.evbeto

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

class AdhkarVoiceService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_TOGGLE -> AdhkarSession.toggle(this)
            ACTION_STOP -> {
                AdhkarSession.stop(this)
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
            // A refresh changes nothing in the session and only reaches the shared step below,
            // which re-posts the notification with current state or stops the service.
            ACTION_REFRESH -> Unit
            else -> {
                // An intent without a known action starts playback only when its "kind" extra is
                // exactly "morning" or "evening" and no session is active, so kind "dhikr" or a
                // second start during playback does nothing.
                val mode = intent?.getStringExtra("kind")?.takeIf { it == "morning" || it == "evening" }
                if (mode != null && !AdhkarSession.active) AdhkarSession.play(this, mode, emptyList(), 0, true)
            }
        }
        // This check also catches a toggle or refresh that arrives after the session has ended, so
        // the service does not stay up without playback.
        if (!AdhkarSession.active) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // A failure to enter the foreground is only logged, and START_STICKY is still returned.
        try { startForeground(PLAYBACK_ID, notification()) } catch (e: Exception) { Log.e("AdhkarVoiceService", "Foreground playback notification failed", e) }
        return START_STICKY
    }

    private fun notification(): Notification {
        // AdhkarAlarm.channel is called before the builder below names AdhkarAlarm.CHANNEL.
        AdhkarAlarm.channel(this)
        val mode = AdhkarSession.mode
        val title = when (mode) {
            "morning" -> "Morning Adhkar • Sheikh Mishary Alafasy"
            "evening" -> "Evening Adhkar • Sheikh Mishary Alafasy"
            "dhikr" -> "Dhikr • recorded Hisn al-Muslim"
            else -> "Adhkar & Duas • recorded audio"
        }
        val text = if (AdhkarSession.playRequested) "Playing offline • Tap to open reading and word highlighting" else "Paused • Resume or Stop without restarting"
        val open = Intent(this, ContinuousAdhkarActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("mode", mode)
            .apply {
                if (AdhkarSession.activeCategory.isNotBlank()) putExtra("category", AdhkarSession.activeCategory)
                if (AdhkarSession.activeFocusId.isNotBlank()) putExtra("focus_id", AdhkarSession.activeFocusId)
            }
        // Request codes 6420, 6421 and 6422 keep the open, toggle and stop PendingIntents apart,
        // and FLAG_UPDATE_CURRENT puts the latest mode, category and focus extras into an existing
        // one.
        val openPending = PendingIntent.getActivity(this, 6420, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        fun servicePending(code: Int, action: String): PendingIntent = PendingIntent.getService(
            this,
            code,
            Intent(this, AdhkarVoiceService::class.java).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, AdhkarAlarm.CHANNEL)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(openPending)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .addAction(android.R.drawable.ic_media_pause, if (AdhkarSession.playRequested) "Pause" else "Resume", servicePending(6421, ACTION_TOGGLE))
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", servicePending(6422, ACTION_STOP))
            .build()
    }


    override fun onDestroy() {
        super.onDestroy()
    }

    companion object {
        /**
         * A fixed id means each startForeground call replaces the same notification instead of
         * adding another.
         */
        private const val PLAYBACK_ID = 6411
        const val ACTION_TOGGLE = "app.evbeto.ADHKAR_PAUSE_RESUME"
        const val ACTION_STOP = "app.evbeto.ADHKAR_STOP"
        const val ACTION_REFRESH = "app.evbeto.ADHKAR_REFRESH"
    }
}

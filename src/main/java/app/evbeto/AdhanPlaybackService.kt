/*
 * Plays the Adhan as a foreground media service. Each start does one of three things: it handles
 * the stop action, ignores a duplicate while audio plays, or posts an ongoing alarm notification
 * and plays a raw Adhan chosen by prayer and voice setting. The player is held in audio, which
 * onStartCommand and onDestroy share. Every ending path (stop action, completion, error or failed
 * start) goes through stopSelf, and onDestroy then releases the player.
 */
package app.evbeto

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder
import android.util.Log

/**
 * Foreground service that plays the Adhan with a stop action in its notification.
 */
class AdhanPlaybackService : Service() {
    private val notificationId = 4071
    /**
     * Non-null from the moment a player is created until onDestroy releases it.
     */
    private var audio: MediaPlayer? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "app.evbeto.STOP_ADHAN") {
            // Stopping leads to onDestroy, which stops and releases the player.
            stopSelf()
            return START_NOT_STICKY
        }
        if (audio?.isPlaying == true) {
            // Re-delivered intents must never stack another full Adhan.
            Log.i("HifzAdhan", "Duplicate start ignored while Adhan plays")
            return START_NOT_STICKY
        }
        // A missing extra falls back to "Prayer", which is not "Fajr", so the chosen voice is
        // used.
        val prayer = intent?.getStringExtra("prayer") ?: "Prayer"
        AdhanScheduler.makeChannel(this)
        val stopIntent = Intent(this, AdhanPlaybackService::class.java)
            .setAction("app.evbeto.STOP_ADHAN")
        // Distinct request codes keep the stop and open PendingIntents from replacing each other,
        // and FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        val stopPending = PendingIntent.getService(
            this, 9191, stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // NEW_TASK is needed to start an activity from a service context, and the start_tab extra
        // carries the value "prayers".
        val openIntent = Intent(this, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("start_tab", "prayers")
        val openPending = PendingIntent.getActivity(this, 9192, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = Notification.Builder(this, "hifz_adhan_prayer")
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("$prayer • Time for Salah")
            .setContentText("Adhan is playing • Tap to view prayer times")
            .setContentIntent(openPending)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_ALARM)
            .addAction(Notification.Action.Builder(
                Icon.createWithResource(this, android.R.drawable.ic_media_pause),
                "Stop Adhan", stopPending).build())
            .build()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            else startForeground(notificationId, notification)
        } catch (error: Exception) {
            // Android may refuse to start the service in the foreground.
            Log.e("HifzAdhan", "Foreground launch denied", error)
            // Returning here means audio never plays without the ongoing notification.
            stopSelf()
            return START_NOT_STICKY
        }
        try {
            // Release any previous player before starting a new one.
            audio?.release(); audio = null
            // Fajr always uses the Fajr Adhan.
            val voice = if (prayer == "Fajr") "fajr" else AdhanScheduler.voice(this)
            // Any voice value other than the three listed falls back to the normal Adhan.
            val resource = when (voice) {
                "makkah" -> R.raw.adhan_makkah
                "madinah" -> R.raw.adhan_madinah
                "fajr" -> R.raw.adhan_fajr
                else -> R.raw.adhan_normal
            }
            val player = MediaPlayer()
            // The player is stored before setup, so if any later step throws, the catch calls
            // stopSelf and onDestroy still releases it.
            audio = player
            player.apply {
                val file = resources.openRawResourceFd(resource)
                setAudioAttributes(AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build())
                // The offset and length pick out the resource's bytes inside the APK, and the
                // descriptor can be closed once setDataSource returns.
                setDataSource(file.fileDescriptor, file.startOffset, file.length)
                file.close()
                setOnCompletionListener { stopSelf() }
                // Returning true marks the error as handled, so the completion listener is not
                // also called.
                setOnErrorListener { _, _, _ -> stopSelf(); true }
                prepare()
                start()
            }
            Log.i("HifzAdhan", "Audio playback started for $prayer source=$voice")
        } catch (error: Exception) {
            Log.e("HifzAdhan", "Audio playback failed", error)
            stopSelf()
        }
        // Not sticky, so the system does not recreate the service with a null intent after killing
        // it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // stop can throw if the player never reached a prepared or started state, so the error is
        // swallowed to make sure release still runs.
        try { audio?.stop() } catch (_: Exception) {}
        audio?.release(); audio = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}

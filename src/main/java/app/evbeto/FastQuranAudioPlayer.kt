/*
 * Wraps an ExoPlayer behind a MediaPlayer-like API for recitation audio from URLs or local files,
 * optionally clipped to a time window, with loads read through a 128 MiB disk cache shared by
 * every instance. Callers set a source with setDataSource, register callbacks, then call
 * prepareAsync and start. The listener installed in init turns ExoPlayer state changes, seeks and
 * errors into those callbacks. Positions and durations are reported on the unclipped file's
 * timeline by adding the clip start. An optional LoudnessEnhancer follows the player's audio
 * session, and after release most calls do nothing or return zero.
 */
package app.evbeto

import android.content.Context
import android.media.AudioManager
import android.media.audiofx.LoudnessEnhancer
import android.net.Uri
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.io.File

/** MediaPlayer-shaped adapter around AndroidX Media3 ExoPlayer with a shared disk-backed stream cache. */
class FastQuranAudioPlayer(context: Context, private val classroomMode: Boolean = false) {
    /**
     * Loads read from the shared cache and otherwise from the upstream source, which handles both
     * file and HTTP URIs. After a cache error the cache is bypassed instead of failing. Playback
     * starts once 500 ms is buffered, or 1100 ms after a rebuffer, and 2.5 to 24 s is kept loaded
     * ahead.
     */
    private val player = ExoPlayer.Builder(context.applicationContext)
        .setMediaSourceFactory(
            DefaultMediaSourceFactory(
                CacheDataSource.Factory()
                    .setCache(cache(context))
                    .setUpstreamDataSourceFactory(
                        DefaultDataSource.Factory(
                            context.applicationContext,
                            DefaultHttpDataSource.Factory()
                                .setUserAgent("EvbeToAndroid/0.1")
                                .setConnectTimeoutMs(8_500)
                                .setReadTimeoutMs(12_000)
                                .setAllowCrossProtocolRedirects(true)
                        )
                    )
                    .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
            )
        )
        .setLoadControl(
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    2_500,
                    24_000,
                    500,
                    1_100
                )
                .build()
        )
        .build()

    /**
     * Reset by setDataSource and set on the first STATE_READY, so onPrepared fires once per
     * source, not again after each rebuffer.
     */
    private var prepared = false
    /**
     * Clip start in ms, added to every position the player reports. With a clip starting at 30000,
     * a player position of 2000 is reported as 32000. Without a clip end no clip is set, and it is 0.
     */
    private var positionOffset = 0
    private var released = false
    /**
     * The enhancer, the session it is attached to, and the requested gain in millibels, where 0
     * means no boost was asked for.
     */
    private var urduGain: LoudnessEnhancer? = null
    private var urduGainSession = 0
    private var urduGainMillibels = 0

    /**
     * Each call has its own try, so release still runs if disabling throws. Zeroing the session
     * makes the next attach build a new enhancer.
     */
    private fun releaseUrduGain() {
        try { urduGain?.setEnabled(false) } catch (e: Exception) {}
        try { urduGain?.release() } catch (e: Exception) {}
        urduGain = null
        urduGainSession = 0
    }

    private fun attachUrduGain(sessionId: Int) {
        // Session 0 and AUDIO_SESSION_ID_GENERATE are not real sessions yet; the session-change
        // listener retries once the player has one.
        if (released || urduGainMillibels <= 0 || sessionId == 0 || sessionId == AudioManager.AUDIO_SESSION_ID_GENERATE) return
        // Repeated calls for the same session keep the existing enhancer instead of rebuilding it.
        if (urduGainSession == sessionId && urduGain != null) return
        releaseUrduGain()
        try {
            urduGain = LoudnessEnhancer(sessionId).apply {
                setTargetGain(urduGainMillibels)
                setEnabled(true)
            }
            urduGainSession = sessionId
            // Millibels divided by 100 give decibels, so 500 is logged as +5.0 dB.
            Log.i(TAG, "Urdu narration gain active: +${urduGainMillibels / 100f} dB on session $sessionId")
        } catch (error: Exception) {
            Log.w(TAG, "Optional Urdu gain unavailable; audio plays normally", error)
            // The failed enhancer is cleared so playback continues without the boost.
            releaseUrduGain()
        }
    }

    /** Raises the loudness of the player's audio session by 5 dB. */
    fun boostUrduNarration() {
        if (released) return
        urduGainMillibels = 500
        // If the session is not assigned yet, this returns early and onAudioSessionIdChanged
        // attaches the boost later.
        attachUrduGain(player.audioSessionId)
    }
    /**
     * A null callback means that event is ignored.
     */
    private var onPrepared: ((FastQuranAudioPlayer) -> Unit)? = null
    private var onCompletion: ((FastQuranAudioPlayer) -> Unit)? = null
    private var onError: ((FastQuranAudioPlayer, Int, Int) -> Boolean)? = null
    private var onBuffering: ((Boolean) -> Unit)? = null
    private var onSeekComplete: ((FastQuranAudioPlayer) -> Unit)? = null

    init {
        // In classroom mode the content is marked as speech, and the second argument turns off the
        // player's own audio-focus handling.
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(if (classroomMode) C.AUDIO_CONTENT_TYPE_SPEECH else C.AUDIO_CONTENT_TYPE_MUSIC)
                .build(),
            !classroomMode
        )

        player.addListener(object : Player.Listener {
            override fun onAudioSessionIdChanged(audioSessionId: Int) {
                attachUrduGain(audioSessionId)
            }

            // Maps ExoPlayer states to MediaPlayer-style callbacks: buffering true on
            // STATE_BUFFERING, false on each STATE_READY, and completion on STATE_ENDED.
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (released) return
                when (playbackState) {
                    Player.STATE_BUFFERING -> onBuffering?.invoke(true)
                    Player.STATE_READY -> {
                        if (!prepared) {
                            prepared = true
                            onPrepared?.invoke(this@FastQuranAudioPlayer)
                        }
                        onBuffering?.invoke(false)
                    }
                    Player.STATE_ENDED -> onCompletion?.invoke(this@FastQuranAudioPlayer)
                    else -> Unit
                }
            }

            // Fires when the player reports the seek position jump, not when data at the new
            // position has buffered.
            override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) onSeekComplete?.invoke(this@FastQuranAudioPlayer)
            }

            override fun onPlayerError(error: PlaybackException) {
                if (released) return
                Log.w(TAG, "Playback failed: ${error.errorCodeName}", error)
                // The extra argument is always 0. A missing callback, or one that returns false,
                // only adds a log line.
                if (onError?.invoke(this@FastQuranAudioPlayer, error.errorCode, 0) != true) {
                    Log.w(TAG, "Unhandled playback error: ${error.message}")
                }
            }
        })
    }

    /** API-compatible shim for URL or local file paths. */
    fun setDataSource(source: String, clipStartMs: Int = 0, clipEndMs: Int? = null) {
        // Throws IllegalStateException once released.
        check(!released)
        prepared = false
        // Only http and https strings become URLs. Any other string is taken as a file path.
        val uri = if (source.startsWith("https://") || source.startsWith("http://")) {
            Uri.parse(source)
        } else {
            Uri.fromFile(File(source))
        }
        // The offset applies only when a clip end is given. A clipStartMs without clipEndMs
        // neither clips nor shifts positions.
        positionOffset = if (clipEndMs == null) 0 else clipStartMs
        val item = MediaItem.Builder().setUri(uri)
        clipEndMs?.let {
            // Throws IllegalArgumentException unless 0 <= start < end.
            require(clipStartMs >= 0 && it > clipStartMs)
            item.setClippingConfiguration(
                MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs(clipStartMs.toLong())
                    .setEndPositionMs(it.toLong())
                    .build()
            )
        }
        // This does not prepare the player, so prepareAsync must follow.
        player.setMediaItem(item.build())
    }

    fun setOnPreparedListener(callback: (FastQuranAudioPlayer) -> Unit) { onPrepared = callback }
    fun setOnCompletionListener(callback: (FastQuranAudioPlayer) -> Unit) { onCompletion = callback }
    fun setOnErrorListener(callback: (FastQuranAudioPlayer, Int, Int) -> Boolean) { onError = callback }
    fun setOnBufferingListener(callback: (Boolean) -> Unit) { onBuffering = callback }
    fun setOnSeekCompleteListener(callback: (FastQuranAudioPlayer) -> Unit) { onSeekComplete = callback }
    fun setLooping(looping: Boolean) { player.repeatMode = if (looping) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF }
    fun prepareAsync() { if (!released) player.prepare() }
    /**
     * Speed is clamped, so 2.0 plays at 1.5 and 0.5 at 0.94.
     */
    fun setPlaybackSpeed(speed: Float) { if (!released) player.setPlaybackSpeed(speed.coerceIn(0.94f, 1.5f)) }
    fun start() { if (!released) player.play() }
    fun pause() { if (!released) player.pause() }
    /**
     * The prepared flag is not reset here, so a later prepareAsync without setDataSource does not
     * fire onPrepared again.
     */
    fun stop() { if (!released) player.stop() }

    /**
     * Idempotent. The enhancer is dropped before the player it is attached to.
     */
    fun release() {
        if (!released) {
            released = true
            releaseUrduGain()
            player.release()
        }
    }

    /**
     * Takes a position on the file's timeline: with offset 30000, seekTo(32000) seeks to 2000 in
     * the clip. Earlier positions clamp to the clip start.
     */
    fun seekTo(positionMs: Int) { if (!released) player.seekTo((positionMs.toLong() - positionOffset).coerceAtLeast(0L)) }
    /**
     * Clamped to the Int range after adding the offset.
     */
    val currentPosition: Int get() = if (released) 0 else (player.currentPosition + positionOffset).coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
    val isPlaying: Boolean get() = !released && player.isPlaying
    val isReady: Boolean get() = !released && player.playbackState == Player.STATE_READY
    /**
     * Reports the clip end, not its length: a 30000 to 45000 clip has player duration 15000 and
     * returns 45000. Unknown or out-of-range durations give 0.
     */
    val duration: Int get() = (if (released || player.duration <= 0L) 0L else player.duration + positionOffset).takeIf { it in 1 until Int.MAX_VALUE.toLong() }?.toInt() ?: 0
    val bufferedPercent: Int get() = if (released) 0 else player.bufferedPercentage

    companion object {
        private const val TAG = "HifzAudio"
        /**
         * SimpleCache allows one instance per directory, so every player in the process reuses
         * this one.
         */
        private var sharedCache: SimpleCache? = null

        /**
         * Synchronized so concurrent constructors cannot create two caches. 128 shl 20 is
         * 134217728 bytes, evicted least recently used first.
         */
        @Synchronized
        private fun cache(context: Context): SimpleCache = sharedCache ?: SimpleCache(
            File(context.applicationContext.cacheDir, "recitation-stream-cache"),
            LeastRecentlyUsedCacheEvictor((128 shl 20).toLong()),
            StandaloneDatabaseProvider(context.applicationContext)
        ).also { sharedCache = it }
    }
}

/*
 * Presents a MediaPlayer-style interface over a FastQuranAudioPlayer stream, forwarding calls and
 * wrapping its callbacks so nothing reaches the caller once release has run. Playback speed is
 * clamped into a fixed range before it is passed on. Seeks share three fields with the stream's
 * seek callback and a delayed main-thread fallback. Whichever of those fires first clears the
 * pending flag and consumes the listener, so each seek notifies at most once.
 */
package app.evbeto

import android.content.Context
import android.media.AudioAttributes
import android.media.PlaybackParams
import android.os.Handler
import android.os.Looper

class AcademyCachedAudioPlayer(context: Context) {
    private val stream = FastQuranAudioPlayer(context, true)
    private val handler = Handler(Looper.getMainLooper())
    private var closed = false
    private var seekPending = false
    private var seekGeneration = 0
    private var seekListener: (() -> Unit)? = null
    private var playerSpeed = 1f
    var isLooping: Boolean = false
        set(value) { field = value; stream.setLooping(value) }

    var playbackParams: PlaybackParams
        get() = PlaybackParams().setSpeed(playerSpeed)
        set(value) { playerSpeed = value.speed.coerceIn(0.94f, 1.50f); stream.setPlaybackSpeed(playerSpeed) }

    val currentPosition: Int get() = if (closed) 0 else stream.currentPosition
    val isPlaying: Boolean get() = !closed && stream.isPlaying

    fun setAudioAttributes(attributes: AudioAttributes) { }
    fun setDataSource(source: String) = stream.setDataSource(source)
    fun setOnPreparedListener(callback: (AcademyCachedAudioPlayer) -> Unit) = stream.setOnPreparedListener { if (!closed) callback(this) }
    fun setOnCompletionListener(callback: (AcademyCachedAudioPlayer) -> Unit) = stream.setOnCompletionListener { if (!closed) callback(this) }
    fun setOnErrorListener(callback: (AcademyCachedAudioPlayer, Int, Int) -> Boolean) = stream.setOnErrorListener { _, what, extra -> if (closed) true else callback(this, what, extra) }

    fun setOnSeekCompleteListener(callback: () -> Unit) {
        // The listener is cleared after it fires, so it must be set again before each seek that
        // needs a callback.
        seekListener = callback
        stream.setOnSeekCompleteListener {
            if (!closed && seekPending) {
                seekPending = false
                val current = seekListener
                seekListener = null
                current?.invoke()
            }
        }
    }

    fun prepareAsync() = stream.prepareAsync()
    fun seekTo(position: Int, mode: Int) {
        if (closed) return
        // Each seek takes a new generation, so a fallback from an earlier seek finds a mismatch
        // and does nothing: two seeks 100 ms apart leave the first runnable holding 1 while the
        // current value is 2.
        val generation = ++seekGeneration
        seekPending = true
        // Mode is ignored. Negative positions seek to 0.
        stream.seekTo(position.coerceAtLeast(0))
        // Fire the seek listener anyway if the stream has not reported completion in time
        handler.postDelayed({
            if (!closed && generation == seekGeneration && seekPending) {
                seekPending = false
                val current = seekListener
                seekListener = null
                current?.invoke()
            }
        }, 180L)
    }
    fun start() { if (!closed) stream.start() }
    fun pause() { if (!closed) stream.pause() }
    fun stop() { if (!closed) stream.stop() }
    fun release() {
        if (closed) return
        closed = true
        // Bumping the generation makes any fallback still queued skip its callback.
        seekGeneration += 1
        seekPending = false
        seekListener = null
        stream.release()
    }
}

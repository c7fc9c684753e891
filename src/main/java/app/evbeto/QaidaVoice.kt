/*
 * Plays Qaida example audio through one ExoPlayer at a time: a bundled teacher recording when the
 * course has one, otherwise the clips of a Quran reference whose Arabic matches the lesson's
 * example exactly. Every start first stops and releases the previous player, and the generation
 * counter plus an identity check turn late callbacks from old players into no-ops. Callers learn
 * the outcome in two ways: a notice key for UI messages and an optional done callback with success
 * or failure. One of four fixed speeds is shared by all playback.
 */
package app.evbeto

import android.app.Activity
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class QaidaVoice(
    private val activity: Activity,
    private val course: QaidaCourse,
    private val notice: (String) -> Unit
) {
    private var player: ExoPlayer? = null
    // Bumped on every stop so callbacks from an older player are ignored
    private var generation = 0
    /**
     * setSpeed stores only 0.5, 0.65, 0.75 or 1.0, starting at 0.75.
     */
    private var playbackRate = 0.75f

    /**
     * Any stored rate below 1.0 counts as slow, so 0.5, 0.65 and 0.75 all do.
     */
    fun isSlow(): Boolean = playbackRate < .99f

    fun speed(): Float = playbackRate

    /**
     * Exact float matches work here because setSpeed stores only these constants; the else branch
     * covers 1.0.
     */
    fun speedLabel(): String = when (playbackRate) {
        0.50f -> "0.5×"
        0.65f -> "0.65×"
        0.75f -> "0.75×"
        else -> "1×"
    }

    fun setSpeed(rate: Float) {
        // An unlisted rate such as 0.8 is replaced by 0.75 rather than rejected.
        playbackRate = when (rate) {
            0.50f, 0.65f, 0.75f, 1.0f -> rate
            else -> 0.75f
        }
        // Also retunes audio already playing; a failure from the player is swallowed.
        runCatching { player?.setPlaybackSpeed(playbackRate) }
    }

    fun cycleSpeed(): Float {
        // Cycles 1.0 → 0.75 → 0.65 → 0.5 → 1.0.
        setSpeed(
            when (playbackRate) {
                1.0f -> 0.75f
                0.75f -> 0.65f
                0.65f -> 0.50f
                else -> 1.0f
            }
        )
        return playbackRate
    }

    fun toggleSlow(): Boolean {
        // From any slow rate this returns to 1.0; from 1.0 it goes to 0.65.
        setSpeed(if (isSlow()) 1.0f else 0.65f)
        return isSlow()
    }

    fun stop() {
        // Each call is wrapped separately so a failing stop still lets release run.
        generation++
        player?.let { activePlayer ->
            runCatching { activePlayer.stop() }
            runCatching { activePlayer.release() }
        }
        player = null
    }

    private fun exactReference(example: QaidaExample, lesson: Int, index: Int): QaidaQuranAudio? {
        // Lesson is 1-based and index 0-based; play() passes lesson 0 and index -1, so there this
        // lookup finds no lesson.
        val expected = course.lessons.getOrNull(lesson - 1)?.examples?.getOrNull(index)?.arabic
        if (expected != example.arabic) return null
        return course.quranReference(lesson, index)
    }

    fun canPlay(example: QaidaExample, lesson: Int = 0, index: Int = -1): Boolean =
        course.recordingFor(example) != null || exactReference(example, lesson, index) != null

    fun isQuranExample(example: QaidaExample): Boolean = example.voice == "quran_link"

    fun reference(lesson: Int, index: Int): QaidaQuranAudio? = course.quranReference(lesson, index)

    fun play(example: QaidaExample, done: ((Boolean) -> Unit)? = null): Boolean =
        playInLesson(example, 0, -1, playbackRate, done)

    fun playInLesson(
        example: QaidaExample,
        lesson: Int,
        index: Int,
        rate: Float = playbackRate,
        done: ((Boolean) -> Unit)? = null
    ): Boolean {
        val teacher = course.recordingFor(example)
        // A teacher recording always wins; the Quran reference is only consulted without one.
        val reference = if (teacher == null) exactReference(example, lesson, index) else null
        val sources = when {
            teacher != null -> listOf("asset:///$teacher")
            reference != null -> reference.clips
            else -> emptyList()
        }
        // Even with nothing to play, current audio is stopped and done gets false.
        if (sources.isEmpty()) {
            stop()
            notice("qv_missing")
            done?.invoke(false)
            return false
        }
        val message = when {
            teacher != null -> "qv_teacher"
            reference?.kind == "phrase" -> "qv_exact_phrase"
            else -> "qv_exact_word"
        }
        // Returns true once playback has started; completion arrives later through done.
        return playSources(sources, message, rate, done)
    }

    private fun playSources(
        sources: List<String>,
        message: String,
        rate: Float,
        done: ((Boolean) -> Unit)?
    ): Boolean {
        // stop bumps generation, so the value captured next belongs only to this player.
        stop()
        val expected = generation
        return try {
            val created = ExoPlayer.Builder(activity.applicationContext).build()
            player = created
            created.apply {
                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        if (playbackState == Player.STATE_ENDED && player === this@apply && expected == generation) {
                            // Clearing the field first means a later stop() will not release this
                            // player again.
                            player = null
                            release()
                            done?.invoke(true)
                        }
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        Log.w("QaidaExactVoice", "Exact recording failed: $sources", error)
                        if (player === this@apply && expected == generation) {
                            this@QaidaVoice.stop()
                            notice("qv_error")
                            done?.invoke(false)
                        }
                    }
                })
                // Several clips become one playlist, and STATE_ENDED fires only after the last
                // clip.
                setMediaItems(sources.map(MediaItem::fromUri))
                setPlaybackSpeed(rate)
                prepare()
                play()
            }
            notice(message)
            true
        } catch (error: Exception) {
            Log.w("QaidaExactVoice", "Playback failed", error)
            stop()
            notice("qv_error")
            done?.invoke(false)
            false
        }
    }

    /**
     * Follows the same flow as playSources for a single bundled file at the shared speed, with its
     * own notice keys.
     */
    fun playSheikhSurahNas(done: ((Boolean) -> Unit)? = null): Boolean {
        // A missing or truncated asset counts as unavailable
        val available = try {
            // openFd also throws when the asset is stored compressed, which counts as unavailable
            // here; the file must exceed 35,000 bytes.
            activity.assets.openFd("adhkar_offline/alafasy_surah_114.mp3").use { it.length > 35_000 }
        } catch (_: Exception) {
            false
        }
        // Unlike playInLesson, an unavailable file leaves current playback running.
        if (!available) {
            notice("qv_sheikh_missing")
            done?.invoke(false)
            return false
        }
        stop()
        val expected = generation
        return try {
            val created = ExoPlayer.Builder(activity.applicationContext).build()
            player = created
            created.apply {
                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        if (playbackState == Player.STATE_ENDED && player === this@apply && expected == generation) {
                            player = null
                            release()
                            done?.invoke(true)
                        }
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        if (player === this@apply && expected == generation) {
                            this@QaidaVoice.stop()
                            notice("qv_sheikh_error")
                            done?.invoke(false)
                        }
                    }
                })
                setMediaItem(MediaItem.fromUri("asset:///adhkar_offline/alafasy_surah_114.mp3"))
                setPlaybackSpeed(playbackRate)
                prepare()
                play()
            }
            notice("qv_sheikh")
            true
        } catch (_: Exception) {
            stop()
            notice("qv_sheikh_error")
            done?.invoke(false)
            false
        }
    }

    /**
     * An alias for stop, so the instance can still play again afterwards.
     */
    fun release() = stop()
}

/*
 * Plays a phrase aloud offline in a male teacher voice. A single background worker looks up a
 * packaged WAV asset named by a hash of language and text, and copies it into a size-limited
 * cache. The main thread then plays the clip with MediaPlayer. If the lookup fails, it falls back
 * to the device TextToSpeech engine, which is created lazily; requests wait in a queue until it
 * initializes. The shared generation counter stamps every request, so work and callbacks from a
 * request superseded by a later speak, stop or release are dropped.
 */
package app.evbeto

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors

@Suppress("DEPRECATION")
class MaleTeacherSpeech(context: Context) {
    /**
     * The application context is kept so this long-lived object holds no Activity.
     */
    private val appContext = context.applicationContext
    private val ui = Handler(Looper.getMainLooper())
    /**
     * One daemon thread makes cache writes run one at a time, and the thread never keeps the
     * process alive.
     */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "Hifz-OffLine-Male-Voice").apply { isDaemon = true } }
    private val cache = File(appContext.cacheDir, "hifz-male-voices").also(File::mkdirs)
    @Volatile private var closed = false
    // Bumped on every new request or stop; callbacks from older requests are ignored.
    @Volatile private var generation = 0
    private var player: MediaPlayer? = null
    private var tts: TextToSpeech? = null
    /**
     * ttsReady and ttsFailed are both false while the engine initializes; its init callback sets
     * them once.
     */
    private var ttsReady = false
    private var ttsFailed = false
    /**
     * Actions waiting for engine initialization; they run on the main thread and are then cleared.
     */
    private val pendingTts = mutableListOf<() -> Unit>()

    fun speak(text: String, language: String, onDone: () -> Unit, onError: (String) -> Unit) {
        if (closed) return
        // Unknown codes such as "fr" become "en", which then selects both the asset folder and the
        // hash input.
        val lang = if (language == "en" || language == "ur" || language == "ar") language else "en"
        // Example: with generation at 3 this request gets 4; a later speak or stop moves it to 5,
        // so every `id != generation` check for 4 fails.
        val id = ++generation
        // Stops the current clip and device speech at once instead of waiting for the new file to be ready.
        stopMedia(); tts?.stop()
        worker.execute {
            // Skips the disk work for a request that was superseded while it waited in the queue.
            if (closed || id != generation) return@execute
            try {
                // Throws for blank text or a missing or invalid asset, which routes the request to
                // device speech.
                val file = packagedVoice(lang, text)
                ui.post {
                    // Checked again because a newer request can start between the worker finishing
                    // and this post running.
                    if (closed || id != generation) return@post
                    try {
                        // Stored before preparing so a later stopMedia can stop and release it.
                        val mp = MediaPlayer().also { player = it }
                        mp.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                        mp.setDataSource(file.absolutePath)
                        mp.setOnPreparedListener { if (id == generation && !closed) it.start() }
                        mp.setOnCompletionListener {
                            runCatching { it.release() }
                            // The field is cleared only if it still holds this player, because a
                            // newer request may already have replaced it.
                            if (player === it) player = null
                            if (id == generation && !closed) onDone()
                        }
                        mp.setOnErrorListener { current, _, _ ->
                            runCatching { current.release() }
                            if (player === current) player = null
                            if (id == generation && !closed) onError("Packaged male voice playback unavailable")
                            // Returning true marks the error as handled, so MediaPlayer does not
                            // also call the completion listener.
                            true
                        }
                        mp.prepareAsync()
                    } catch (e: Exception) {
                        // Failures here report an error directly; only lookup failures fall back
                        // to device speech.
                        if (id == generation && !closed) onError("Cannot play offline teacher voice: ${e.javaClass.simpleName}")
                    }
                }
            } catch (e: Exception) {
                Log.w("HifzOfflineVoice", "Offline male voice unavailable", e)
                // The fallback runs on the main thread, where the engine fields are used.
                ui.post { if (id == generation && !closed) speakWithDeviceTts(text, lang, id, onDone, onError) }
            }
        }
    }

    // Packaged clips are named by the SHA-256 of "language\nphrase" and copied into the cache before playback.
    private fun packagedVoice(lang: String, text: String): File {
        require(text.isNotBlank())
        // The digest becomes lowercase hex, two characters per byte, which gives a 64-character
        // file name.
        val hash = MessageDigest.getInstance("SHA-256").digest("$lang\n$text".toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        val output = File(cache, "$hash.wav")
        // A valid cached copy is reused without reading the asset again.
        if (isWave(output)) return output
        // The copy is written under a .tmp name, so a partial file never has the .wav name that
        // isWave and trim look for.
        val temporary = File(cache, "$hash.tmp")
        try {
            appContext.assets.open("teacher_voices/$lang/$hash.wav").use { input -> FileOutputStream(temporary).use { input.copyTo(it, 32768) } }
            require(isWave(temporary)) { "Invalid packaged voice asset" }
            if (output.exists()) output.delete()
            // If renaming fails, the file is copied instead; the finally block removes the
            // temporary file either way.
            if (!temporary.renameTo(output)) temporary.copyTo(output, overwrite = true)
            trim()
        } finally { temporary.delete() }
        return output
    }

    private fun isWave(file: File): Boolean {
        // Only the size and the RIFF and WAVE tags at offsets 0 and 8 are checked, not the audio
        // data.
        if (!file.exists() || file.length() < 80) return false
        val header = ByteArray(12)
        file.inputStream().use { if (it.read(header) != header.size) return false }
        return String(header, 0, 4, Charsets.US_ASCII) == "RIFF" && String(header, 8, 4, Charsets.US_ASCII) == "WAVE"
    }

    // Deletes the oldest cached clips while the cache is at or above the size limit.
    private fun trim() {
        // 24 MiB, i.e. 25,165,824 bytes.
        val limit = 24L * 1024L * 1024L
        // Only .wav files count, so .tmp files are ignored; oldest first. A failed listing returns
        // without trimming.
        val files = cache.listFiles { file -> file.extension == "wav" }?.sortedBy { it.lastModified() } ?: return
        var total = files.sumOf { it.length() }
        for (file in files) {
            // Example: 30 MiB total with oldest files of 4 and 3 MiB deletes both (30→26→23) and
            // stops below the limit.
            if (total < limit) return
            total -= file.length()
            file.delete()
        }
    }

    @Suppress("DEPRECATION")
    private fun speakWithDeviceTts(text: String, lang: String, id: Int, onDone: () -> Unit, onError: (String) -> Unit) {
        // Checked again because this ran from a main-thread post.
        if (closed || id != generation) return
        // Captures text, lang and id, so it can be queued and run after initialization.
        fun speak() {
            val engine = tts
            if (!ttsReady || engine == null) { onError("Offline device speech voice unavailable"); return }
            val locale = when (lang) { "ur" -> Locale("ur", "PK"); "ar" -> Locale("ar"); else -> Locale.ENGLISH }
            val result = engine.setLanguage(locale)
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) { onError("Device speech language is not installed"); return }
            // Only offline voices for the locale's language are used, and one is picked when its name
            // holds no "female" and contains a male marker.
            val voice = engine.voices.orEmpty().filter { it.locale.language == locale.language && !it.isNetworkConnectionRequired }.firstOrNull {
                // Example: "en-gb-male-1" matches through "male", while "en-female-2" is rejected
                // even though it contains "male".
                val name = it.name.lowercase(Locale.ROOT)
                "female" !in name && listOf("male", "masculine", "m1", "-m-").any(name::contains)
            }
            if (voice == null) { onError("No verified offline male voice installed for this language"); return }
            engine.voice = voice
            // Slightly slower than the normal rate of 1.0.
            engine.setSpeechRate(0.90f)
            // The listener is replaced for each request; its callbacks are posted to the main
            // thread and filtered by id.
            engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) = Unit
                override fun onDone(utteranceId: String?) { ui.post { if (id == generation && !closed) onDone() } }
                @Deprecated("Legacy callback") override fun onError(utteranceId: String?) { ui.post { if (id == generation && !closed) onError("Device speech playback failed") } }
            })
            // QUEUE_FLUSH drops any utterance still queued, and the utterance id carries the
            // generation.
            if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "muaalem-$id") != TextToSpeech.SUCCESS) onError("Device speech could not start")
        }

        when { ttsReady -> speak(); ttsFailed -> onError("Device speech engine unavailable"); else -> {
            // Only the first waiting request creates the engine; later ones just queue behind it.
            pendingTts += ::speak
            // The queue is copied and cleared before running, and its entries run in the order
            // they were added.
            if (tts == null) tts = TextToSpeech(appContext) { status -> ui.post { ttsReady = status == TextToSpeech.SUCCESS; ttsFailed = !ttsReady; pendingTts.toList().also { pendingTts.clear() }.forEach { it() } } }
        } }
    }

    /**
     * runCatching swallows errors such as stopping a player that is not yet prepared.
     */
    private fun stopMedia() { runCatching { player?.stop() }; runCatching { player?.release() }; player = null }
    /**
     * Bumping generation invalidates in-flight work and callbacks; clearing the queue cancels
     * speech still waiting for initialization.
     */
    fun stop() { generation++; stopMedia(); tts?.stop(); pendingTts.clear() }
    /**
     * closed is set first, so any callback fired during shutdown sees it and does nothing.
     */
    fun release() { closed = true; stop(); worker.shutdownNow(); tts?.shutdown(); tts = null }
}

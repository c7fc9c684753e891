/*
 * Runs offline Quran speech recognition on 16-bit mono PCM at 16 kHz, using a sherpa-onnx
 * Zipformer CTC model copied from the app assets into app storage. prepare() checks the copied
 * files and builds the native recognizer on a single background thread. acceptPcm() detects speech
 * by loudness, buffers it, and queues partial or final decodes on that same thread. Results return
 * on the main thread through Callback. resume() and pause() bump a generation counter so stale
 * results are dropped, and the expected order is prepare, resume, acceptPcm frames, then close.
 */
package app.evbeto

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineZipformerCtcModelConfig
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.Executors
import kotlin.math.sqrt

class OnDeviceQuranRecognizer(
    context: Context,
    private val callback: Callback,
) {
    interface Callback {
        fun onReady()
        fun onPartial(text: String)
        fun onFinal(text: String)
        fun onAudioSample(pcm16: ByteArray)
        fun onFailure(message: String)
    }

    private val app = context.applicationContext
    private val ui = Handler(Looper.getMainLooper())
    /**
     * One worker thread runs model loading, every decode and the final release in submission
     * order, so nativeRecognizer is never used by two decodes at once.
     */
    private val inference = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "Hifz-Offline-Quran-ASR").apply { isDaemon = true }
    }
    /**
     * Lets at most one partial decode be queued or running; transcribe clears it in its finally
     * block.
     */
    private val partialBusy = java.util.concurrent.atomic.AtomicBoolean(false)
    /**
     * Guards the audio buffer, generation and the speech timing fields; transcribe also reads
     * generation without the lock from the worker and main threads.
     */
    private val lock = Any()
    private val audio = ByteArrayOutputStream(128_000)
    private var nativeRecognizer: OfflineRecognizer? = null
    @Volatile private var ready = false
    @Volatile private var listening = false
    @Volatile private var disposed = false
    private var generation = 0
    private var speechOn = false
    private var firstLoud = 0L
    private var lastLoud = 0L
    private var lastPartial = 0L
    private var lastPartialText = ""
    /**
     * 16,000 samples/s × 2 bytes × 11 s = 352,000 bytes, the cap on one utterance.
     */
    private val maxAudioBytes = SAMPLE_RATE * 2 * 11
    /**
     * 0.65 × 16,000 × 2 = 20,800 bytes, about 0.65 s of audio; this Double is compared directly
     * against the Int buffer size.
     */
    private val minAudioBytes = 0.65 * SAMPLE_RATE * 2

    fun prepare() {
        inference.execute {
            val started = SystemClock.elapsedRealtime()
            try {
                if (disposed) return@execute
                val directory = File(app.filesDir, MODEL_DIR).apply { mkdirs() }
                val manifest = JSONObject(
                    app.assets.open("$MODEL_DIR/model.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
                )
                // The model is checked by byte length and the SHA-256 from the bundled manifest,
                // while tokens.txt is checked only by a fixed length of 180 bytes.
                val model = copyVerified("model.int8.onnx", directory, manifest.getLong("model_bytes"), manifest.getString("model_sha256"))
                val tokens = copyVerified("tokens.txt", directory, 180, null)
                // Checked again after the slow copy, so a close() during copying stops the native
                // recognizer from being created.
                if (disposed) return@execute
                val feature = FeatureConfig(sampleRate = SAMPLE_RATE, featureDim = 80, dither = 0.0f)
                val zipformer = OfflineZipformerCtcModelConfig(model = model.absolutePath)
                val modelConfig = OfflineModelConfig(
                    zipformerCtc = zipformer,
                    tokens = tokens.absolutePath,
                    numThreads = 3,
                    debug = false,
                    provider = "cpu",
                )
                val config = OfflineRecognizerConfig(
                    featConfig = feature,
                    modelConfig = modelConfig,
                    decodingMethod = "greedy_search",
                )
                nativeRecognizer = OfflineRecognizer(config = config)
                // Set only after nativeRecognizer is assigned, so acceptPcm and
                // finishCurrentUtterance ignore input until a recognizer exists.
                ready = true
                val loadMs = SystemClock.elapsedRealtime() - started
                Log.i(TAG, "Native Quran model ready in ${loadMs} ms")
                ui.post { if (!disposed) callback.onReady() }
            } catch (throwable: Throwable) {
                Log.e(TAG, "Cannot initialize offline Quran model", throwable)
                ui.post { if (!disposed) callback.onFailure("Offline Quran recognizer could not start: ${throwable.javaClass.simpleName}") }
            }
        }
    }

    private fun copyVerified(name: String, directory: File, expectedBytes: Long, expectedSha: String?): File {
        val destination = File(directory, name)
        // A file already in place that passes the check is reused and not copied again.
        if (good(expectedBytes, expectedSha, destination)) return destination
        // Writing to a .part file and then renaming it keeps the destination from ever holding a
        // half-written copy, and the finally block removes any leftover .part after a failure.
        val partial = File(directory, "$name.part")
        try {
            app.assets.open("$MODEL_DIR/$name").use { input ->
                partial.outputStream().use { output -> input.copyTo(output, bufferSize = 128 * 1024) }
            }
            if (!good(expectedBytes, expectedSha, partial)) error("Bundled offline model checksum mismatch")
            if (destination.exists() && !destination.delete()) error("Cannot replace old model")
            if (!partial.renameTo(destination)) error("Cannot activate bundled Quran model")
        } finally {
            partial.delete()
        }
        return destination
    }

    /**
     * Bumping generation makes any decode already queued or running be discarded, and clearing the
     * buffer drops any half-captured utterance.
     */
    fun resume() = synchronized(lock) { listening = true; generation++; resetBuffer() }
    fun pause() = synchronized(lock) { listening = false; generation++; resetBuffer() }

    fun finishCurrentUtterance(): Boolean = synchronized(lock) {
        // Returns false and leaves the buffer untouched when under 20,800 bytes are buffered or
        // the recognizer is not listening.
        if (!ready || disposed || !listening || audio.size() < minAudioBytes) return false
        val pcm = audio.toByteArray(); val version = generation; resetBuffer()
        transcribe(pcm, final = true, version = version)
        true
    }

    private fun resetBuffer() {
        audio.reset(); speechOn = false; firstLoud = 0; lastLoud = 0; lastPartial = 0; lastPartialText = ""
    }

    fun acceptPcm(frame: ByteArray) {
        if (!ready || disposed || frame.size < 2) return
        var power = 0.0
        var index = 0
        while (index + 1 < frame.size) {
            // The low byte is masked unsigned and the high byte keeps its sign, so bytes 0x00,
            // 0xFF give -256. A trailing odd byte is skipped, but the mean still divides by
            // frame.size / 2.
            val sample = ((frame[index].toInt() and 0xFF) or (frame[index + 1].toInt() shl 8)).toDouble()
            power += sample * sample; index += 2
        }
        val rms = sqrt(power / (frame.size / 2))
        val now = SystemClock.elapsedRealtime()
        synchronized(lock) {
            // Frames that arrive while paused are dropped.
            if (!listening) return
            if (rms >= SPEECH_START_RMS) {
                lastLoud = now
                // Speech starts at the first frame with RMS ≥ 310. Setting lastPartial here delays
                // the first partial by a full interval.
                if (!speechOn) { speechOn = true; firstLoud = now; lastPartial = now }
            }
            // Quiet frames before speech are discarded, and once speech starts every frame, quiet
            // or loud, is kept.
            if (!speechOn) return
            audio.write(frame)
            val size = audio.size()
            // The utterance ends after 750 ms below the threshold with at least 0.65 s buffered,
            // or once 352,000 bytes pile up even mid-speech. The reset makes the next loud frame
            // start a new utterance.
            if ((now - lastLoud > END_SILENCE_MS && size >= minAudioBytes) || size >= maxAudioBytes) {
                val pcm = audio.toByteArray(); val version = generation; resetBuffer()
                transcribe(pcm, final = true, version = version)
            } else if (size >= 44_800 && now - lastPartial > PARTIAL_INTERVAL_MS && partialBusy.compareAndSet(false, true)) {
                lastPartial = now
                transcribe(audio.toByteArray(), final = false, version = generation)
            }
        }
    }

    private fun transcribe(pcm: ByteArray, final: Boolean, version: Int) {
        inference.execute {
            try {
                // A resume(), pause() or close() since queuing makes this decode pointless, so it
                // is skipped.
                if (disposed || version != generation) return@execute
                val recognizer = nativeRecognizer ?: return@execute
                val started = SystemClock.elapsedRealtime()
                val samples = FloatArray(pcm.size / 2)
                for (index in samples.indices) {
                    val lowByte = pcm[index * 2].toInt() and 0xFF
                    val highByte = pcm[index * 2 + 1].toInt() shl 8
                    // Same little-endian decoding, scaled so -32768 maps to -1.0.
                    samples[index] = (highByte or lowByte) / 32768.0f
                }
                val stream = recognizer.createStream()
                val text = try {
                    stream.acceptWaveform(samples, SAMPLE_RATE)
                    recognizer.decode(stream)
                    recognizer.getResult(stream).text.trim()
                } finally {
                    // Releases the native stream even when decoding throws.
                    stream.release()
                }
                Log.i(TAG, "Offline recognition ${if (final) "final" else "partial"} processed in ${SystemClock.elapsedRealtime() - started} ms")
                ui.post {
                    // Checked again on the main thread, because the generation may have changed
                    // while decoding ran.
                    if (disposed || version != generation) return@post
                    if (final) {
                        // The raw audio of a final is delivered before its text, even when the
                        // text is blank.
                        callback.onAudioSample(pcm)
                        if (text.isBlank()) callback.onFailure("This audio segment produced no transcription. It does not mean you recited incorrectly.")
                        else callback.onFinal(text)
                    } else if (text.isNotBlank() && text != lastPartialText) {
                        lastPartialText = text; callback.onPartial(text)
                    }
                }
            } catch (throwable: Throwable) {
                Log.e(TAG, "Recognition failed", throwable)
                ui.post { if (!disposed) callback.onFailure("On-device recognition temporarily unavailable: ${throwable.javaClass.simpleName}") }
            } finally {
                // Finals never set partialBusy, so only partial decodes clear it.
                if (!final) partialBusy.set(false)
            }
        }
    }

    fun close() {
        // Setting disposed first makes queued work and pending posts skip their callbacks, and
        // pause() also invalidates the current generation.
        disposed = true
        pause()
        // Queued behind any pending decodes on the same thread, so release happens after they
        // finish. shutdown() still runs queued tasks but accepts no new ones.
        inference.execute {
            try {
                nativeRecognizer?.release()
            } catch (e: Exception) {
                // Release failures are ignored during shutdown.
            }
            nativeRecognizer = null
        }
        inference.shutdown()
    }

    companion object {
        private const val TAG = "HifzOfflineASR"
        private const val MODEL_DIR = "offline_quran"
        private const val SAMPLE_RATE = 16_000
        private const val SPEECH_START_RMS = 310.0
        private const val END_SILENCE_MS = 750L
        private const val PARTIAL_INTERVAL_MS = 1_750L

        /**
         * True only when the file exists with the expected length and, if a hash is given, its
         * SHA-256 in lowercase hex equals it exactly (a case-sensitive comparison).
         */
        private fun good(expectedBytes: Long, expectedSha: String?, file: File): Boolean {
            if (!file.exists() || file.length() != expectedBytes) return false
            if (expectedSha == null) return true
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(128 * 1024)
                while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) }
            }
            return digest.digest().joinToString("") { "%02x".format(it) } == expectedSha
        }

    }
}

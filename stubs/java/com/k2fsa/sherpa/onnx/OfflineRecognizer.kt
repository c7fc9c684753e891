/*
 * Stand-in for the members of the sherpa-onnx Kotlin API (com.k2fsa.sherpa.onnx) that
 * OnDeviceQuranRecognizer calls. The library is not served by any registry here and its native
 * engine and Zipformer-CTC model can't be had, so no native library is loaded and the model file is
 * not read. The recognizer reads the tokens file its config names (one "symbol id" a line) and
 * decodes each stream's waveform itself, as a CTC engine's last step does: every 10 ms frame's
 * value, its median sample in steps of 1000/32768 of full scale, is a token id; repeats collapse,
 * blanks drop and "▁" becomes a space. The start's microphone (Launch) says recited words that way.
 */
package com.k2fsa.sherpa.onnx

import java.io.File
import kotlin.math.roundToInt

data class FeatureConfig(val sampleRate: Int = 16000, val featureDim: Int = 80, val dither: Float = 0f)

data class OfflineZipformerCtcModelConfig(val model: String = "")

data class OfflineModelConfig(
    val zipformerCtc: OfflineZipformerCtcModelConfig = OfflineZipformerCtcModelConfig(),
    val tokens: String = "",
    val numThreads: Int = 1,
    val debug: Boolean = false,
    val provider: String = "cpu",
)

data class OfflineRecognizerConfig(
    val featConfig: FeatureConfig = FeatureConfig(),
    val modelConfig: OfflineModelConfig = OfflineModelConfig(),
    val decodingMethod: String = "greedy_search",
)

class OfflineRecognizerResult(val text: String)

/** Audio of one utterance, and its text once decoded. */
class OfflineStream internal constructor() {
    internal var samples = FloatArray(0)
    internal var sampleRate = 16000
    internal var text = ""

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) { this.samples += samples; this.sampleRate = sampleRate }
    fun release() { samples = FloatArray(0) }
}

class OfflineRecognizer(config: OfflineRecognizerConfig) {
    /** Token id to symbol. */
    private val symbols = File(config.modelConfig.tokens).readLines().filter(String::isNotBlank)
        .associate { it.substringAfterLast(' ').toInt() to it.substringBeforeLast(' ') }

    fun createStream() = OfflineStream()

    fun decode(stream: OfflineStream) {
        val frame = stream.sampleRate / 100
        val ids = (0 until stream.samples.size / frame).map { at ->
            (stream.samples.copyOfRange(at * frame, at * frame + frame).sorted()[frame / 2] * 32768 / 1000).roundToInt()
        }
        stream.text = ids.filterIndexed { i, id -> i == 0 || id != ids[i - 1] }
            .mapNotNull { symbols[it]?.takeIf { symbol -> symbol != "<blk>" } }
            .joinToString("").replace('▁', ' ').trim()
    }

    fun getResult(stream: OfflineStream) = OfflineRecognizerResult(stream.text)
    fun release() = Unit
}

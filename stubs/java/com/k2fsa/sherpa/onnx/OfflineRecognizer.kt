/*
 * Stand-in for the members of the sherpa-onnx Kotlin API (com.k2fsa.sherpa.onnx) that
 * OnDeviceQuranRecognizer calls. The library is not served by any registry here and its native
 * engine (libsherpa-onnx-jni) and Zipformer-CTC model can't be had: the configs are plain data,
 * and OfflineRecognizer binds to the native engine, so building one fails where that engine is
 * missing (UnsatisfiedLinkError), which the app reports as "could not start".
 */
package com.k2fsa.sherpa.onnx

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

/** Audio of one utterance, held by the native engine. */
class OfflineStream internal constructor(private var handle: Long) {
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) = acceptWaveform(handle, samples, sampleRate)
    fun release() { if (handle != 0L) { delete(handle); handle = 0L } }
    internal fun handle() = handle

    private external fun acceptWaveform(handle: Long, samples: FloatArray, sampleRate: Int)
    private external fun delete(handle: Long)
}

class OfflineRecognizer(config: OfflineRecognizerConfig) {
    private var handle: Long = create(config)

    fun createStream(): OfflineStream = OfflineStream(createStream(handle))
    fun decode(stream: OfflineStream) = decode(handle, stream.handle())
    fun getResult(stream: OfflineStream): OfflineRecognizerResult = OfflineRecognizerResult(getText(stream.handle()))
    fun release() { if (handle != 0L) { delete(handle); handle = 0L } }

    private external fun create(config: OfflineRecognizerConfig): Long
    private external fun createStream(handle: Long): Long
    private external fun decode(handle: Long, stream: Long)
    private external fun getText(stream: Long): String
    private external fun delete(handle: Long)

    companion object {
        init { System.loadLibrary("sherpa-onnx-jni") }
    }
}

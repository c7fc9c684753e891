/*
 * Checks that the model file exists with one exact byte length, opens it in an ONNX Runtime
 * session, and returns a text report of the inputs, the outputs and the load time. The same report
 * is also written to the log.
 */
package app.evbeto

import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.util.Log
import java.io.File

/** Opens the ONNX model and lists its inputs and outputs; performs no audio analysis. */
object MuaalemOnDevice {
    fun inspectModel(file: File): String {
        require(file.isFile && file.length() == TajweedModelInstallerActivity.BYTES) { "Verified model file is missing." }
        val started = System.currentTimeMillis(); val env = OrtEnvironment.getEnvironment()
        val options = OrtSession.SessionOptions().apply {
            setIntraOpNumThreads(2); setInterOpNumThreads(1)
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.BASIC_OPT)
        }
        // use closes the session and finally closes the options, even if creation throws. Elapsed
        // time is counted in whole seconds, so 2,500 ms reports 2s.
        val result = try { env.createSession(file.absolutePath, options).use { session ->
            val inputs = session.inputInfo.map { "${it.key} : ${it.value.info}" }
            val outputs = session.outputInfo.map { "${it.key} : ${it.value.info}" }
            "MODEL SESSION OPENED in ${(System.currentTimeMillis() - started)/1000}s\nINPUTS:\n${inputs.joinToString("\n")}\nOUTPUTS:\n${outputs.joinToString("\n")}\nNo recitation has been analyzed by this diagnostics step."
        } } finally { options.close() }
        Log.i("HifzMuaalem", result); return result
    }
}

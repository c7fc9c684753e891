/*
 * Posts a recorded clip to an analysis service on the loopback address and returns its JSON reply.
 * The raw PCM is the request body, while the token, surah and Base64 Arabic reference travel as
 * headers. The connection is always disconnected, even on failure.
 */
package app.evbeto

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object MuaalemBridge {
    private const val ENDPOINT = "http://127.0.0.1:18765/v1/analyze"
    fun analyze(pcm: ByteArray, arabicReference: String, surah: Int, token: String): JSONObject {
        require(token.length >= 24) { "A test token is required" }
        // The byte count must be even to hold whole 16-bit samples. Together with the message's
        // 0.5–8 seconds, these bounds imply 32,000 bytes per second.
        require(pcm.size in 16000..256_000 && pcm.size % 2 == 0) { "Record 0.5–8 seconds" }
        val connection = URL(ENDPOINT).openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = "POST"; connectTimeout = 3500; readTimeout = 45000; doOutput = true
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "application/octet-stream")
                setRequestProperty("X-Surah", surah.toString())
                setRequestProperty("X-Quran-Reference-B64", Base64.encodeToString(arabicReference.toByteArray(Charsets.UTF_8), Base64.NO_WRAP))
            }
            connection.outputStream.use { it.write(pcm) }
            val code = connection.responseCode
            val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // The error body is read and then dropped, and any non-2xx status throws
            // IllegalStateException.
            if (code !in 200..299) error("Muaalem HTTP $code")
            return JSONObject(body)
        } finally { connection.disconnect() }
    }
}

/*
 * Uploads a saved recording to a recognition server on the loopback address and hands the
 * recognized text or an error message to a callback. The size checks run first and report
 * synchronously on the caller's thread. The upload runs on a new thread, and every outcome from it
 * is posted to the main looper, so the callback receives exactly one non-null value.
 */
package app.evbeto

import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import org.json.JSONObject

object LocalRecitationAnalyzer {
    private const val LOCAL_URL = "http://127.0.0.1:18761/v1/recognize"

    /**
     * 12 MiB, that is 12,582,912 bytes.
     */
    private const val MAX_BYTES = 12L * 1024L * 1024L
    private val main = Handler(Looper.getMainLooper())

    fun transcribe(
        file: File,
        callback: (recognized: String?, error: String?) -> Unit
    ) {
        // Files under 1 KiB are treated as holding no usable audio.
        if (!file.exists() || file.length() < 1024L) {
            callback(null, "No usable saved recording. Record your voice and press Stop first.")
            return
        }

        if (file.length() > MAX_BYTES) {
            callback(null, "Recording exceeds 12 MB. Record one ayah at a time.")
            return
        }

        // Network I/O runs off the main thread, since Android rejects it there.
        Thread {
            var connection: HttpURLConnection? = null

            try {
                connection = (URL(LOCAL_URL).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 5_000
                    // Connecting fails after 5 s, but recognition may take up to 3 minutes before
                    // the read times out.
                    readTimeout = 180_000
                    doOutput = true
                    setRequestProperty("Content-Type", "audio/mp4")
                    // Streams the body with a declared length taken from the file, so the body is
                    // not buffered in memory.
                    setFixedLengthStreamingMode(file.length())
                }

                file.inputStream().use { input ->
                    connection.outputStream.use { output -> input.copyTo(output, 64 * 1024) }
                }

                val status = connection.responseCode
                val response = if (status in 200..299) {
                    connection.inputStream.bufferedReader().use { it.readText() }
                } else {
                    // The error stream can be absent, in which case an empty body is used.
                    connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                }

                if (status !in 200..299) {
                    throw IllegalStateException("Local model rejected audio ($status).")
                }

                // A non-JSON body throws and lands in the generic catch, and a missing field
                // becomes blank.
                val recognized = JSONObject(response)
                    .optString("recognized", "")
                    .trim()

                main.post {
                    if (recognized.isBlank()) {
                        callback(null, "No Arabic words were recognized. Please record clearly and try again.")
                    } else {
                        callback(recognized, null)
                    }
                }
            } catch (e: ConnectException) {
                // This catch comes before the generic one, so a failed connection gets its own
                // message.
                main.post {
                    callback(
                        null,
                        "Local recognition service is unavailable. Connect the USB cable, start the Windows analysis server, then retry."
                    )
                }
            } catch (e: SocketTimeoutException) {
                main.post {
                    callback(
                        null,
                        "Local analysis timed out. Try a shorter recording, such as a single ayah."
                    )
                }
            } catch (error: Exception) {
                main.post {
                    callback(
                        null,
                        "Could not analyze this recording on the local computer: ${error.javaClass.simpleName}."
                    )
                }
            } finally {
                // Runs on every path and releases the connection.
                connection?.disconnect()
            }
        }.start()
    }
}

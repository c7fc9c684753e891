/*
 * Maps a collection kind to a remote recording, keeps a downloaded copy in the app's files
 * directory, and chooses between the two. Only "morning" and "evening" have a URL, so other kinds
 * get null from url, playableSource and download. playableSource returns the local path when
 * availableFile accepts it and the remote URL otherwise. download streams into a ".part" file
 * beside the destination, checks its size, then moves it into place, with any failure returned
 * inside the Result.
 */
package app.evbeto

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** One verified complete Morning or Evening Sheikh Mishary Adhkar recording. */
object AdhkarSheikhAudio {
    const val CREDIT = "Sheikh Mishary Rashid Alafasy · Source: Islamic Union (itihad.org)"
    private const val MORNING = "https://www.itihad.org/wp-content/uploads/audio/athkar-saba7.mp3"
    private const val EVENING = "https://www.itihad.org/wp-content/uploads/audio/athkar-masa2.mp3"

    fun url(kind: String): String? = when (kind) {
        "morning" -> MORNING
        "evening" -> EVENING
        else -> null
    }

    fun file(context: Context, kind: String): File =
        File(File(context.filesDir, "sheikh_adhkar"), "$kind.mp3")

    /**
     * A file of 100,000 bytes or fewer counts as absent, which matches the size check download
     * applies before saving.
     */
    fun availableFile(context: Context, kind: String): File? =
        file(context, kind).takeIf { it.isFile && it.length() > 100_000L }

    fun playableSource(context: Context, kind: String): String? =
        availableFile(context, kind)?.absolutePath ?: url(kind)

    fun download(context: Context, kind: String): Result<File> = runCatching {
        val source = url(kind) ?: error("No verified Sheikh recording for this collection.")
        val destination = file(context, kind)
        destination.parentFile?.mkdirs()
        val temporary = File(destination.parentFile, "$kind.part")
        val connection = (URL(source).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 18_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "EvbeTo/1.0 Android")
        }
        try {
            // A non-2xx status throws here and becomes a failed Result; the finally block still
            // disconnects.
            check(connection.responseCode in 200..299) { "HTTP ${connection.responseCode}" }
            temporary.outputStream().use { output ->
                connection.inputStream.use { input ->
                    val buffer = ByteArray(32 * 1024)
                    while (true) {
                        val count = input.read(buffer)
                        // read returns -1 at end of stream, so that ends the copy loop.
                        if (count <= 0) break
                        output.write(buffer, 0, count)
                    }
                }
            }
            check(temporary.length() > 100_000L) { "Audio download is incomplete" }
            // If the old file cannot be deleted, the check fails, the old recording stays in place
            // and the new data remains in the ".part" file.
            check(!destination.exists() || destination.delete()) { "Unable to replace old audio" }
            check(temporary.renameTo(destination)) { "Unable to save downloaded audio" }
        } finally {
            connection.disconnect()
        }
        destination
    }
}

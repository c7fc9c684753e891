/*
 * Loads a checked Urdu translation and per-chapter tafsir from bundled assets, and builds
 * per-verse audio addresses. Tafsir chapters are verified against a SHA-256 manifest, validated
 * verse by verse, and kept in a small LRU map under a lock. Single verse texts are written to the
 * cache directory so later lookups skip the asset work. getTafsir runs the slow path on a
 * background thread and returns its result on the main looper.
 */
package app.evbeto

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/** Verse-locked Urdu translation, Ibn Kathir tafsir and per-verse audio library. */
class UrduQuranSources(private val context: Context) {
    /**
     * Null when the asset is missing or unparsable, has a different translator field, or does not
     * hold exactly 114 chapters; translation then returns null for every verse.
     */
    private val translations: JSONObject? by lazy {
        try {
            val json = context.assets.open("urdu_jalandhari_source.json")
                .bufferedReader(Charsets.UTF_8).use { it.readText() }
            val parsed = JSONObject(json)
            val surahs = parsed.optJSONObject("surahs")
            if (parsed.optString("translator") != "Fatah Muhammad Jalandhari" ||
                surahs == null || surahs.length() != 114
            ) {
                null
            } else {
                parsed.getJSONObject("surahs")
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * One plain-text file per verse, named by zero-padded surah and ayah, so 2:255 becomes
     * 002_255.txt.
     */
    private val tafsirCache = File(context.cacheDir, "urdu_ibn_kathir").apply { mkdirs() }
    private val ui = Handler(Looper.getMainLooper())
    private val chapterLock = Any()
    /**
     * Access-ordered map that drops the least recently used chapter when a fourth is added: after
     * reading 1, 2, 3 and then 1 again, loading 4 evicts 2. It is only touched inside chapterLock.
     */
    private val chapterCache = object : LinkedHashMap<Int, JSONArray>(4, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, JSONArray>): Boolean =
            size > 3
    }

    /**
     * Entries whose surah is outside 1..114 or whose digest is not 64 characters are skipped. Any
     * read or parse error leaves the map empty, so every chapter load then fails.
     */
    private val sourceDigests: Map<Int, String> by lazy {
        try {
            val manifest = JSONObject(
                context.assets.open("urdu_ibn_kathir/source_manifest.json")
                    .bufferedReader(Charsets.UTF_8).use { it.readText() }
            )
            val files = manifest.getJSONArray("files")
            val values = mutableMapOf<Int, String>()
            for (index in 0 until files.length()) {
                val item = files.getJSONObject(index)
                val surah = item.optInt("surah")
                val sha = item.optString("sha256")
                if (surah in 1..114 && sha.length == 64) values[surah] = sha
            }
            values
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /**
     * Ayah is 1-based and read at index ayah - 1; an index past the array or a blank entry gives
     * null, and any other entry has its HTML flattened to plain text.
     */
    fun translation(surah: Int, ayah: Int): String? {
        if (surah !in 1..114 || ayah < 1) return null
        return translations?.optJSONArray(surah.toString())?.optString(ayah - 1, "")
            ?.takeIf { it.isNotBlank() }?.plainText()
    }

    private fun String.plainText(): String =
        Html.fromHtml(this, Html.FROM_HTML_MODE_COMPACT).toString().trim()

    /**
     * The lock is held for the whole load, so concurrent requests for one chapter read and verify
     * it once.
     */
    private fun chapter(surah: Int): JSONArray? = synchronized(chapterLock) {
        chapterCache[surah]?.let { return it }
        try {
            val assetName = String.format(Locale.US, "urdu_ibn_kathir/%03d.json", surah)
            val bytes = context.assets.open(assetName).use { it.readBytes() }
            val expected = sourceDigests[surah] ?: throw IllegalStateException("Tafsir digest missing")
            val actual = MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "%02x".format(it) }
            check(actual == expected) { "Tafsir digest mismatch" }
            val array = JSONObject(String(bytes, Charsets.UTF_8)).getJSONArray("ayahs")
            check(array.length() > 0) { "Tafsir chapter empty" }
            val seen = hashSetOf<Int>()
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                val itemAyah = item.optString("ayah").toIntOrNull() ?: 0
                // Each entry must name this surah, carry non-blank text, and have an ayah in
                // 1..286 that has not been seen before.
                check(itemAyah in 1..286 && seen.add(itemAyah) &&
                    item.optString("surah").toIntOrNull() == surah &&
                    item.optString("text").isNotBlank()) { "Tafsir chapter index mismatch" }
            }
            val maxAyah = seen.maxOrNull()
            // With unique positive numbers, a size equal to the maximum means the verses run
            // 1..max with no gap; {1, 2, 4} has size 3 and max 4, so it is rejected.
            check(maxAyah != null && seen.size == maxAyah) { "Missing tafsir verses" }
            chapterCache[surah] = array
            array
        } catch (error: Exception) {
            Log.w("HifzUrduTafsir", "Offline Ibn Kathir unavailable for $surah", error)
            // Failures are logged but not cached, so the next call retries the asset.
            null
        }
    }

    /**
     * Calls onResult synchronously on a cache hit and otherwise later on the main thread; it
     * receives null for bad input, a missing verse or any failure.
     */
    fun getTafsir(surah: Int, ayah: Int, onResult: (String?) -> Unit) {
        if (surah !in 1..114 || ayah < 1) { onResult(null); return }
        val cacheFile = File(tafsirCache, String.format(Locale.US, "%03d_%03d.txt", surah, ayah))
        // Files of four bytes or fewer count as absent, and a failed read falls through to a fresh
        // lookup.
        if (cacheFile.exists() && cacheFile.length() > 4) {
            try { onResult(cacheFile.readText(Charsets.UTF_8)); return } catch (_: Exception) {}
        }
        thread(name = "OfflineIbnKathir_${surah}_$ayah") {
            val result = try {
                val match = chapter(surah)?.let { array ->
                    (0 until array.length()).map { array.getJSONObject(it) }
                        .firstOrNull { it.optString("ayah").toIntOrNull() == ayah }
                }
                val text = match?.optString("text", "")?.plainText()?.takeIf { it.isNotBlank() }
                // Only non-blank text is written, so misses are never cached.
                text?.also { cacheFile.writeText(it, Charsets.UTF_8) }
            } catch (error: Exception) {
                Log.w("HifzUrduTafsir", "Tafsir lookup failed", error)
                null
            }
            ui.post { onResult(result) }
        }
    }

    companion object {
        const val TRANSLATION_SOURCE = "https://quran.com/fatiha/translation/ur-fatah-muhammad-jalandhari"
        const val TAFSIR_SOURCE = "https://quran.com/ur/tafsirs"
        const val AUDIO_SOURCE = "https://www.everyayah.com/recitations_ayat.html"
        const val TRANSLATOR = "Maulana Fateh Muhammad Jalandhari"
        const val NARRATOR = "Shamshad Ali Khan"
        const val TAFSIR = "Tafsir Ibn Kathir (Urdu)"
        /**
         * Both numbers are zero-padded to three digits, so surah 2, ayah 7 gives 002007.mp3.
         */
        fun audioUrl(surah: Int, ayah: Int): String =
            "https://everyayah.com/data/translations/urdu_shamshad_ali_khan_46kbps/" +
                String.format(Locale.US, "%03d%03d.mp3", surah, ayah)
    }
}

/*
 * Loads Adhkar entries from a JSON array in the app's assets and returns the entries for one
 * group. The parsed list is cached after the first call, and every call filters that cached list.
 */
package app.evbeto

import android.app.Activity
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import org.json.JSONArray

object AdhkarLibrary {
    private var all: List<AdhkarEntry>? = null

    @Synchronized
    fun load(activity: Activity, name: String): List<AdhkarEntry> {
        // The cache is set even when reading fails. An empty list from a failed read is kept, so
        // later calls do not retry.
        if (all == null) {
            all = try {
                val text = activity.assets.open("adhkar_audio_catalog.json").use {
                    BufferedReader(InputStreamReader(it, Charsets.UTF_8)).readText()
                }
                val array = JSONArray(text)
                (0 until array.length()).map { i ->
                    val item = array.getJSONObject(i)
                    // A missing repeats value defaults to 1. Any value is clamped to 1..100.
                    AdhkarEntry(item.optString("id"), item.optString("title"), item.optString("arabic"), item.optString("meaning"), item.optString("latin"), item.optString("source"), item.optInt("repeats", 1).coerceIn(1, 100), item.optString("audioUrl"), item.optString("audioArabic"), item.optString("audioCredit"), item.optString("match"))
                }
            } catch (error: Exception) {
                Log.e("AdhkarLibrary", "Unable to read source-paired Adhkar library", error)
                emptyList()
            }
        }
        // With name "morning", an id of "morning_3" matches, but "morningstar" does not.
        return all.orEmpty().filter { it.id.startsWith("${name}_") && it.arabic.isNotBlank() }
    }
}

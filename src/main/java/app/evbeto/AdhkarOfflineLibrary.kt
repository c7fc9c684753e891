package app.evbeto

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import org.json.JSONObject

object AdhkarOfflineLibrary {
    private var catalog: Map<String, String>? = null

    @Synchronized
    private fun audioAssets(context: Context): Map<String, String> {
        // The cached map is returned even when it is empty, so the manifest is read at most once
        // per process.
        catalog?.let { return it }
        val loaded = mutableMapOf<String, String>()
        try {
            val manifestText = context.assets.open("adhkar_offline_manifest.json").use {
                BufferedReader(InputStreamReader(it, Charsets.UTF_8)).readText()
            }
            val files = JSONObject(manifestText).getJSONObject("files")
            val keys = files.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val asset = files.optJSONObject(key)?.optString("asset").orEmpty()
                if (!asset.startsWith("adhkar_offline/") || !asset.endsWith(".mp3")) continue
                try {
                    context.assets.open(asset).use { stream ->
                        if (stream.read() >= 0) loaded[key] = asset
                    }
                } catch (ignored: Exception) {
                    // Missing or unreadable assets are skipped.
                }
            }
        } catch (error: Exception) {
            Log.e("AdhkarOffline", "Offline audio manifest not ready", error)
        }
        // If the manifest fails partway through, the entries gathered before the failure are still
        // cached.
        catalog = loaded
        return loaded
    }

    fun asset(context: Context, originalUrl: String): String? = audioAssets(context)[originalUrl]

    fun uri(context: Context, originalUrl: String): Uri? =
        asset(context, originalUrl)?.let { Uri.parse("asset:///$it") }

    fun misharyUri(context: Context, kind: String): Uri? {
        // Any kind other than morning or evening returns null without a lookup.
        if (kind != "morning" && kind != "evening") return null
        return AdhkarSheikhAudio.url(kind)?.let { uri(context, it) }
    }

    fun count(context: Context, items: List<AdhkarEntry>): Int =
        items.count { it.audioUrl.isNotBlank() && uri(context, it.audioUrl) != null }

    fun hasCompleteMishary(context: Context): Boolean =
        misharyUri(context, "morning") != null && misharyUri(context, "evening") != null
}

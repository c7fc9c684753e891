/*
 * Loads a JSON table of UI strings from assets once, keyed by string id with per-language values;
 * lookups fall back to English and fill numbered placeholders, while validated checks
 * completeness.
 */
package app.evbeto

import android.content.Context
import org.json.JSONObject

class QaidaUiText(context: Context) {
    private val data = JSONObject(context.assets.open("qaida_ui_strings.json").bufferedReader().use { it.readText() })

    operator fun get(language: String, key: String, vararg args: Any): String {
        val item = data.optJSONObject(key) ?: return "[$key]"
        var value = item.optString(language).ifBlank { item.optString("en") }
        // Placeholders are numbered by argument position, so args ("5") turn "{0} left" into "5
        // left".
        args.forEachIndexed { index, arg -> value = value.replace("{$index}", arg.toString()) }
        return value
    }

    fun validated(): Boolean {
        val keys = data.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val item = data.optJSONObject(key) ?: return false
            if (listOf("en", "ur", "ar").any { item.optString(it).isBlank() }) return false
        }
        // Every key must carry non-blank en, ur and ar values, and the table must hold at least
        // 100 keys.
        return data.length() >= 100
    }
}

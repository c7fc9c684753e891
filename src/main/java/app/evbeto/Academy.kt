/*
 * The Academy backend client and the signed-in session. async sends one JSON request to the
 * Academy server (base URL from the string resource academy_base_url) on a worker thread and hands
 * the parsed answer, or the server's message, back on the UI thread. The session (token, role,
 * display name, must-change flag) lives in the "academy_session" preferences beside the
 * remember_* keys that the gate writes.
 */
package app.evbeto

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Academy {
    fun prefs(a: Context): SharedPreferences = a.getSharedPreferences("academy_session", Context.MODE_PRIVATE)

    /** The session token, or null when signed out. */
    fun token(a: Context): String? = prefs(a).getString("token", null)?.takeIf { it.isNotBlank() }

    /** Stores the session from an auth/login or auth/device-refresh answer. */
    fun save(a: Context, session: JSONObject) {
        prefs(a).edit()
            .putString("token", session.optString("token"))
            .putString("role", session.optString("role"))
            .putString("name", session.optString("display_name"))
            .putBoolean("change", session.optBoolean("must_change_password"))
            .apply()
    }

    /** Drops the session; remember, remember_id and remember_role stay for the next sign-in. */
    fun clear(a: Context) {
        prefs(a).edit().remove("token").remove("role").remove("name").remove("change").apply()
    }

    fun async(
        a: Activity,
        path: String,
        method: String,
        body: JSONObject?,
        token: String? = null,
        onError: (String) -> Unit = { Toast.makeText(a, it, Toast.LENGTH_LONG).show() },
        onSuccess: (JSONObject) -> Unit,
    ) {
        val url = a.getString(R.string.academy_base_url) + path
        Thread {
            val result: Result<JSONObject> = runCatching { request(url, method, body, token) }
            a.runOnUiThread {
                result.fold(onSuccess, { onError(it.message ?: it.javaClass.simpleName) })
            }
        }.start()
    }

    private fun request(url: String, method: String, body: JSONObject?, token: String?): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = method; connectTimeout = 8000; readTimeout = 20000
                setRequestProperty("Accept", "application/json")
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }
            if (body != null) connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                val message = runCatching { JSONObject(text).let { it.optString("error", it.optString("message")) } }.getOrNull()
                throw IllegalStateException(message?.takeIf { it.isNotBlank() } ?: "Academy server error $code")
            }
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally { connection.disconnect() }
    }
}

package app.evbeto

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset

/**
 * Accounts, batches and classes made straight on the Academy stand-in for the tests, and the app's session switched
 * between them (both roles share one app in a run, so each acts with its own session).
 */
object AcademyFixture {
    private var serial = System.currentTimeMillis() % 1_000_000

    fun api(path: String, method: String = "GET", body: JSONObject? = null, token: String? = null): JSONObject {
        val c = URL("http://127.0.0.1:18780/api/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
        val text = (if (c.responseCode < 300) c.inputStream else c.errorStream).bufferedReader().use { it.readText() }
        check(c.responseCode < 300) { "$method $path: $text" }
        return JSONObject(text)
    }

    class Account(val id: String, val name: String, val session: JSONObject) {
        val token: String get() = session.getString("token")
        /** Makes this account the app's signed-in session. */
        fun use() = Academy.save(RuntimeEnvironment.getApplication(), session)
    }

    fun login(username: String, password: String) = api("auth/login", "POST", JSONObject().put("username", username).put("password", password))

    fun teacher(): Account {
        Stubs.start("academy", "relay")
        val admin = login("admin", Stubs.ACADEMY_ADMIN_PASSWORD).getString("token")
        val name = "Teacher ${++serial}"
        val made = api("admin/teachers", "POST", JSONObject().put("username", "t$serial").put("display_name", name), admin)
        return Account(made.getString("id"), name, login("t$serial", made.getString("temporary_password")))
    }

    /** A student of [teacher], activated and signed in. */
    fun student(teacher: Account, name: String = "Student ${++serial}"): Account {
        val username = "s${++serial}"
        val made = api("teacher/students", "POST", JSONObject().put("username", username).put("display_name", name), teacher.token)
        api("auth/activate-student", "POST", JSONObject().put("username", username).put("invite_code", made.getString("activation_code"))
            .put("new_password", "student-password-1"))
        return Account(made.getString("id"), name, login(username, "student-password-1"))
    }

    /** A batch with daily lessons from tomorrow; returns its id. */
    fun batch(teacher: Account, title: String, vararg students: Account, material: String = "default"): String =
        api("teacher/batch-plans", "POST", JSONObject().put("title", title).put("start_date", LocalDate.now().plusDays(1).toString())
            .put("duration_months", 1).put("weekdays", JSONArray(listOf(0, 1, 2, 3, 4, 5, 6))).put("start_time", "17:00:00")
            .put("duration_minutes", 45).put("timezone", "UTC").put("material", material)
            .put("student_ids", JSONArray(students.map { it.id })), teacher.token).getString("batch_id")

    /** The batch's first lesson, moved to have started a minute ago: a live class; returns its id. */
    fun liveClass(teacher: Account, batchId: String): String {
        val id = api("teacher/batch-plans/$batchId", token = teacher.token).getJSONArray("classes").getJSONObject(0).getString("id")
        api("teacher/lesson-times/$id", "PUT", JSONObject().put("start_at", OffsetDateTime.now(ZoneOffset.UTC).minusMinutes(1).toString())
            .put("duration_minutes", 60), teacher.token)
        return id
    }

    /** The view and every view under it. */
    fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    inline fun <reified T : Activity> open(vararg extras: Pair<String, Any>): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), T::class.java)
        extras.forEach { (k, v) -> when (v) { is Int -> intent.putExtra(k, v); is Boolean -> intent.putExtra(k, v); else -> intent.putExtra(k, v.toString()) } }
        return Robolectric.buildActivity(T::class.java, intent).setup().also { opened += it }.get()
    }

    val opened = mutableListOf<ActivityController<out Activity>>()

    /** Ends the activities the test opened (a classroom leaves its call), so that nothing outlives the test. */
    fun closeAll() {
        opened.forEach { it.pause().stop().destroy() }
        opened.clear()
        Screens.idle(300)
    }
}

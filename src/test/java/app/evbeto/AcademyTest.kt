package app.evbeto

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.HttpURLConnection
import java.net.URL

/** The Academy screens against the backend stand-in (stubs/academy_server.py). */
@RunWith(RobolectricTestRunner::class)
class AcademyTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = Stubs.start("academy")
        private var serial = System.nanoTime() % 100_000
        fun unique(prefix: String) = "$prefix${serial++}"
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /** Setup straight against the server, as another device of the Academy would do it. */
    private fun api(path: String, body: JSONObject? = JSONObject(), token: String? = null, method: String = "POST"): JSONObject {
        val c = URL("http://127.0.0.1:18780/api/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
        val text = (if (c.responseCode < 300) c.inputStream else c.errorStream).bufferedReader().readText()
        return JSONObject(text).also { check(c.responseCode < 300) { "$path: $text" } }
    }

    private fun login(user: String, password: String) = api("auth/login", JSONObject().put("username", user).put("password", password))
    private fun admin() = login("admin", Stubs.ACADEMY_ADMIN_PASSWORD)

    /** An activated student of the admin; returns its sign-in answer. */
    private fun student(name: String): JSONObject {
        val username = unique(name.lowercase())
        val invite = api("teacher/students", JSONObject().put("display_name", name).put("username", username), admin().getString("token"))
        api("auth/activate-student", JSONObject().put("username", username).put("invite_code", invite.getString("activation_code")).put("new_password", "student-password-1"))
        return login(username, "student-password-1")
    }

    private fun <T : Activity> open(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get().also { Screens.idle(300) }

    private fun shows(a: Activity, text: String) = Screens.waitFor { Screens.find(a.window.decorView, text, partial = true) != null }
    private fun click(a: Activity, text: String) {
        val v = checkNotNull(Screens.find(a.window.decorView, text) ?: Screens.find(a.window.decorView, text, partial = true)) { "no '$text' in ${Screens.texts(a.window.decorView)}" }
        v.performClick(); Screens.idle(200)
    }
    private fun type(a: Activity, hint: String, value: String) {
        fun walk(v: View): EditText? = if (v is EditText && v.hint?.toString() == hint) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { walk(g.getChildAt(it)) } }
        checkNotNull(walk(a.window.decorView)) { "no field '$hint'" }.setText(value)
    }
    private fun dialog(): AlertDialog = checkNotNull(ShadowAlertDialog.getLatestAlertDialog())
    private fun dialogText(d: AlertDialog) = Screens.texts(d.window!!.decorView).joinToString("\n")
    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val started = checkNotNull(shadowOf(from).nextStartedActivity) { "nothing started" }
        assertEquals(type.name, started.component!!.className)
        return open(type, started)
    }

    @Test
    fun adminCreatesStudentAndSeesInvitation() {
        Academy.save(app, admin())
        val students = open(AcademyStudentsActivity::class.java)
        click(students, "+ Create Student")
        val username = unique("yusuf")
        type(students, "Full name", "Yusuf Ahmed"); type(students, "Username", username)
        click(students, "Create Student")
        assertTrue(Screens.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        val invitation = dialogText(dialog())
        assertTrue(invitation, invitation.contains(username) && Regex("\\b\\d{8}\\b").containsMatchIn(invitation))
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertTrue(shows(students, "Yusuf Ahmed"))
        assertTrue(shows(students, "Pending Activation"))
    }

    @Test
    fun teacherAndStudentExchangeMessages() {
        val pupil = student("Aisha")
        Academy.save(app, admin())
        val inbox = open(AcademyChatsActivity::class.java)
        click(inbox, "Message an Enrolled Student")
        assertTrue(Screens.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        val picker = shadowOf(dialog())
        picker.clickOnItem(picker.items.indexOfFirst { it.contains(pupil.getString("username")) })
        assertTrue(Screens.waitFor { shadowOf(inbox).peekNextStartedActivity() != null })
        val thread = next(inbox, AcademyChatThreadActivity::class.java)
        type(thread, "Message your teacher or class", "Assalamu alaikum, revise Al-Fatiha")
        click(thread, "Send Message")
        assertTrue(shows(thread, "Assalamu alaikum, revise Al-Fatiha"))

        Academy.save(app, pupil)
        val studentInbox = open(AcademyChatsActivity::class.java)
        assertTrue(shows(studentInbox, "(1)"))
        click(studentInbox, "(1)")
        val reply = next(studentInbox, AcademyChatThreadActivity::class.java)
        assertTrue(shows(reply, "Assalamu alaikum, revise Al-Fatiha"))
        type(reply, "Message your teacher or class", "Wa alaikum salam, done")
        click(reply, "Send Message")
        assertTrue(shows(reply, "Wa alaikum salam, done"))

        Academy.save(app, admin())
        val back = open(AcademyChatThreadActivity::class.java, Intent().putExtra("thread_id", thread.intent.getStringExtra("thread_id")))
        assertTrue(shows(back, "Aisha ·"))
        assertTrue(shows(back, "Wa alaikum salam, done"))
    }

    @Test
    fun bottomBarMovesBetweenSections() {
        Academy.save(app, admin())
        val students = open(AcademyStudentsActivity::class.java)
        click(students, "Messages")
        assertTrue(students.isFinishing)
        val inbox = next(students, AcademyChatsActivity::class.java)
        click(inbox, "Home")
        val home = checkNotNull(shadowOf(inbox).nextStartedActivity)
        assertEquals("app.evbeto.AcademyDashboardActivity", home.component!!.className)
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(inbox.isFinishing)
    }
}

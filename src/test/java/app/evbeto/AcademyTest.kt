package app.evbeto

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import org.json.JSONArray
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
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadow.api.Shadow
import java.security.Security
import java.net.HttpURLConnection
import java.time.LocalDate
import java.net.URL

/** The Academy screens against the backend stand-in (stubs/academy_server.py). */
@RunWith(RobolectricTestRunner::class)
class AcademyTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = Stubs.start("academy")
        /**
         * Seeded from the clock modulo 100000, then incremented on every call. With a serial of
         * 4213, unique("yusuf") gives "yusuf4213" and the next call gives a name ending 4214.
         */
        private var serial = System.nanoTime() % 100_000
        fun unique(prefix: String) = "$prefix${serial++}"
    }

    /**
     * A getter, so each use fetches the current Robolectric application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Setup straight against the server, as another device of the Academy would do it. */
    private fun api(path: String, body: JSONObject? = JSONObject(), token: String? = null, method: String = "POST"): JSONObject {
        // Parses the response body before checking the status, so a failure message carries the
        // server's own text. Bodies come from the input stream below 300 and from the error stream
        // otherwise.
        val c = URL("http://127.0.0.1:18780/api/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        // A null body sends nothing, which is how GET calls are made. The default empty object
        // makes a POST send {}.
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
        val text = (if (c.responseCode < 300) c.inputStream else c.errorStream).bufferedReader().readText()
        return JSONObject(text).also { check(c.responseCode < 300) { "$path: $text" } }
    }

    private fun login(user: String, password: String) = api("auth/login", JSONObject().put("username", user).put("password", password))
    /**
     * Each call signs in again and yields a fresh token.
     */
    private fun admin() = login("admin", Stubs.ACADEMY_ADMIN_PASSWORD)

    /** An activated student of the admin; returns its sign-in answer. */
    private fun student(name: String): JSONObject {
        val username = unique(name.lowercase())
        val invite = api("teacher/students", JSONObject().put("display_name", name).put("username", username), admin().getString("token"))
        api("auth/activate-student", JSONObject().put("username", username).put("invite_code", invite.getString("activation_code")).put("new_password", "student-password-1"))
        return login(username, "student-password-1")
    }

    /**
     * setClass retargets the given intent, so an intent captured from nextStartedActivity, or a
     * bare Intent carrying only extras, opens the wanted activity.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get().also { Screens.idle(300) }

    /**
     * Matches parts of texts and keeps polling through Screens.waitFor, so text that loads after a
     * server reply is still found.
     */
    private fun shows(a: Activity, text: String) = Screens.waitFor { Screens.find(a.window.decorView, text, partial = true) != null }
    private fun expect(a: Activity, text: String) = assertTrue("'$text' not in ${Screens.texts(a.window.decorView)}", shows(a, text))
    private fun click(a: Activity, text: String) {
        // An exact match is preferred, so a short label such as a day number does not hit a longer
        // text that merely contains it.
        var v = checkNotNull(Screens.find(a.window.decorView, text) ?: Screens.find(a.window.decorView, text, partial = true)) { "no '$text' in ${Screens.texts(a.window.decorView)}" }
        // Climbs to the nearest clickable ancestor, because a label is often a plain text inside a
        // clickable row or card. It stops at the top view if no clickable ancestor exists.
        while (!v.isClickable && v.parent is View) v = v.parent as View
        v.performClick(); Screens.idle(200)
    }
    private fun type(a: Activity, hint: String, value: String) {
        // Depth-first search for the first EditText whose hint equals the given text exactly.
        fun walk(v: View): EditText? = if (v is EditText && v.hint?.toString() == hint) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { walk(g.getChildAt(it)) } }
        checkNotNull(walk(a.window.decorView)) { "no field '$hint'" }.setText(value)
    }
    /** Clicks [button] inside the card that shows [anchor]. */
    private fun clickIn(a: Activity, anchor: String, button: String) {
        assertTrue(shows(a, anchor))
        // The card is the anchor text's direct parent, so the button must lie inside that same
        // parent.
        val card = Screens.find(a.window.decorView, anchor, partial = true)!!.parent as View
        checkNotNull(Screens.find(card, button)) { "no '$button' by '$anchor'" }.performClick(); Screens.idle(200)
    }
    /**
     * Collects every EditText in depth-first order, and callers index into that order.
     */
    private fun fields(v: View): List<EditText> = if (v is EditText) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { fields(g.getChildAt(it)) } } ?: emptyList()
    /**
     * Creates a teacher as admin, signs in once with the temporary password and changes it through
     * the API. This leaves an account that no longer must change its password.
     */
    private fun teacher(name: String): Pair<String, String> {
        val username = unique(name.lowercase().replace(" ", ""))
        val made = api("admin/teachers", JSONObject().put("display_name", name).put("username", username), admin().getString("token"))
        val first = login(username, made.getString("temporary_password")).getString("token")
        api("auth/change-password", JSONObject().put("old_password", made.getString("temporary_password")).put("new_password", "teacher-password-1"), first)
        return username to "teacher-password-1"
    }
    private fun dialog(): AlertDialog = checkNotNull(ShadowAlertDialog.getLatestAlertDialog())
    /**
     * Compares by substring on the latest dialog, so a short title such as "Reset" also matches
     * longer text.
     */
    private fun dialogShown(title: String) = Screens.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && dialogText(it).contains(title) } == true }
    private fun dialogText(d: AlertDialog) = Screens.texts(d.window!!.decorView).joinToString("\n")
    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        // Pops the next started intent, asserts its target class, then sets that activity up with
        // the same intent and its extras.
        val started = checkNotNull(shadowOf(from).nextStartedActivity) { "nothing started" }
        assertEquals(type.name, started.component!!.className)
        return open(type, started)
    }

    @Test
    fun adminCreatesStudentAndSeesInvitation() {
        // The admin session is stored before the activity opens, so the screen starts signed in.
        Academy.save(app, admin())
        val students = open(AcademyStudentsActivity::class.java)
        click(students, "+ Create Student")
        val username = unique("yusuf")
        type(students, "Full name", "Yusuf Ahmed"); type(students, "Username", username)
        click(students, "Create Student")
        assertTrue(Screens.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        val invitation = dialogText(dialog())
        // The invitation must hold the new username and an 8-digit code bounded by word breaks.
        assertTrue(invitation, invitation.contains(username) && Regex("\\b\\d{8}\\b").containsMatchIn(invitation))
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertTrue(shows(students, "Yusuf Ahmed"))
        assertTrue(shows(students, "Pending Activation"))
    }

    @Test
    fun teacherAndStudentExchangeMessages() {
        // The student exists through the API before any screen opens, so the admin's picker can
        // list it.
        val pupil = student("Aisha")
        Academy.save(app, admin())
        val inbox = open(AcademyChatsActivity::class.java)
        click(inbox, "Message an Enrolled Student")
        assertTrue(Screens.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        val picker = shadowOf(dialog())
        // The picker row is chosen by the student's username, not by position.
        picker.clickOnItem(picker.items.indexOfFirst { it.contains(pupil.getString("username")) })
        // Peeks without removing the intent, so next can still pop it.
        assertTrue(Screens.waitFor { shadowOf(inbox).peekNextStartedActivity() != null })
        val thread = next(inbox, AcademyChatThreadActivity::class.java)
        type(thread, "Message your teacher or class", "Assalamu alaikum, revise Al-Fatiha")
        click(thread, "Send Message")
        assertTrue(shows(thread, "Assalamu alaikum, revise Al-Fatiha"))

        Academy.save(app, pupil)
        val studentInbox = open(AcademyChatsActivity::class.java)
        // Switching the stored session to the student makes the same inbox screen show that
        // student's side of the thread.
        assertTrue(shows(studentInbox, "(1)"))
        click(studentInbox, "(1)")
        val reply = next(studentInbox, AcademyChatThreadActivity::class.java)
        assertTrue(shows(reply, "Assalamu alaikum, revise Al-Fatiha"))
        type(reply, "Message your teacher or class", "Wa alaikum salam, done")
        click(reply, "Send Message")
        assertTrue(shows(reply, "Wa alaikum salam, done"))

        Academy.save(app, admin())
        // The admin reopens the thread by passing the thread_id extra taken from the first thread
        // screen's intent.
        val back = open(AcademyChatThreadActivity::class.java, Intent().putExtra("thread_id", thread.intent.getStringExtra("thread_id")))
        // Replies are shown under the sender's display name followed by " ·".
        assertTrue(shows(back, "Aisha ·"))
        assertTrue(shows(back, "Wa alaikum salam, done"))
    }

    @Test
    fun bottomBarMovesBetweenSections() {
        Academy.save(app, admin())
        val students = open(AcademyStudentsActivity::class.java)
        click(students, "Messages")
        // Moving between sections finishes the current screen rather than stacking it.
        assertTrue(students.isFinishing)
        val inbox = next(students, AcademyChatsActivity::class.java)
        click(inbox, "Home")
        val home = checkNotNull(shadowOf(inbox).nextStartedActivity)
        assertEquals("app.evbeto.AcademyDashboardActivity", home.component!!.className)
        // Home is reached with FLAG_ACTIVITY_CLEAR_TOP set.
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(inbox.isFinishing)
        val dashboard = open(AcademyDashboardActivity::class.java, home)
        click(dashboard, "Create Student")
        expect(dashboard, "Create Student Account")
        @Suppress("DEPRECATION") dashboard.onBackPressed()
        expect(dashboard, "Academy Dashboard")
        // Back closes the in-screen create form and returns to the dashboard without finishing the
        // activity.
        assertTrue(!dashboard.isFinishing)
    }

    @Test
    fun signInChecksThePassword() {
        val gate = open(AcademyGateActivity::class.java)
        click(gate, "Teacher / Admin Login")
        type(gate, "Username, email or phone", "admin"); type(gate, "Password", "not-the-password")
        click(gate, "Sign In")
        assertTrue(dialogShown("Sign in failed"))
        // After a failed sign-in the dialog reports that the password field was cleared, so the
        // correct password is typed again below.
        assertTrue(dialogText(dialog()).contains("The password field has been cleared"))
        dialog().dismiss()
        type(gate, "Password", Stubs.ACADEMY_ADMIN_PASSWORD)
        click(gate, "Sign In")
        assertTrue(Screens.waitFor { gate.isFinishing })
        val home = next(gate, AcademyDashboardActivity::class.java)
        assertTrue(shows(home, "Academy Dashboard"))
        // A successful sign-in stores the role in Academy.prefs.
        assertEquals("admin", Academy.prefs(app).getString("role", ""))
    }

    @Test
    fun adminInvitesTeacherAndStudentWhoActivates() {
        Academy.save(app, admin())
        val home = open(AcademyDashboardActivity::class.java)
        click(home, "Create Teacher")
        val teacher = unique("omar")
        type(home, "Full name", "Ustadh Omar"); type(home, "Username", teacher)
        click(home, "Create Teacher")
        assertTrue(dialogShown("Teacher Account Ready"))
        // Takes the first non-space run on the line after "Temporary password", once any
        // "TextView: " prefixes are removed.
        val password = Regex("Temporary password\\n(\\S+)").find(dialogText(dialog()).replace("TextView: ", ""))!!.groupValues[1]
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); Screens.idle(200)
        // The generated temporary password is checked by signing in through the API, where the
        // answer's role must be teacher.
        assertEquals("teacher", login(teacher, password).getString("role"))

        click(home, "Create Student")
        val pupil = unique("maryam")
        type(home, "Full name", "Maryam"); type(home, "Username", pupil)
        click(home, "Create Student")
        assertTrue(dialogShown("Student Invitation Ready"))
        val code = Regex("\\b\\d{8}\\b").find(dialogText(dialog()))!!.value
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()

        // The stored session is cleared so the gate opens signed out, as for a new student.
        Academy.clear(app)
        val gate = open(AcademyGateActivity::class.java)
        click(gate, "Student Login"); click(gate, "Activate Student Invitation")
        type(gate, "Username, email or phone", pupil); type(gate, "Invitation code", code)
        type(gate, "New password (12+ characters)", "maryam-password-1")
        click(gate, "Activate Account")
        assertTrue(dialogShown("Student activated"))
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Screens.idle(200)
        type(gate, "Username, email or phone", pupil); type(gate, "Password", "maryam-password-1")
        click(gate, "Sign In")
        // Activation does not sign the student in; the following Sign In must lead to the student
        // dashboard.
        assertTrue(shows(next(gate, AcademyDashboardActivity::class.java), "Student Dashboard"))
    }

    @Test
    fun teacherPlansBatchAndSeesLessonsInCalendar() {
        val pupils = listOf(student("Hamza"), student("Zainab")).map { it.getString("username") }
        Academy.save(app, admin())
        val planner = open(AcademyBatchPlannerActivity::class.java)
        type(planner, "Batch name · e.g. Hifz Group A", "Evening Hifz")
        // Selects four weekdays by their button labels.
        listOf("Tue", "Thu", "Sat", "Sun").forEach { click(planner, it) }
        click(planner, "Choose Existing Students")
        assertTrue(Screens.texts(planner.window.decorView).toString() + ShadowAlertDialog.getLatestAlertDialog()?.let { dialogText(it) }, dialogShown("Choose students for this batch"))
        val picker = shadowOf(dialog())
        // Every fixture student is selected in the multi-choice picker by username.
        pupils.forEach { u -> picker.clickOnItem(picker.items.indexOfFirst { it.contains(u) }) }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(shows(planner, "2 students selected"))
        click(planner, "Create Batch & Schedule Classes")
        assertTrue(dialogShown("Batch created"))
        val count = Regex("(\\d+) future classes").find(dialogText(dialog()))!!.groupValues[1].toInt()
        // The number of future classes only has to fall within 28 to 31 inclusive, and the
        // assertion message shows the count.
        assertTrue("$count", count in 28..31)

        val calendar = open(AcademyClassesActivity::class.java)
        val day = LocalDate.now().plusDays(1) // the planner's first date
        // The planner's first class is tomorrow. If tomorrow lies in the next month, the calendar
        // is moved forward once before its day number is tapped.
        if (day.month != LocalDate.now().month) click(calendar, "›")
        click(calendar, day.dayOfMonth.toString())
        expect(calendar, "Evening Hifz · SCHEDULED")
    }

    @Test
    fun assignmentPracticedSubmittedAndGraded() {
        val pupil = student("Ibrahim")
        val adminToken = admin().getString("token")
        // The batch plan starts tomorrow and runs one month with weekday index 0. It is created
        // for the one student, whose numeric id is found by listing the admin's students with a
        // GET and matching the username.
        api("teacher/batch-plans", JSONObject().put("title", "Fatiha Group").put("start_date", LocalDate.now().plusDays(1).toString()).put("duration_months", 1)
            .put("weekdays", JSONArray(listOf(0))).put("start_time", "17:00:00").put("duration_minutes", 45).put("timezone", "UTC").put("material", "default")
            .put("student_ids", JSONArray(listOf(pupil.getString("username").let { u -> api("teacher/students", null, adminToken, "GET").getJSONArray("students").let { a -> (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("username") == u }.getInt("id") } }))), adminToken)
        val title = unique("Al-Fatiha ")
        Academy.save(app, admin())
        val tasks = open(AcademyAssignmentsActivity::class.java)
        click(tasks, "Assign Homework")
        assertTrue(shows(tasks, "Fatiha Group"))
        type(tasks, "Assignment title", title)
        click(tasks, "Assign to Student(s)")
        // Exactly one student is expected to receive the homework, matching the one-student batch.
        assertTrue(dialogShown("1 student(s) received the assignment."))

        Academy.save(app, pupil)
        val mine = open(AcademyAssignmentsActivity::class.java)
        clickIn(mine, title, "Save Practice Attempt")
        assertTrue(dialogShown("Save Practice Attempt"))
        // Only the third field of the practice dialog is filled; the assertion below expects the
        // untouched fields to record 10 minutes.
        fields(dialog().window!!.decorView)[2].setText("Ayahs 1-7, madd lengths")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(shows(mine, "Practice: 1 attempt(s) · 10 minutes"))
        click(mine, "Submit Work for Teacher Review")
        assertTrue(shows(mine, "Ready · Your teacher can now assess"))

        Academy.save(app, admin())
        val marks = open(AcademyAssignmentsActivity::class.java)
        assertTrue(shows(marks, "Last practice: Ayahs 1-7, madd lengths"))
        clickIn(marks, "Ibrahim · $title", "Mark Student's Recitation")
        assertTrue(dialogShown("Mark Recitation Test"))
        val sheet = dialog().window!!.decorView
        // zip fills the first five fields in order. The marks 36, 27, 18 and 9 add up to 90, which
        // the student later sees as "90/100 · PASSED".
        fields(sheet).zip(listOf("36", "27", "18", "9", "Clear makharij")).forEach { (f, v) -> f.setText(v) }
        Screens.find(sheet, "Save Marks & Feedback")!!.performClick()
        // The grading sheet must close itself after saving.
        assertTrue(Screens.waitFor { !dialog().isShowing })

        Academy.save(app, pupil)
        val result = open(AcademyAssignmentsActivity::class.java)
        expect(result, "Result: 90/100 · PASSED")
        expect(result, "Teacher feedback: Clear makharij")
    }

    @Test
    fun menuChangesPasswordAndSignsOut() {
        val (username, password) = teacher("Ustadha Hafsa")
        Academy.save(app, login(username, password))
        val home = open(AcademyDashboardActivity::class.java)
        expect(home, "Teacher Dashboard")
        click(home, "☰  Menu"); click(home, "Change Password")
        val form = next(home, AcademyDashboardActivity::class.java)
        type(form, "Current temporary password", "wrong-password-9"); type(form, "New password · minimum 12 characters", "hafsa-new-password")
        type(form, "Confirm new password", "hafsa-new-password")
        click(form, "Save New Password")
        // A wrong current password stays on the form with an inline error rather than a dialog.
        expect(form, "Current password is incorrect")
        type(form, "Current temporary password", password)
        click(form, "Save New Password")
        assertTrue(dialogShown("Password updated"))
        // A successful change also removes the stored token, so the teacher must sign in again.
        assertEquals(null, Academy.token(app))
        Academy.save(app, login(username, "hafsa-new-password"))
        val again = open(AcademyDashboardActivity::class.java)
        click(again, "☰  Menu"); click(again, "Sign Out")
        // Sign Out goes through a dashboard start before the gate, so two started activities are
        // followed here.
        val out = next(again, AcademyDashboardActivity::class.java)
        next(out, AcademyGateActivity::class.java)
        assertEquals(null, Academy.token(app))
    }

    @Test
    fun adminManagesTeachersAndStudents() {
        val (username, _) = teacher("Ustadh Bilal")
        val pupil = student("Sumayya").getString("username")
        Academy.save(app, admin())
        val home = open(AcademyDashboardActivity::class.java)
        click(home, "☰  Menu"); click(home, "Manage Teachers")
        val teachers = next(home, AcademyDashboardActivity::class.java)
        clickIn(teachers, "Username: $username", "Reset Teacher Password")
        assertTrue(dialogShown("Reset"))
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(dialogShown("New Teacher Password"))
        val temporary = Regex("Temporary password: (\\S+)").find(dialogText(dialog()))!!.groupValues[1]
        // After a reset the teacher must change the password at the next sign-in.
        assertTrue(login(username, temporary).getBoolean("must_change_password"))

        val students = open(AcademyStudentsActivity::class.java)
        clickIn(students, "Username: $pupil", "Edit Student Account")
        type(students, "Full name", "Sumayya Khan")
        click(students, "Save Changes")
        expect(students, "Sumayya Khan")
    }

    @Test
    fun adminResetsStudentPasswordBothWays() {
        val pupil = student("Ruqayya").getString("username")
        Academy.save(app, admin())
        val students = open(AcademyStudentsActivity::class.java)
        // Runs the same reset once per way the dialog offers.
        for (way in listOf("Generate Secure Temporary Password", "Choose a Temporary Password")) {
            clickIn(students, "Username: $pupil", "Set / Reset Student Password")
            assertTrue(dialogShown("Password Control · Ruqayya\n\nHana can create a new password"))
            QaidaActivityTest.pick(dialog(), way)
            // The generated way asks to confirm; the chosen way's form takes the password twice.
            fields(dialog().window!!.decorView).forEach { it.setText("ruqayya-chosen-1") }
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertTrue(dialogShown("New Student Password"))
            val temporary = Regex("Temporary password: (\\S+)").find(dialogText(dialog()))!!.groupValues[1]
            // A generated password can be anything, while a chosen one must equal what was typed;
            // both force a change at the next sign-in.
            assertTrue(login(pupil, temporary).getBoolean("must_change_password") && (way.startsWith("Generate") || temporary == "ruqayya-chosen-1"))
            // The neutral button closes the result so the next pass can open the card's reset
            // again.
            dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); Screens.idle(300)
        }
    }

    @Test
    fun biometricSignInEnrolsAndUnlocks() {
        // The provider is registered only for this test and removed by the name AndroidKeyStore in
        // finally, even if an assertion fails.
        Security.addProvider(DeviceKeyStore())
        try {
            // Robolectric's biometric manager is told authentication is available, or the menu
            // could not offer enrolment.
            Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
            Academy.save(app, student("Khadija"))
            val home = open(AcademyDashboardActivity::class.java)
            click(home, "☰  Menu"); click(home, "Biometric Sign-In")
            assertTrue(dialogShown("Enable Fingerprint / Face Login?"))
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertTrue(Screens.waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null })
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); Screens.idle(200)
            // Enrolment is complete only after the prompt has succeeded.
            assertTrue(AcademyBiometric.enrolled(app))

            val gate = open(AcademyGateActivity::class.java)
            expect(gate, "Welcome Back")
            // The gate raises the biometric prompt on its own for an enrolled device, without any
            // tap.
            assertTrue(Screens.waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null })
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            assertTrue(Screens.waitFor { gate.isFinishing })
            expect(next(gate, AcademyDashboardActivity::class.java), "Student Dashboard")
        } finally { Security.removeProvider("AndroidKeyStore") }
    }
}

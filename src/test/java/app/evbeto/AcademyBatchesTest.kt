/*
 * Each test gets a fresh teacher signed in as the app's session and one student, seeds batches
 * through the server API, and opens the batch screen or the planner under Robolectric. The test
 * then drives the screen by clicking views found by their label and pressing dialog buttons. It
 * checks the result twice: in the text on screen and in the JSON the server returns for the
 * teacher's token. Screens are opened only after signIn has run, so they load under the teacher's
 * session.
 */
package app.evbeto

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset

/** Batches of a teacher on the Academy stand-in: list, detail, extra class, roster, delete, and the planner's new batch. */
@RunWith(RobolectricTestRunner::class)
class AcademyBatchesTest {
    /**
     * Set in signIn before every test. Its token is used for every server call these tests make.
     */
    private lateinit var teacher: AcademyFixture.Account
    /**
     * A student made by the teacher. Tests pass it to AcademyFixture.batch, so each seeded batch
     * starts with this one student on its roster.
     */
    private lateinit var student: AcademyFixture.Account

    @Before
    fun signIn() {
        // use() must run before any activity opens so the screens load as this teacher. student()
        // does not switch the session, so the teacher stays signed in.
        teacher = AcademyFixture.teacher().also { it.use() }
        student = AcademyFixture.student(teacher, "Amina Yusuf")
    }

    /**
     * All visible texts joined into one string, so the checks below are substring matches and a
     * label also matches inside longer text.
     */
    private fun text(a: Activity) = Screens.texts(a.window.decorView).joinToString("\n")
    /**
     * On failure the message shows the whole screen text, so a mismatch can be read straight from
     * the test report.
     */
    private fun waitText(a: Activity, part: String) = assertTrue("'$part' not in:\n${text(a)}", Screens.waitFor(8_000) { part in text(a) })
    /**
     * Clicks the view with this label and then lets the main looper run for 300 ms, so the next
     * step sees the screen after the click.
     */
    private fun click(a: Activity, label: String) {
        (Screens.find(a.window.decorView, label) ?: error("no '$label' in:\n${text(a)}")).performClick()
        Screens.idle(300)
    }
    /**
     * Presses a button (DialogInterface.BUTTON_POSITIVE etc.) on the newest dialog. Throws if that
     * dialog is not an AlertDialog.
     */
    private fun dialogButton(which: Int) { (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick(); Screens.idle(300) }
    private fun batches() = AcademyFixture.api("teacher/batch-plans", token = teacher.token).getJSONArray("batches")
    /**
     * One batch plan as the server sees it; the tests read its "classes" and "students" arrays.
     */
    private fun detail(id: String) = AcademyFixture.api("teacher/batch-plans/$id", token = teacher.token)
    /**
     * Waits for "Students (" because the roster heading appears only once the batch detail has
     * loaded.
     */
    private fun open(id: String, title: String) =
        AcademyFixture.open<AcademyBatchesActivity>("batch_id" to id, "batch_title" to title).also { waitText(it, "Students (") }

    @Test
    fun batchListShowsTheBatches() {
        // Material "noorani" is expected to show on the list as "Noorani Qaidah", and each batch
        // as "1 students".
        AcademyFixture.batch(teacher, "Morning Qaida", student, material = "noorani")
        AcademyFixture.batch(teacher, "Evening Hifz", student)
        val list = AcademyFixture.open<AcademyBatchesActivity>()
        waitText(list, "Evening Hifz")
        assertTrue("Morning Qaida" in text(list) && "Noorani Qaidah" in text(list) && "1 students" in text(list))
    }

    @Test
    fun batchOpensWithItsRosterAndLessons() {
        AcademyFixture.batch(teacher, "Evening Hifz", student)
        val list = AcademyFixture.open<AcademyBatchesActivity>()
        // The list must finish loading before the button exists, hence the wait before the click.
        waitText(list, "Manage Batch & Classes")
        click(list, "Manage Batch & Classes")
        waitText(list, "Students (1)")
        assertTrue("Amina Yusuf · Active" in text(list) && "Evening Hifz · scheduled" in text(list))
    }

    @Test
    fun anExtraClassIsScheduled() {
        val id = AcademyFixture.batch(teacher, "Evening Hifz", student)
        // Class count taken before the UI acts, so the final check proves exactly one class was
        // added.
        val before = detail(id).getJSONArray("classes").length()
        val page = open(id, "Evening Hifz")
        click(page, "+ Schedule One Extra Class")
        click(page, "Choose Date & Time")
        // DatePicker months count from 0, so monthValue 3 (March) is passed as 2.
        val day = LocalDate.now().plusDays(3)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(day.year, day.monthValue - 1, day.dayOfMonth) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Screens.idle(200)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Screens.idle(200)
        click(page, "Schedule for This Batch")
        // DatePickerDialog and TimePickerDialog are themselves AlertDialogs, so both are excluded
        // and only a later dialog (the confirmation) ends the wait.
        assertTrue(Screens.waitFor(8_000) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true && ShadowDialog.getLatestDialog() !is DatePickerDialog && ShadowDialog.getLatestDialog() !is TimePickerDialog })
        assertEquals(before + 1, detail(id).getJSONArray("classes").length())
    }

    @Test
    fun aStudentIsAddedAndRemoved() {
        val id = AcademyFixture.batch(teacher, "Evening Hifz", student)
        val other = AcademyFixture.student(teacher, "Bilal Khan")
        val page = open(id, "Evening Hifz")
        click(page, "Add More Students")
        click(page, "Choose Students")
        // The chooser must hold two entries before item 1 is clicked; checking earlier could click
        // an empty list.
        assertTrue(Screens.waitFor(5_000) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView?.count == 2 })
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it.getChildAt(1), 1, 1) }
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        click(page, "Add to Batch")
        waitText(page, "Students (2)")
        assertTrue("Bilal Khan · Active" in text(page))
        // Clicks the first "Remove" found; the last check expects only other.id left, i.e. that
        // button is on Amina Yusuf's row.
        click(page, "Remove")
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        waitText(page, "Students (1)")
        assertEquals(listOf(other.id), detail(id).getJSONArray("students").let { s -> (0 until s.length()).map { s.getJSONObject(it).getString("id") } })
    }

    @Test
    fun aBatchIsDeleted() {
        val id = AcademyFixture.batch(teacher, "Evening Hifz", student)
        val page = open(id, "Evening Hifz")
        click(page, "Delete Batch")
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        // After deletion the screen is expected to fall back to the empty batch list.
        waitText(page, "No batches yet")
        assertEquals(0, batches().length())
    }

    @Test
    fun aPlanEditKeepsTheExtraClassAndRenamesTheClassChat() {
        val id = AcademyFixture.batch(teacher, "Evening Hifz", student)
        // An extra class two days ahead in UTC, added outside the plan, which saving the plan must
        // keep.
        AcademyFixture.api("teacher/batches/$id/classes", "POST", JSONObject().put("title", "Extra revision")
            .put("start_at", OffsetDateTime.now(ZoneOffset.UTC).plusDays(2).toString()), teacher.token)
        val planner = AcademyFixture.open<AcademyBatchPlannerActivity>("batch_id" to id)
        val name = AcademyFixture.views(planner.window.decorView).filterIsInstance<EditText>().first { it.hint == "Batch name · e.g. Hifz Group A" }
        // Waits until the planner has filled in the stored name, so the edit below is not
        // overwritten by the load.
        assertTrue(Screens.waitFor(8_000) { name.text.toString() == "Evening Hifz" })
        name.setText("Evening Hifz B")
        click(planner, "Save Changes & Reschedule Future Classes")
        assertTrue(Screens.waitFor(8_000) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.text == "View Batch" })
        val classes = detail(id).getJSONArray("classes")
        assertTrue((0 until classes.length()).any { classes.getJSONObject(it).getString("title") == "Extra revision" })
        val threads = AcademyFixture.api("chat/threads", token = teacher.token).getJSONArray("threads")
        // The teacher is new, so thread 0 is expected to be this batch's chat, now bearing the new
        // name.
        assertEquals("Evening Hifz B", threads.getJSONObject(0).getString("title"))
    }

    @Test
    fun afterSavingInThePlannerTheNewBatchOpens() {
        val planner = AcademyFixture.open<AcademyBatchPlannerActivity>()
        AcademyFixture.views(planner.window.decorView).filterIsInstance<EditText>().first { it.hint == "Batch name · e.g. Hifz Group A" }
            .setText("Weekend Tajweed")
        click(planner, "Create Batch & Schedule Classes")
        assertTrue(Screens.waitFor(8_000) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.text == "View Batch" })
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        // Robolectric only records the started intent; the test reads its extras and opens the
        // batch page itself.
        val next = shadowOf(planner).nextStartedActivity
        assertEquals(batches().getJSONObject(0).getString("id"), next.getStringExtra("batch_id"))
        val page = open(next.getStringExtra("batch_id")!!, next.getStringExtra("batch_title")!!)
        // No students were chosen in the planner, so the roster heading reads "Students (0)".
        assertTrue("Weekend Tajweed" in text(page) && "Students (0)" in text(page))
    }
}

/*
 * Each test sets up a new teacher, one student, a batch and a class that started a minute ago. It
 * then opens AcademyLiveClassroomActivity once per role and switches the shared app session with
 * use() right before each open. inCall has the teacher join with video before the student enters,
 * and most tests act on the teacher's screen and wait for the effect on the student's. Ink and
 * book pages are checked by reading pixels, which needs native graphics mode and the PDF shadows.
 * Every activity opened is destroyed after each test.
 */
package app.evbeto

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.json.JSONObject

/** A teacher and a student of one live class, as two activities of one run, through the relay and the Academy stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [Launch.PdfDocument::class, Launch.PdfPage::class])
class AcademyLiveClassroomTest {
    /**
     * Fields set by liveClass(); a test must call it, directly or through inCall, before using
     * them.
     */
    private lateinit var teacher: AcademyFixture.Account
    private lateinit var student: AcademyFixture.Account
    private lateinit var batch: String
    /**
     * Id of the batch's first lesson, moved by AcademyFixture.liveClass so that it is in progress.
     */
    private lateinit var classId: String

    /**
     * Destroys every activity the test opened, so a classroom from one test is not still open in
     * the next.
     */
    @After
    fun close() = AcademyFixture.closeAll()

    private fun text(a: Activity) = Screens.texts(a.window.decorView).joinToString("\n")
    private fun waitText(a: Activity, part: String) = assertTrue("'$part' not in:\n${text(a)}", Screens.waitFor(10_000) { part in text(a) })
    private fun click(a: Activity, label: String) {
        (Screens.find(a.window.decorView, label) ?: Screens.find(a.window.decorView, label, partial = true) ?: error("no '$label' in:\n${text(a)}")).performClick()
        Screens.idle(200)
    }

    private fun enter(who: AcademyFixture.Account): AcademyLiveClassroomActivity {
        // Must precede open: both roles share one app, so the screen is created under whichever
        // session was saved last.
        who.use()
        return AcademyFixture.open<AcademyLiveClassroomActivity>("class_id" to classId, "class_title" to "Evening Hifz").also { a ->
            waitText(a, "● LIVE")
            // Loaded once the call may be joined (the teacher) or is being joined (a student).
            assertTrue(Screens.waitFor(10_000) { Screens.find(a.window.decorView, "Join with Microphone")?.isEnabled != false })
        }
    }

    private fun liveClass() {
        teacher = AcademyFixture.teacher()
        student = AcademyFixture.student(teacher)
        // The teacher's id in the title keeps the batch title unique to this run.
        batch = AcademyFixture.batch(teacher, "Hifz Batch ${teacher.id}", student)
        classId = AcademyFixture.liveClass(teacher, batch)
        // Granting both permissions up front keeps joining the call free of permission prompts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    }

    /** The teacher joins with video, the student listens in at once; returns both screens. */
    private fun inCall(): Pair<AcademyLiveClassroomActivity, AcademyLiveClassroomActivity> {
        liveClass()
        val t = enter(teacher)
        click(t, "Join Video")
        // The teacher's own audio does not count, so 0 incoming voices shows the teacher is in the
        // call alone.
        waitText(t, "Mic on · 0 incoming voices")
        val s = enter(student)
        // The student counts the teacher as the one incoming voice.
        waitText(s, "1 incoming voice")
        return t to s
    }

    /** Taps item [position] in the list of the dialog shown last. */
    private fun pickListItem(position: Int) = ShadowDialog.getLatestDialog().let { it as AlertDialog }.listView.performItemClick(null, position, position.toLong())

    private fun chooseNoorani(t: Activity) {
        click(t, "Book ▾")
        // Item 2 of the book list is expected to be the Noorani Qaidah, as the student's page
        // title checks.
        pickListItem(2)
    }

    private fun pageShown(a: Activity) = Screens.inked(find(a.window.decorView) { it.contentDescription == "Teacher's selected original book page" })

    /** In a call, the teacher opens the Noorani Qaidah and the student sees its first page; returns both screens. */
    private fun onNooraniBook(): Pair<AcademyLiveClassroomActivity, AcademyLiveClassroomActivity> {
        val (t, s) = inCall()
        chooseNoorani(t)
        waitText(s, "Noorani Qaidah · Page 1")
        return t to s
    }

    @Test
    fun teacherAndStudentJoinAndSeeEachOther() {
        val (t, s) = inCall()
        // One camera: the teacher joined with video, the student did not.
        waitText(s, "Show Cameras (1)")
        click(s, "Unmute Mic")
        waitText(s, "Mic on · 1 incoming voice")
        // The student's unmuted mic shows up as one incoming voice on the teacher's screen.
        waitText(t, "Mic on · 1 incoming voice")
        click(s, "Show Cameras (1)")
        waitText(s, teacher.name)
    }

    @Test
    fun teachersRecitationChoiceReachesTheStudent() {
        val (t, s) = inCall()
        click(t, "Mishary Rashid Alafasy ▾")
        ShadowDialog.getLatestDialog().let { it as AlertDialog }.listView.let { it.performItemClick(it.getChildAt(1), 1, 1) }
        Screens.idle(200)
        click(t, "Surah 1 ▾")
        // List positions start at 0, so item 35 is Surah 36, as the expected text reads.
        pickListItem(35)
        waitText(s, "Teacher selected Ali Al-Hudhaify · Surah 36 · Ayah 1")
    }

    @Test
    fun inkStrokeAndPageTurnReachTheStudent() {
        val (t, s) = onNooraniBook()
        click(t, "Page ›")
        waitText(s, "Noorani Qaidah · Page 2")
        // Drawing waits until page 2 is shown on the student's screen.
        assertTrue(Screens.waitFor(5_000) { pageShown(s) })
        click(t, "Draw: OFF")
        // Draw mode on, then a stroke from (40, 60) to (240, 140), 8 px lower per move.
        drag(ink(t), 60f, 8f)
        // The student's page shows the teacher's ink.
        assertTrue(Screens.waitFor(5_000) { inkPixels(ink(s)) > 0 })
    }

    @Test
    fun teachersCircleReachesTheStudent() {
        val (t, s) = onNooraniBook()
        click(t, "Draw: OFF"); click(t, "Pen")
        // A level drag at y 100: only the circle around it has ink well above the line.
        drag(ink(t), 100f, 0f)
        // Rows 0–93 only, so ink from the line at y 100 itself is left out.
        assertTrue(Screens.waitFor(5_000) { inkPixels(ink(s), above = 94) > 0 })
    }

    @Test
    fun playRecitesTheAyahAndSurahPickedAfterAnEarlierPlay() {
        liveClass()
        val t = enter(teacher)
        click(t, "▶ Play")
        fun pick(button: String, item: Int, shows: String) {
            click(t, button)
            pickListItem(item)
            // Pressed directly rather than through click(), so the check below runs before the
            // idle wait lets the fetch start.
            Screens.find(t.window.decorView, "▶ Ayah")!!.performClick()
            // play() shows its choice at once, before the recording is fetched.
            assertTrue(text(t), "Mishary Rashid Alafasy · $shows" in text(t))
        }
        // Item 2 is Ayah 3; picking Surah 112 next is expected to reset the ayah to 1.
        pick("Ayah 1 ▾", 2, "Surah 1 · Ayah 3")
        pick("Surah 1 ▾", 111, "Surah 112 · Ayah 1")
    }

    @Test
    fun aTruncatedStoredBookIsCopiedAgain() {
        liveClass()
        // Writes only the PDF header into the stored book file before the classroom opens; the
        // page must still render.
        java.io.File(RuntimeEnvironment.getApplication().filesDir, "teaching_materials").apply { mkdirs() }.resolve("noorani_qaidah.pdf").writeText("%PDF-")
        val t = enter(teacher)
        chooseNoorani(t)
        assertTrue(Screens.waitFor(5_000) { pageShown(t) })
    }

    @Test
    fun classChatWorksInsideTheClassroom() {
        liveClass()
        val t = enter(teacher)
        click(t, "Open Class Chat")
        val chat = ShadowDialog.getLatestDialog()
        (find(chat.window!!.decorView) { it is EditText } as EditText).setText("Revise Surah Yasin tonight")
        // The View overload of click, since the chat lives in a dialog window, not the activity.
        click(chat.window!!.decorView, "Send")
        assertTrue(Screens.waitFor(5_000) { Screens.find(chat.window!!.decorView, "Revise Surah Yasin tonight") != null })
        val s = enter(student)
        click(s, "Open Class Chat")
        val studentChat = ShadowDialog.getLatestDialog()
        assertTrue(Screens.waitFor(5_000) { Screens.find(studentChat.window!!.decorView, "Revise Surah Yasin tonight") != null })
        // The message the student sees is shown with the teacher's display name.
        assertTrue(Screens.find(studentChat.window!!.decorView, teacher.name) != null)
    }

    @Test
    fun teacherMarksARecitationFromTheLiveClass() {
        liveClass()
        AcademyFixture.api("teacher/academy-assignments", "POST", JSONObject().put("title", "Yasin test").put("batch_id", batch)
            .put("material", "default").put("surah", 36).put("from_ayah", 1).put("to_ayah", 12).put("passing_mark", 60)
            .put("assignment_type", "hifz_test"), teacher.token)
        val t = enter(teacher)
        click(t, "Mark a Student's Recitation")
        // One assignment was posted for this batch, so the picker must list exactly one entry.
        assertTrue(Screens.waitFor(5_000) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView?.count == 1 })
        pickListItem(0)
        Screens.idle(200)
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        val fields = AcademyFixture.views(sheet).filterIsInstance<EditText>()
        // The first four fields take scores and the fifth the feedback; 35 + 25 + 18 + 9 = 87, the
        // points checked below.
        listOf("35", "25", "18", "9", "Fluent, mind the madd").forEachIndexed { i, v -> fields[i].setText(v) }
        click(sheet, "Save Marks & Feedback")
        val marked = { AcademyFixture.api("teacher/academy-assignments", token = teacher.token).getJSONArray("assignments").getJSONObject(0) }
        assertTrue(Screens.waitFor(5_000) { marked().optString("status") == "reviewed" })
        assertEquals(87, marked().getInt("points"))
        assertEquals("Fluent, mind the madd", marked().getString("teacher_feedback"))
    }

    @Test
    fun muteAndLeave() {
        val (t, s) = inCall()
        click(t, "Mute Mic")
        waitText(t, "Mic off")
        waitText(s, "0 incoming voices")
        click(t, "Leave Call")
        waitText(t, "Call ended. Microphone and camera are off.")
        // A partial match, so the button counts as gone whatever camera number it showed.
        assertTrue(Screens.waitFor(5_000) { Screens.find(s.window.decorView, "Show Cameras", partial = true) == null })
        waitText(t, "Join with Microphone")
    }

    /**
     * Exact labels only, for dialog roots.
     */
    private fun click(root: View, label: String) {
        (Screens.find(root, label) ?: error("no '$label'")).performClick()
        Screens.idle(200)
    }

    /**
     * First match in depth-first order with the root first; throws NoSuchElementException when
     * nothing matches.
     */
    private fun find(v: View, test: (View) -> Boolean) = AcademyFixture.views(v).first(test)
    /**
     * Matched by simple class name.
     */
    private fun ink(a: Activity) = find(a.window.decorView) { it.javaClass.simpleName == "ClassroomInkOverlay" }

    /**
     * DOWN at (40, y), ten MOVEs 16 ms apart each 20 px right and dy down, then UP at (240, y +
     * 10·dy) at 200 ms.
     */
    private fun drag(v: View, y: Float, dy: Float) {
        val time = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 40f, y, 0))
        for (i in 1..10) v.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 16, MotionEvent.ACTION_MOVE, 40f + i * 20, y + i * dy, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, 240f, y + 10 * dy, 0))
    }

    /** Pixels of the overlay drawn in its ink colour, in the rows above [above]. */
    private fun inkPixels(v: View, above: Int = Int.MAX_VALUE): Int {
        // Indices are read row by row, so index / width gives the row.
        val px = Screens.pixels(v)
        // Exact colour equality, so blended edge pixels are not counted. Width is raised to 1 so a
        // zero-width view cannot divide by zero.
        return px.indices.count { px[it] == android.graphics.Color.rgb(25, 126, 194) && it / v.width.coerceAtLeast(1) < above }
    }
}

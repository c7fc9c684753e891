/*
 * Drives QaidaActivity under Robolectric through what the user sees: the dashboard and its
 * language switch, a lesson's cards with their pictures, playback and learner recording, and the
 * quiz that must be passed before a lesson can be marked complete. The helpers find views by their
 * shown text through Screens, click them, and then run the main looper for a fixed time so posted
 * work and worker threads can settle. Every later step relies on the screen the previous click
 * left. Dialogs are read from Robolectric's latest AlertDialog, so each check looks at whichever
 * dialog opened last.
 */
package app.evbeto

import android.Manifest
import android.app.AlertDialog
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class QaidaActivityTest {
    /**
     * setup() creates, starts and resumes the activity, and the 300 ms idle lets the first layouts
     * and posted tasks run before any lookup.
     */
    private fun open() = Robolectric.buildActivity(QaidaActivity::class.java).setup().get().also { Screens.idle(300) }
    /**
     * Tries an exact text match first and falls back to a partial one, so labels with extra text
     * still match; the !! fails the test when neither is shown.
     */
    private fun View.click(text: String) { (Screens.find(this, text) ?: Screens.find(this, text, partial = true))!!.performClick(); Screens.idle(400) }
    private fun QaidaActivity.click(text: String) = window.decorView.click(text)
    private fun QaidaActivity.shows(text: String) = Screens.find(window.decorView, text) != null
    /**
     * Recursively collects every ImageView whose drawable is a BitmapDrawable with a bitmap; views
     * that are not groups, and images with other drawables, add nothing.
     */
    private fun pictures(v: View): List<ImageView> =
        if (v is ImageView) listOfNotNull(v.takeIf { (it.drawable as? BitmapDrawable)?.bitmap != null })
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { pictures(g.getChildAt(it)) } } ?: emptyList()
    /**
     * Throws when no dialog has been shown yet, because the null result cannot be cast.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    companion object {
        /** Taps the choice [text] in [d]'s list as the user sees it; fails when the list is not shown. */
        fun pick(d: AlertDialog, text: String) {
            // Screens.find only sees shown views, so a choice that is not displayed fails here,
            // with the list's visible texts in the message.
            val item = checkNotNull(Screens.find(d.window!!.decorView, text)) { "no shown choice '$text' in ${Screens.texts(d.window!!.decorView)}" }
            // Clicking with the item's adapter position runs the dialog's item listener as a real
            // tap would; the 500 ms idle lets the next question or result appear.
            d.listView.run { performItemClick(item, getPositionForView(item), 0) }; Screens.idle(500)
        }
    }

    @Test fun dashboardListsTheLessonsAndTheLanguageSwitchChangesTheTexts() {
        val a = open()
        assertTrue((1..17).all { a.shows("LESSON $it") } && a.shows("Learner: Learner 1") && a.shows("Completed 0 of 17 lessons · 0%"))
        a.click("اردو")
        assertTrue(a.shows("نورانی قاعدہ") && a.shows("سبق 17") && a.shows("طالب علم: طالب علم 1"))
        a.click("العربية")
        assertTrue(a.shows("القاعدة النورانية") && a.shows("الحروف المفردة"))
        // The chosen language is saved under "language" in the qaida_course_progress_v1
        // preferences, here as "ar".
        assertEquals("ar", a.getSharedPreferences("qaida_course_progress_v1", 0).getString("language", ""))
    }

    @Test fun lessonCardsShowTheirPicturesPlayTheirAudioAndTheLearnerRecordsAndListens() {
        val a = open()
        (Screens.find(a.window.decorView, "Single letters")!!.parent.parent as View).performClick(); Screens.idle(400)
        assertTrue(a.shows("Lesson 1") && a.shows("6 of 6 cards have a recording"))
        // The lesson's picture and the six letter cards' makhraj pictures.
        assertEquals(7, pictures(a.window.decorView).count { it.height > 0 })

        // The card is found by its content description; single() fails unless exactly one view
        // carries it.
        val card = ArrayList<View>().also { a.window.decorView.findViewsWithText(it, "Card ب", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single()
        card.performClick(); Screens.idle(300)
        val cardDialog = dialog()
        assertTrue(pictures(cardDialog.window!!.decorView).isNotEmpty() && Screens.find(cardDialog.window!!.decorView, "The lips") != null)
        assertTrue(a.shows("Playing the teacher's recording"))
        cardDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); Screens.idle(300)

        a.click("▶ Play all")
        assertTrue(Screens.waitFor(20_000) { a.shows("All recordings played") })

        a.click("● Record")
        // The first press only asks for RECORD_AUDIO, and the test checks its request code; after
        // the grant, the second press starts recording.
        assertEquals(8625, shadowOf(a).lastRequestedPermission.requestCode)
        shadowOf(a).grantPermissions(Manifest.permission.RECORD_AUDIO)
        a.click("● Record")
        assertTrue(a.shows("Recording… read the card aloud"))
        // What the device's recorder writes to its output file.
        val take = File(a.cacheDir, "qaida_learner_1_practice.m4a").apply { writeBytes(RecitePiecesTest.m4a(4000)) }
        // Gives the shadow MediaPlayer a 1500 ms duration for this path so playing the saved take
        // can prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(take.absolutePath), ShadowMediaPlayer.MediaInfo(1500, 0))
        a.click("■ Stop recording")
        assertTrue(a.shows("Your recording is saved"))
        a.click("▶ My recording")
        assertTrue(a.shows("Playing your recording"))
    }

    @Test fun quizShowsAWrongAnswerAndCompletingTheLessonUpdatesTheDashboard() {
        val a = open()
        a.click("▶ Continue lesson 1")
        a.click("Mark lesson complete")
        // Completion is refused until the card and quiz requirements are met.
        assertEquals("Open 5 cards and score at least 4/5 in the quiz first", ShadowToast.getTextOfLatestToast())
        a.click("▶ Play all")
        assertTrue(Screens.waitFor(20_000) { a.shows("All recordings played") })

        // The expected questions come from QaidaCourse for the first lesson, so the quiz must ask
        // them in this order.
        val questions = QaidaCourse(a).let { it.questionSet(it.lessons[0]) }
        a.click("Start quiz")
        questions.forEachIndexed { i, q ->
            assertTrue(Screens.waitFor(5_000) { Screens.find(dialog().window!!.decorView, "Question ${i + 1} of 5\n${q.questionEnglish}") != null })
            // The first answer is wrong, the others right.
            pick(dialog(), q.options[if (i == 0) (q.correct + 1) % q.options.size else q.correct])
            if (i == 0) assertEquals("✗ Wrong. The answer is ${q.options[q.correct]}", ShadowToast.getTextOfLatestToast())
        }
        assertEquals("You answered 4 of 5 correctly.", shadowOf(dialog()).message)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Screens.idle(400)
        a.click("Mark lesson complete")
        assertEquals("Lesson marked complete", ShadowToast.getTextOfLatestToast())
        assertTrue(a.shows("✓ Completed"))
        a.click("‹")
        // One lesson of 17 shows as 5%, so the percentage is rounded down from about 5.9.
        assertTrue(a.shows("Completed 1 of 17 lessons · 5%") && a.shows("6 cards · 100% progress"))
    }
}

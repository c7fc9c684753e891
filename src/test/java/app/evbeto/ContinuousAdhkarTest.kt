package app.evbeto

import android.content.Intent
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ContinuousAdhkarTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = AdhkarSession.stop(app)

    /**
     * Opens the page paused right after onCreate started the session: under Robolectric the player's
     * clock is not a device's, so the test steps through the queue rather than waiting on it.
     */
    private fun intent(vararg extras: Pair<String, String>) =
        Intent(app, ContinuousAdhkarActivity::class.java).apply { extras.forEach { putExtra(it.first, it.second) } }

    private fun open(vararg extras: Pair<String, String>) = openController(*extras).get()

    private fun openController(vararg extras: Pair<String, String>): ActivityController<ContinuousAdhkarActivity> {
        val controller = Robolectric.buildActivity(ContinuousAdhkarActivity::class.java, intent(*extras)).create()
        if (AdhkarSession.active) AdhkarSession.toggle(app)
        return controller.start().resume().visible()
    }

    private fun status(activity: ContinuousAdhkarActivity) =
        Screens.texts(activity.window.decorView).first { it.contains("Playing") || it.contains("Paused") || it.contains("Stopped") }

    private fun click(activity: ContinuousAdhkarActivity, text: String) {
        Screens.find(activity.window.decorView, text)!!.performClick()
        Screens.idle(100)
    }

    @Test
    fun morningPlaysTheSheikhTrackToItsEndAndMarksEntriesRead() {
        val activity = open("mode" to "morning")
        assertTrue(AdhkarSession.active)
        assertEquals("morning", AdhkarSession.mode)
        assertTrue(AdhkarSession.fullTrack)
        assertFalse(AdhkarSession.playRequested)
        assertTrue(status(activity).startsWith("TextView: Ⅱ Paused"))

        click(activity, "Mark read ✓")
        val prefs = app.getSharedPreferences("adhkar_feature", 0)
        assertEquals(1, prefs.getInt("done_morning_1", 0))
        assertTrue(Screens.find(activity.window.decorView, "✓ Read") != null)

        // The 5 s placeholder track plays to its end and the session closes itself.
        click(activity, "▶ Resume")
        assertTrue(Screens.waitFor(15_000) { !AdhkarSession.active })
        // The page polls the session every 400 ms.
        assertTrue(Screens.waitFor(2_000) { status(activity).contains("Stopped") })
    }

    @Test
    fun afterSalahFollowsTheEntryBeingRecitedAndJumpsToATappedEntry() {
        val controller = openController("mode" to "salah")
        val activity = controller.get()
        assertEquals(listOf("salah_1", "salah_2", "hisn_66", "hisn_69"), AdhkarSession.reading.map { it.id })
        assertEquals("salah_1", AdhkarSession.currentEntryId)
        assertTrue(status(activity).contains("Reciting 1 of 4"))
        // salah_1 is queued 3 times; the third Next reaches salah_2.
        repeat(2) { click(activity, "Next ⏭") }
        assertEquals("salah_1", AdhkarSession.currentEntryId)
        click(activity, "Next ⏭")
        assertTrue(Screens.waitFor(2_000) { status(activity).contains("Reciting 2 of 4") })
        assertEquals("salah_2", AdhkarSession.currentEntryId)
        // Reopened from the playback notification (same mode): the session goes on where it is.
        controller.newIntent(intent("mode" to "salah"))
        assertEquals("salah_2", AdhkarSession.currentEntryId)
        assertTrue(status(activity).contains("Reciting 2 of 4"))

        (Screens.find(activity.window.decorView, "4. Glorifying Allah after the prayer")!!.parent as View).performClick()
        assertTrue(Screens.waitFor(2_000) { AdhkarSession.currentEntryId == "hisn_69" })
        assertTrue(AdhkarSession.playRequested)
        assertTrue(Screens.waitFor(2_000) { status(activity).contains("Reciting 4 of 4") })
    }

    @Test
    fun aFocusedHisnEntryStartsThereAndEmptyFavoritesPlayNothing() {
        val hisn = open("mode" to "hisn", "focus_id" to "hisn_53")
        assertEquals("hisn_53", AdhkarSession.currentEntryId)
        // The queue began at the focus: Restart goes back to the collection's first entry (checked
        // before the short clip can end and the queue move on).
        Screens.find(hisn.window.decorView, "↺ Restart")!!.performClick()
        assertEquals("hisn_1", AdhkarSession.currentEntryId)
        AdhkarSession.stop(app)

        val favorites = open("mode" to "favorites")
        assertFalse(AdhkarSession.active)
        assertTrue(Screens.texts(favorites.window.decorView).any { it.contains("Tap ♡ Save") })
    }
}

/*
 * Tests the hub AdhkarActivity under Robolectric by reading and tapping its rendered text, the way
 * a user would. Each test builds the hub, taps labels and then checks one of three things: the
 * Intent it starts for ContinuousAdhkarActivity (mode, focus_id, category), the counters in the
 * "adhkar_feature" preferences, or the fields of AdhkarSession. AdhkarSession is read as shared
 * state, so the @After hook stops it after every test.
 */
package app.evbeto

import android.app.Activity
import android.content.Intent
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdhkarActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same preferences file the app writes to. Mode 0 is MODE_PRIVATE.
     */
    private val prefs = app.getSharedPreferences("adhkar_feature", 0)

    /**
     * Stops the session after each test so that playback from one test cannot affect the next.
     */
    @After
    fun stop() = AdhkarSession.stop(app)

    /**
     * setup() runs create, start, resume and visible. The 300 ms of main-looper time then lets
     * posted work render before any text is read.
     */
    private fun hub(intent: Intent = Intent(app, AdhkarActivity::class.java)) =
        Robolectric.buildActivity(AdhkarActivity::class.java, intent).setup().get().also { Screens.idle(300) }

    /**
     * Joins every visible text with newlines, so contains() can search the whole screen at once.
     */
    private fun shown(a: Activity) = Screens.texts(a.window.decorView).joinToString("\n")

    /** Clicks the nearest clickable view holding [text] (cards take the click, not their labels). */
    private fun tap(a: Activity, text: String, wait: Long = 300) {
        // Tries an exact match before a partial one. If neither matches, the failure message lists
        // the whole screen.
        var v: View = Screens.find(a.window.decorView, text) ?: Screens.find(a.window.decorView, text, partial = true) ?: error("no '$text' in\n${shown(a)}")
        // Climbs up through the parents. The caller must name a text that has a clickable
        // ancestor.
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        // With wait = 0 the looper is not run, so the caller can read state before queued player
        // callbacks change it.
        if (wait > 0) Screens.idle(wait)
    }

    /**
     * Takes the most recent started Intent off the shadow's queue and checks that it targets the
     * reading page.
     */
    private fun opened(a: Activity): Intent = shadowOf(a).nextStartedActivity.also {
        assertEquals(ContinuousAdhkarActivity::class.java.name, it.component!!.className)
    }

    @Test
    fun hubListsTheCollectionsAndMorningOpensTheContinuousReading() {
        val a = hub()
        // Each label is also the assertion message, so a failure names the missing collection.
        listOf("Morning Adhkar", "Evening Adhkar", "Hisn al-Muslim", "Masnoon Duas", "Worship & Prayer", "After Salah Adhkar", "Dhikr & Tasbih", "◷ My Progress")
            .forEach { assertTrue(it, shown(a).contains(it)) }
        tap(a, "Morning Adhkar")
        val intent = opened(a)
        assertEquals("morning", intent.getStringExtra("mode"))
        // Morning opens the whole collection, so no entry is focused.
        assertNull(intent.getStringExtra("focus_id"))
    }

    @Test
    fun hisnLibraryOpensTheTappedEntryInTheContinuousReading() {
        val a = hub()
        tap(a, "Hisn al-Muslim")
        // The Hisn library page shows a paging line with the recording count.
        assertTrue(shown(a).contains("Page 1 of 1 • 7 recordings"))
        tap(a, "Upon leaving home")
        val intent = opened(a)
        assertEquals("hisn", intent.getStringExtra("mode"))
        assertEquals("hisn_20", intent.getStringExtra("focus_id"))
    }

    @Test
    fun masnoonDuasGroupLibraryAndHisnDuasByCategory() {
        val a = hub()
        tap(a, "Masnoon Duas")
        tap(a, "Sleeping & Waking")
        val page = shown(a)
        assertTrue(page.contains("Before sleeping") && page.contains("Upon waking up"))
        // The category page lists only the duas of that category.
        assertTrue(!page.contains("Before eating"))
        tap(a, "▶ Play complete Sleeping & Waking collection offline")
        val intent = opened(a)
        assertEquals("duas", intent.getStringExtra("mode"))
        assertEquals("Sleeping & Waking", intent.getStringExtra("category"))
        // Keywords match at a word's start: "death" holds "eat" but is no Food & Drink title.
        assertEquals("Other Duas", AdhkarDuaCollections.categoryOf(AdhkarEntry("duas_9", "Upon hearing of a death", "", "", "", "")))
    }

    @Test
    fun tasbihCountsTheChosenDhikrAndPlaysItsRecording() {
        val a = hub()
        tap(a, "Dhikr & Tasbih")
        tap(a, "SubhanAllah")
        repeat(3) { tap(a, "TAP TO COUNT") }
        // Each tap adds one to the count stored under "count_" followed by the dhikr's name.
        assertEquals(3, prefs.getInt("count_SubhanAllah", 0))
        // After three taps the screen shows the count over a target of 100.
        assertTrue(shown(a).contains("3 / 100"))
        // Checked before the player's callbacks run: the placeholder clips are short.
        tap(a, "▶ Play this recorded Dhikr", wait = 0)
        assertEquals("dhikr", AdhkarSession.mode)
        assertEquals("dhikr_SubhanAllah", AdhkarSession.currentEntryId)
        // The reading page keeps the recording that already plays the focused dhikr.
        tap(a, "▶ Follow recorded Dhikr on a reading page", wait = 0)
        assertEquals("dhikr_SubhanAllah", opened(a).getStringExtra("focus_id"))
        assertEquals("dhikr", AdhkarSession.mode)

        // Astaghfirullah has no dhikr recording of its own: the Hisn one is played.
        tap(a, "Change Dhikr")
        tap(a, "Astaghfirullah")
        tap(a, "▶ Hear original Hisn recitation (full dua)", wait = 0)
        assertEquals("hisn_66", AdhkarSession.currentEntryId)
        tap(a, "Change Dhikr")
        tap(a, "La ilaha illallah")
        // Neither its own recording nor a Hisn one exists, so the screen shows this message.
        assertTrue(shown(a).contains("No recorded matching Arabic available for this dhikr."))
    }

    @Test
    fun myProgressShowsCountersAndTheEntriesMarkedReadOnTheReadingPage() {
        // The counter is written directly, before the hub is built, so My Progress reads 7 without
        // any tapping.
        prefs.edit().putInt("count_Alhamdulillah", 7).apply()
        // Opens the reading page directly in morning mode, without going through the hub.
        val reading = Robolectric.buildActivity(
            ContinuousAdhkarActivity::class.java, Intent(app, ContinuousAdhkarActivity::class.java).putExtra("mode", "morning"),
        ).setup().get()
        // Each tap hits the first entry that still shows "Mark read ✓". A marked entry shows "✓
        // Read" instead, so three taps mark three entries.
        tap(reading, "Mark read ✓")
        // morning_3 is recited 3 times: one tap marks all of them read.
        tap(reading, "Mark read ✓")
        tap(reading, "Mark read ✓")
        val a = hub()
        tap(a, "◷ My Progress")
        val page = shown(a)
        // The progress row pads the label with spaces before the count.
        assertTrue(page.contains("Alhamdulillah     7"))
        // Counts marked entries, not recitations: the triple-recited entry counts once.
        assertTrue(page.contains("Completed adhkar entries: 3"))
    }
}

/*
 * Exercises MainActivity under Robolectric, opening it either plainly or with a "start_tab" extra
 * that names the first tab. The helpers find views by their text and tap the nearest clickable
 * ancestor. The five-button bottom bar is read as the parent of the Home button's clickable view.
 * Tests then check the texts on screen, which bar button is selected, values in the "progress"
 * preferences and the intents the activity starts, which are taken from the shadow one at a time.
 */
package app.evbeto

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.chrono.HijrahDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoField
import java.util.Locale

/** The main screen: home, its tabs and the screens its cards open. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every read fetches the preferences after the activity has written them.
     */
    private val progress get() = app.getSharedPreferences("progress", Context.MODE_PRIVATE)

    private fun start(tab: String? = null): Activity = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).apply { if (tab != null) putExtra("start_tab", tab) }).setup().get().also { Screens.idle(30) }

    private fun shows(a: Activity, text: String) = Screens.texts(a.window.decorView).any { text in it }
    /**
     * An exact match wins over a partial one. On failure the error lists every text on screen.
     */
    private fun view(a: Activity, text: String) = Screens.find(a.window.decorView, text) ?: Screens.find(a.window.decorView, text, true)
        ?: error("no '$text' in ${Screens.texts(a.window.decorView)}")
    /** Taps the text as a finger would: the nearest clickable view holding it gets the click. */
    private fun tap(a: Activity, text: String) {
        // Walks from the found view up through its parents; first throws if no ancestor is
        // clickable.
        generateSequence(view(a, text)) { it.parent as? View }.first { it.isClickable }.performClick(); Screens.idle(30)
    }
    private fun nav(a: Activity): LinearLayout {
        // The bar is whichever layout holds Home's clickable view, so its children are the nav
        // buttons in order.
        val home = generateSequence(Screens.find(a.window.decorView, "Home")) { it.parent as? View }.first { it.isClickable }
        return home.parent as LinearLayout
    }
    /**
     * nextStartedActivity removes the intent it returns, so successive calls see successive
     * launches. It returns null when nothing was started, and the following !! then fails.
     */
    private fun opened(a: Activity) = shadowOf(a).nextStartedActivity

    @Test
    fun startsOnHomeWithHeaderStripCardsAndBar() {
        // Uses the launcher intent, which carries no start_tab, to check the default start on
        // home.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val a = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        listOf("Hifz Al Quran", "☪ Next prayer • Choose location", "Continue Al-Faatiha  •  Ayah 1", "Quran Reader", "Teacher Mode",
            "Adhkar & Duas", "Prayer Times", "Qibla Direction", "Tasbih & Dhikr", "Islamic Calendar", "Qaida", "Qirāʾāt", "المزيد")
            .forEach { assertTrue(it, shows(a, it)) }
        assertEquals(5, nav(a).childCount)
        assertTrue(nav(a).getChildAt(0).isSelected)
    }

    @Test
    fun selectingATabMarksThatNavButtonAndOnlyIt() {
        val a = start()
        val bar = nav(a)
        bar.getChildAt(3).performClick()
        assertTrue(shows(a, "Hifz · Memorization"))
        // Index 3 is the Hifz button, and only it is marked.
        assertEquals(listOf(false, false, false, true, false), (0 until 5).map { bar.getChildAt(it).isSelected })
        bar.getChildAt(2).performClick()
        assertTrue(shows(a, "Recite & Check"))
        assertEquals(listOf(false, false, true, false, false), (0 until 5).map { bar.getChildAt(it).isSelected })
        // A tab without a button of its own marks none.
        bar.getChildAt(0).performClick(); tap(a, "Islamic Calendar")
        assertTrue((0 until 5).none { bar.getChildAt(it).isSelected })
    }

    @Test
    fun hifzHidesRevealsMovesAndSavesTheAyah() {
        // A stored font size of 60 sp is above the 48 sp limit, so the verse is drawn at 48 sp.
        progress.edit().putInt("last_surah", 2).putInt("last_ayah", 255).putInt("font_size_sp", 60).commit()
        val a = start("hifz")
        assertTrue(shows(a, "AYA 255 / 286"))
        assertTrue(shows(a, "Recite this ayah from memory, then reveal."))
        tap(a, "Reveal verified ayah")
        val verse = QuranRepository(app).ayah(2, 255)!!.original
        val shown = view(a, verse) as TextView
        // Kept within 19..48 sp.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 48f, app.resources.displayMetrics), shown.textSize, 0.5f)
        tap(a, "Mark reviewed ✓")
        // Reviewed ayahs are stored as "surah:ayah" strings.
        assertEquals(setOf("2:255"), progress.getStringSet("reviewed", null))
        tap(a, "Next Ayah →")
        // Moving on hides the verse again and saves the new ayah.
        assertTrue(shows(a, "AYA 256 / 286") && !shows(a, verse))
        assertEquals(256, progress.getInt("last_ayah", 0))
        // Two steps back go 256 → 255 → 254, and a freshly started Hifz tab opens at the saved
        // 254.
        tap(a, "← Previous"); tap(a, "← Previous")
        assertTrue(shows(a, "AYA 254 / 286"))
        assertTrue(shows(start("hifz"), "AYA 254 / 286"))
    }

    @Test
    fun tajweedQiraatCalendarMoreAndSources() {
        var a = start("tajweed")
        assertTrue(shows(a, "Tajweed Academy") && shows(a, "Zabar · Fathah"))
        tap(a, "Install full Quran Muaalem")
        // The installer is opened by an intent, not shown in this activity.
        assertEquals(TajweedModelInstallerActivity::class.java.name, opened(a).component!!.className)
        tap(a, "Explore the ten Qirāʾāt")
        assertTrue(shows(a, "10. Khalaf al-ʿAshir") && shows(a, "Hafs Mushaf available"))

        a = start()
        tap(a, "Islamic Calendar")
        val hijri = HijrahDate.from(LocalDate.now())
        // Expects today's Hijri day number followed by the English month name and year.
        assertTrue(shows(a, "${hijri.get(ChronoField.DAY_OF_MONTH)} " + hijri.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH))))
        tap(a, "Prayer Times & Qibla")
        assertTrue(shows(a, "QIBLA • LIVE COMPASS"))

        // Returns home through the first bar button before tapping the Arabic "more" card.
        nav(a).getChildAt(0).performClick()
        tap(a, "المزيد")
        assertTrue(shows(a, "More Quran learning tools"))
        tap(a, "Quran Sources & Integrity")
        assertTrue(shows(a, "SHA-256 verified when the app starts") && shows(a, "Hafs · 114 surahs · 6,236 ayahs"))
        tap(a, "View Tanzil source & license")
        // The source button opens a view intent whose data is the license page.
        assertEquals("https://tanzil.net/docs/Text_License", opened(a).dataString)
    }

    @Test
    fun cardsAndBarOpenTheirScreens() {
        val a = start()
        fun opens(text: String, target: Class<*>): Intent {
            // Each tap's intent is checked against the target class, with the label as the failure
            // message.
            tap(a, text)
            return opened(a).also { assertEquals(text, target.name, it.component!!.className) }
        }
        opens("Quran Reader", ReciterStudioActivity::class.java)
        opens("Continue Al-Faatiha", ReciterStudioActivity::class.java)
        opens("Teacher Mode", AcademyGateActivity::class.java)
        opens("Adhkar & Duas", AdhkarActivity::class.java)
        assertEquals("tasbih", opens("Tasbih & Dhikr", AdhkarActivity::class.java).getStringExtra("start_mode"))
        opens("Qaida", QaidaActivity::class.java)
        // The exact match picks the bar label "Quran" rather than the "Quran Reader" card.
        opens("Quran", ReciterStudioActivity::class.java)
        opens("Adhkar", AdhkarActivity::class.java)
        tap(a, "Recite")
        // The Recite tab's button opens the teacher in "teacher" lesson mode.
        assertEquals("teacher", opens("Open LIVE AI Quran Teacher", LiveQuranTeacherActivity::class.java).getStringExtra("lesson"))
    }

    @Test
    fun startTabOpensTheListedTabs() {
        assertTrue(shows(start("qibla"), "QIBLA • LIVE COMPASS"))
        // The "calendar" start tab leaves the "Hifz Al Quran" header on screen.
        assertTrue(shows(start("calendar"), "Hifz Al Quran"))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // A new intent sent to a running activity switches it to the named tab, replacing home.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("start_tab", "hifz"))
        Screens.idle(30)
        assertTrue(shows(controller.get(), "Hifz · Memorization"))
        assertFalse(shows(controller.get(), "Qibla Direction"))
    }
}

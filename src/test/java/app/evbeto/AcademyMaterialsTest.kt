/*
 * Robolectric tests that open the teaching-materials and word-guide screens with intent extras and
 * check what they show, which activity a tap starts, the PDF copied out of the assets and the
 * rendered book page. Each test goes through the same three helpers. open builds and sets up the
 * activity, click taps a labelled view and waits, and shows looks up a text. The PdfDocument and
 * PdfPage shadows from Launch are registered for the whole class, and native graphics mode lets
 * page pixels be read back.
 */
package app.evbeto

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Teaching materials (teacher categories and guests) and the word guide, all offline. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [Launch.PdfDocument::class, Launch.PdfPage::class])
class AcademyMaterialsTest {
    /**
     * Reified T lets the intent and the controller be built from the type argument alone. Setup
     * runs the activity to resumed, and Screens.idle(300) runs before it is returned.
     */
    private inline fun <reified T : Activity> open(vararg extras: Pair<String, Any>): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), T::class.java)
        // The is-checks smart-cast v so the Int and Boolean putExtra overloads are chosen; any
        // other value, including a Long, arrives as a String.
        extras.forEach { (k, v) -> if (v is Int) intent.putExtra(k, v) else if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, v.toString()) }
        return Robolectric.buildActivity(T::class.java, intent).setup().get().also { Screens.idle(300) }
    }

    /**
     * Fails with every text on screen listed when the label is missing, then idles so the tap's
     * effects are visible to the next assertion.
     */
    private fun click(a: Activity, text: String) {
        (Screens.find(a.window.decorView, text) ?: error("no '$text' in ${Screens.texts(a.window.decorView)}")).performClick()
        Screens.idle(300)
    }

    /**
     * Looks up the text without the partial flag that AcademyTest passes.
     */
    private fun shows(a: Activity, text: String) = Screens.find(a.window.decorView, text) != null

    @Test
    fun materialsOpenPerCategoryAndAsGuest() {
        val quran = open<AcademyTeachingMaterialsActivity>("category" to "quran")
        assertTrue(shows(quran, "Quran Materials") && shows(quran, "Indo-Pak 13-line Quran · Page 1"))
        click(quran, "Default Quran · Quran Reader")
        // nextStartedActivity removes the intent it returns, so each check sees only the start
        // caused by the click just before it.
        assertEquals(ReciterStudioActivity::class.java.name, shadowOf(quran).nextStartedActivity.component?.className)

        val qaida = open<AcademyTeachingMaterialsActivity>("category" to "qaida")
        assertTrue(shows(qaida, "Qaida Materials") && shows(qaida, "Noorani Qaidah · Page 1"))
        click(qaida, "Interactive Qaida")
        assertEquals(QaidaActivity::class.java.name, shadowOf(qaida).nextStartedActivity.component?.className)

        // Guest mode is asked for with a Boolean extra and no category.
        val guest = open<AcademyTeachingMaterialsActivity>("guest_materials" to true)
        assertTrue(shows(guest, "Original Noorani Qaidah · Complete book · Offline") && shows(guest, "Noorani Qaidah · Page 1"))
    }

    @Test
    fun nooraniBookOpensAtTheGivenPageAndTurns() {
        // start_pdf_page travels as an Int extra, so the book is expected to open directly on page
        // 5.
        val book = open<AcademyTeachingMaterialsActivity>("guest_materials" to true, "start_pdf_page" to 5)
        assertTrue(shows(book, "Noorani Qaidah · Page 5"))
        // The book is copied out of the assets for the page renderer.
        val copy = File(book.filesDir, "teaching_materials/noorani_qaidah.pdf")
        // Waits up to 5000 ms for more than 1000 bytes; the next assertion then demands the full
        // asset length, byte count for byte count.
        assertTrue(Screens.waitFor(5_000) { copy.length() > 1_000 })
        assertEquals(book.assets.open("academy_materials/noorani_qaidah.pdf").use { it.readBytes().size }.toLong(), copy.length())
        // The rendered page reaches the page view shown, over its own background.
        val page = AcademyFixture.views(book.window.decorView).first { it is MaterialPageView }
        // Polls until Screens.inked accepts the page view against that colour value.
        assertTrue(Screens.waitFor(5_000) { Screens.inked(page, 0xFFE9E8DD.toInt()) })
        click(book, "Next ›")
        assertTrue(shows(book, "Noorani Qaidah · Page 6"))
        click(book, "‹ Previous"); click(book, "‹ Previous")
        // Page 5, one Next gives 6, and two Previous taps give 4.
        assertTrue(shows(book, "Noorani Qaidah · Page 4"))
    }

    @Test
    fun wordGuideShowsThePageWordsAndMarksATappedWord() {
        val guide = open<AcademyWordGuideActivity>("page" to 1)
        assertTrue(shows(guide, "Surah Al-Faatiha · Ayah 7"))
        // The first page's word list ends with ayah 7 and does not run into the next surah.
        assertTrue(!shows(guide, "Surah Al-Baqara · Ayah 1"))
        val word = Screens.find(guide.window.decorView, "ٱلْحَمْدُ") as TextView
        word.performClick()
        assertNotNull(Screens.find(guide.window.decorView, "Surah 1 · Ayah 2 · Word 1: ٱلْحَمْدُ"))
        // A tap both shows the word's surah, ayah and word position and turns the tapped view's
        // text white.
        assertEquals(Color.WHITE, word.currentTextColor)
    }

    @Test
    fun wordGuideFindsTheAyatOfAMiddlePage() {
        // Page 50 must list ayah 9 of the third surah but stop before ayah 10.
        val guide = open<AcademyWordGuideActivity>("page" to 50)
        assertTrue(shows(guide, "Surah Aal-i-Imraan · Ayah 9") && !shows(guide, "Surah Aal-i-Imraan · Ayah 10"))
        click(guide, "جَامِعُ")
        assertTrue(shows(guide, "Surah 3 · Ayah 9 · Word 3: جَامِعُ"))
    }
}

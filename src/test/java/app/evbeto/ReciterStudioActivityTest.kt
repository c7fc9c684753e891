package app.evbeto

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.media.AudioTrack
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioTrack
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class ReciterStudioActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val progress get() = app.getSharedPreferences("progress", Context.MODE_PRIVATE)

    private fun open(intent: Intent = Intent(app, ReciterStudioActivity::class.java)) =
        Robolectric.buildActivity(ReciterStudioActivity::class.java, intent).setup().get().also { Screens.idle(50) }
    private fun ReciterStudioActivity.texts() = Screens.texts(window.decorView)
    private fun ReciterStudioActivity.click(text: String) { Screens.find(window.decorView, text, partial = true)!!.performClick(); Screens.idle(50) }
    private fun ReciterStudioActivity.mushaf() = shadowOf(child<WebView>(window.decorView)!!)
    private inline fun <reified T> child(v: View): T? = views(v).filterIsInstance<T>().firstOrNull()
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun opensAtTheSavedPositionOrAtTheAssignmentsAyah() {
        progress.edit().putInt("last_surah", 112).putInt("last_ayah", 3).apply()
        assertTrue(open().texts().contains("TextView: Surah 112 · Ayah 3"))
        val assigned = open(Intent(app, ReciterStudioActivity::class.java).putExtra("assignment_surah", 114).putExtra("assignment_ayah", 5))
        assertTrue(assigned.texts().contains("TextView: An-Naas · Ayah 5 of 6"))
        // The assignment's ayah becomes the reading position that Home's "Continue" opens.
        assertEquals(114 to 5, progress.getInt("last_surah", 0) to progress.getInt("last_ayah", 0))
    }

    @Test
    fun aSavedAyahPastTheSurahIsClampedAndASurahWithoutTimingsPlaysNoAyah() {
        progress.edit().putInt("last_surah", 2).putInt("last_ayah", 300).apply()
        val reader = open()
        assertTrue(reader.texts().contains("TextView: Al-Baqara · Ayah 286 of 286"))
        // Al-Baqara has no verified timings shipped for the Sheikh, so no span of it can be played.
        reader.click("▶ Ayah")
        assertTrue(reader.texts().contains("TextView: Verified ayah timing unavailable for this Sheikh and surah"))
    }

    @Test
    fun theMushafShowsTheSurahAndATappedAyahIsChosen() {
        progress.edit().putInt("last_surah", 112).putInt("last_ayah", 1).apply()
        val reader = open()
        val page = reader.mushaf().lastLoadDataWithBaseURL.data
        assertTrue(page.contains("id='s112'") && page.contains("id='a-112-4'") && page.contains("hifzHighlight"))
        // Ayah 112:4 ends with the word كُفُوًا أَحَدٌۢ; its last word is one of the page's word spans.
        assertTrue(page.contains("id='w-112-4-"))
        val bridge = reader.mushaf().getJavascriptInterface("HifzReader")
        bridge.javaClass.getMethod("openAyah", Int::class.java, Int::class.java).apply { isAccessible = true }.invoke(bridge, 112, 4)
        Screens.idle(50)
        assertTrue(reader.texts().contains("TextView: Surah 112 · Ayah 4"))
        assertEquals("hifzHighlight(112,4,true)", reader.mushaf().lastEvaluatedJavascript)
        assertEquals(4, progress.getInt("last_ayah", 0))
    }

    @Test
    fun theChosenSheikhIsRemembered() {
        val reader = open()
        reader.click("Sheikh: Mishary")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        shadowOf(dialog.listView).performItemClick(1)
        Screens.idle(50)
        assertEquals(1, progress.getInt("reciter_index", -1))
        assertTrue(open().texts().contains("TextView: Sheikh: Ali Al-Hudhaify ▾"))
    }

    @Test
    fun aDownloadWritesTheSurahWhereTheOtherScreensLook() {
        Stubs.start("reciter_audio")
        progress.edit().putInt("last_surah", 112).putInt("reciter_index", 2).apply()
        val reader = open()
        reader.click("⬇ Download")
        assertTrue(Screens.waitFor { "TextView: ✓ Downloaded" in reader.texts() })
        val file = File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "reciters/3/112.mp3")
        // Four ayahs, one second each of 8 kHz 16-bit audio, after the 44-byte WAV header.
        assertEquals(44L + 4 * 16000, file.length())
        assertTrue(reader.texts().any { it.contains("Downloaded Al-Ikhlaas") })
    }

    /**
     * Opens Al-Faatiha at ayah 3 (its recording where a download leaves it: 7 ayahs of one second, each ayah its own
     * level), runs [play] and returns the levels the last audio track took, the one a seek leaves playing.
     */
    private fun levelsFromAyah3(play: (ReciterStudioActivity) -> Unit): ShortArray {
        val samples = ByteBuffer.allocate(7 * 8000 * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until 7 * 8000) samples.putShort(((i / 8000 + 1) * 1000).toShort())
        File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "reciters/1/001.mp3").apply { parentFile!!.mkdirs() }.writeBytes(wav(samples.array()))
        val heard = ByteArrayOutputStream()
        var track: AudioTrack? = null
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { t, data, _ -> if (t !== track) { track = t; heard.reset() }; heard.write(data) }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            val reader = open()
            reader.click("Next ›"); reader.click("Next ›")
            play(reader)
        } finally { ShadowAudioTrack.removeAudioDataListener(listener) }
        return ByteBuffer.wrap(heard.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().let { b -> ShortArray(b.remaining()).also { b.get(it) } }
    }

    @Test
    fun playingAnAyahWhoseFileIsPresentPlaysThatAyahsSpan() {
        val levels = levelsFromAyah3 { reader ->
            reader.click("▶ Ayah")
            assertTrue(reader.texts().toString(), Screens.waitFor { reader.texts().any { it.startsWith("TextView: Finished") } })
            assertEquals("hifzHighlight(1,3,true)", reader.mushaf().lastEvaluatedJavascript)
        }
        // Only ayah 3's second was played: its level, about 8000 samples of it.
        assertTrue("${levels.size} ${levels.toSet()}", levels.size in 7600..8400 && levels.all { it == 3000.toShort() })
    }

    @Test @Config(shadows = [Launch.RealTimeAudioTrack::class])
    fun playingTheSurahFromAyah3StartsAtAyah3AndTheHighlightFollows() {
        val levels = levelsFromAyah3 { reader ->
            reader.click("▶ Surah")
            assertTrue(Screens.waitFor { "TextView: Al-Faatiha · Ayah 4 of 7" in reader.texts() })
            assertEquals("hifzHighlight(1,4,true)", reader.mushaf().lastEvaluatedJavascript)
        }
        // The recording was heard from ayah 3's start: a second of its level, then the ayahs after it.
        assertTrue("${levels.toSet()}", levels.take(7600).all { it == 3000.toShort() } && levels.none { it < 3000 })
    }

    @Test
    fun indoPakModeOpensAndATappedWordReportsItsSurahAyahAndWord() {
        val reader = open(Intent(app, ReciterStudioActivity::class.java).putExtra("indo_pak", true).putExtra("assignment_surah", 1).putExtra("assignment_ayah", 2))
        // Without the 46,718,730-byte Indo-Pak PDF the scanned pages refuse to open, as the panel's own check says.
        assertTrue(Screens.waitFor { "TextView: Could not open Indo-Pak · Tap to retry" in reader.texts() })
        // The word view of page 2, as the panel shows it in "Word view".
        val panel = child<IndoPakReaderPanel>(reader.window.decorView)!!
        val words = IndoPakReaderPanel::class.java.getDeclaredField("wordView").apply { isAccessible = true }.get(panel) as IndoWordView
        words.page(org.json.JSONObject(app.assets.open("academy_materials/indo-word-view.json").bufferedReader().readText()), 2)
        words.focus(1, 2, 0, true)
        val line = views(words).filterIsInstance<TextView>().first { "ٱلْحَمْدُ" in it.text }
        val text = line.text as android.text.Spanned
        // Line 1 of page 2 holds 1:1 (4 words and its marker), then 1:2: its third word is the eighth tap target.
        val word = text.getSpans(0, text.length, android.text.style.ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }[7]
        val start = text.getSpanStart(word)
        word.onClick(line)
        assertTrue(reader.texts().contains("TextView: Word 3 · Al-Faatiha · Surah 1 · Ayah 2"))
        // The ayah being read is marked on the word view.
        assertTrue(text.getSpans(start, start + 1, android.text.style.BackgroundColorSpan::class.java).isNotEmpty())
    }

    private fun wav(pcm: ByteArray): ByteArray = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + pcm.size); put("WAVEfmt ".toByteArray()); putInt(16); putShort(1); putShort(1)
        putInt(8000); putInt(16000); putShort(2); putShort(16); put("data".toByteArray()); putInt(pcm.size); put(pcm)
    }.array()
}

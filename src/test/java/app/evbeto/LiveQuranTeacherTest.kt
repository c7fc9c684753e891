/*
 * Drives LiveQuranTeacherActivity under Robolectric through the texts on its screen. Each test
 * builds the activity with open() or lesson(), taps labels found by Screens and idles the main
 * looper so posted work runs. It then checks the shown texts, the saved "progress" preferences or
 * the activity's reader and highlight fields. Microphone input comes from the source provider set
 * on ShadowAudioRecord before the activity starts, so the lesson hears whatever is passed to
 * Launch.Heard.say. Work that finishes off the main thread is awaited by polling with
 * Screens.waitFor rather than by a fixed idle.
 */
package app.evbeto

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.widget.EditText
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.Locale
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class LiveQuranTeacherTest {
    /**
     * Builds, creates, starts and resumes the activity, then idles 100 ms so that views filled in
     * by posted work exist before the first lookup.
     */
    private fun open() = Robolectric.buildActivity(LiveQuranTeacherActivity::class.java).setup().get().also { Screens.idle(100) }
    /**
     * An exact text match is tried first and a partial one second, so a button whose label carries
     * extra words is still found; the !! makes a missing label fail the test at that tap.
     */
    private fun LiveQuranTeacherActivity.click(text: String) {
        (Screens.find(window.decorView, text) ?: Screens.find(window.decorView, text, partial = true))!!.performClick(); Screens.idle(100)
    }
    private fun LiveQuranTeacherActivity.shows(text: String) = Screens.find(window.decorView, text) != null

    @Test fun surahAndAyahAreChosenAndKept() {
        val a = open()
        a.click("Al-Faatiha")
        // The surah list is zero-based, so item 111 is surah 112; Next then moves the ayah from 1
        // to 2, which gives the 112:2 header and the saved pair (112, 2).
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(111)
        a.click("Next ▶")
        assertTrue(a.shows("Verified Uthmani · 112:2 · Hafs"))
        val progress = a.getSharedPreferences("progress", 0)
        assertEquals(112 to 2, progress.getInt("last_surah", 0) to progress.getInt("last_ayah", 0))
    }

    @Test fun sheikhAyahPlaysFromTheDownloadedSurahWithTheHighlightMoving() {
        val app = RuntimeEnvironment.getApplication()
        // Surah 1 as the Quran reader's download leaves it (reciter 1); a tone per ayah, as WAV data.
        val pcm = ByteArrayOutputStream()
        // Writes 8000 × 3 = 24000 samples of a 330 Hz sine at 8 kHz, which is three seconds. Each
        // sample goes out low byte first, matching the signed 16-bit little-endian format below,
        // and the peak of 8000 stays well inside the 16-bit range.
        for (i in 0 until 8000 * 3) { val s = (8000 * sin(i * 2 * Math.PI * 330 / 8000)).toInt(); pcm.write(s and 255); pcm.write(s shr 8 and 255) }
        val wav = ByteArrayOutputStream().also {
            // For mono 16-bit audio each frame is one sample, so the frame length 8000L * 3 equals
            // the 24000 samples written above.
            AudioSystem.write(AudioInputStream(pcm.toByteArray().inputStream(), AudioFormat(8000f, 16, 1, true, false), 8000L * 3), javax.sound.sampled.AudioFileFormat.Type.WAVE, it)
        }
        // Puts the bytes where the activity looks for reciter 1's surah 1, under the app's
        // external Music directory. The parent folders are made first because writeBytes does not
        // create them.
        File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "reciters/1/001.mp3").apply { parentFile!!.mkdirs(); writeBytes(wav.toByteArray()) }
        val a = open()
        a.click("♫ Sheikh")
        assertTrue(a.shows("♫ Sheikh recording playing · Mic muted"))
        // The main looper's clock follows real time, as the player's does.
        val seen = sortedSetOf<Int>()
        // The loop is bounded by five seconds of wall time and ends early once the activity clears
        // reader.
        var last = System.currentTimeMillis(); val end = last + 5_000
        while (a.reader != null && last < end) {
            Thread.sleep(10); val now = System.currentTimeMillis()
            // Advances the main looper by exactly the wall time that passed since the last tick.
            // The looper clock therefore keeps pace with the player, and the set collects each
            // highlight index seen once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last)); last = now; seen += a.highlight
        }
        // Four words of 1:1 over its 1000 ms: the gold highlight followed the playback to the last word (the shadow's
        // audio output advances in whole buffers, so the words between may be passed within one tick); the clip stopped at its end.
        assertTrue("highlights $seen", 3 in seen)
        // A null reader here shows that playback ended by itself, not that the loop ran out of
        // time.
        assertEquals(null, a.reader)
    }

    @Test fun offlineLessonRecognisesTheRecitationAndGivesFeedback() {
        ShadowAudioRecord.setSourceProvider(Launch.Heard)
        val a = open()
        a.click("● Start OFFLINE lesson")
        // 71 is the request code the activity uses for the microphone. Denying it through the
        // callback must show the permission message instead of starting to listen.
        assertEquals(71, shadowOf(a).lastRequestedPermission.requestCode)
        a.onRequestPermissionsResult(71, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(a.shows("Microphone permission is required for the live lesson."))

        shadowOf(a).grantPermissions(Manifest.permission.RECORD_AUDIO)
        a.click("● Start OFFLINE lesson")
        // waitFor polls because the lesson reaches its listening state only after work off the
        // main thread.
        assertTrue(Screens.waitFor { a.shows("OFFLINE - Listening quietly; teacher waiting") })
        // Speaks the words and waits for the silence that ends the utterance. It checks that the
        // unverified hypothesis line shows exactly those words, then taps Finished and expects the
        // given feedback.
        fun recite(words: String, feedback: String) {
            Launch.Heard.say(words)
            // The silence after the words ends the utterance.
            assertTrue(Screens.waitFor { a.shows("I am waiting quietly. Tap Finished reciting when you want feedback.") })
            assertTrue(a.shows("ASR hypothesis (not verified): $words"))
            a.click("Finished reciting - Give feedback")
            assertTrue(a.shows(feedback))
        }
        // Next and Previous while the Sheikh plays 1:1: the lesson listens again.
        Stubs.start("reciter_audio"); a.click("♫ Sheikh"); assertNotNull(a.reader)
        a.click("Next ▶"); a.click("◀ Previous")
        // 1:1 with a wrong last word, then in full.
        recite("بسم الله الرحمن الكريم", "Recognition is uncertain; no mistake assigned. Repeat when ready.")
        recite("بسم الله الرحمن الرحيم", "The word sequence appears to match, but Tajweed is not yet assessed. Repeat when ready.")
        assertTrue(a.shows("Recognized word sequence: 4/4. Tajweed and Makharij NOT graded."))
    }

    /**
     * The microphone is granted before the start tap, so the lesson begins without a permission
     * request.
     */
    private fun lesson() = open().also { shadowOf(it).grantPermissions(Manifest.permission.RECORD_AUDIO); it.click("● Start OFFLINE lesson") }

    @Test fun aSecondReviewWithin15SecondsGetsItsFeedback() {
        ShadowAudioRecord.setSourceProvider(Launch.Heard)
        val a = lesson()
        assertTrue(Screens.waitFor { a.shows("OFFLINE - Listening quietly; teacher waiting") })
        // Finished is tapped before the silence ends the utterance, so the review waits for its result.
        fun review(words: String) { Launch.Heard.say(words); assertTrue(Screens.waitFor { !Launch.Heard.saying }); Screens.find(a.window.decorView, "Finished reciting - Give feedback")!!.performClick() }
        // The uptime at the first review is the base for the 12.5 s offset below.
        review("بسم الله الرحمن الكريم"); val first = SystemClock.uptimeMillis()
        assertTrue(Screens.waitFor { a.shows("The speech recognizer is uncertain. I cannot tell whether you made a mistake. Please repeat when ready.") })
        // 12.5 s on, once the microphone has caught up, 1:1 in full; its result comes after the first review's 15 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(first + 12_500 - SystemClock.uptimeMillis())); Thread.sleep(300)
        // The extra second of looper time lets the second review's delayed work run so its
        // feedback appears.
        review("بسم الله الرحمن الرحيم"); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(Screens.waitFor { a.shows("The word sequence appears to match. I cannot yet verify your vowels, Makharij or Tajweed. You can repeat this verse.") })
    }

    @Test fun aSheikhSpeakerTestThatCannotPlayEndsTheTest() {
        val a = lesson()
        // Item 1 of the zero-based surah list is the second surah.
        a.click("Al-Faatiha"); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        // Al-Baqara has no Sheikh timings here.
        a.click("TEST: Sheikh speaker")
        // The speaker test shows the exception's class name and ends, and a later Sheikh tap still
        // starts playback normally.
        assertTrue(a.shows("Cannot play verified Sheikh audio: JSONException"))
        a.click("♫ Sheikh")
        assertTrue(a.shows("♫ Sheikh recording playing · Mic muted"))
    }

    @Test fun theTeacherDoesNotSpeakWithAFemaleVoice() {
        // The device's one Arabic voice is female; its name also holds "m1".
        ShadowTextToSpeech.addLanguageAvailability(Locale("ar"))
        // The only Arabic voice is marked female, yet "m1" appears inside its name, so a check for
        // that marker alone would accept it.
        ShadowTextToSpeech.addVoice(Voice("ar-sa-maryam1-female-local", Locale("ar"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        val a = lesson()
        // Picks the third entry of the teacher choice, after which the activity creates a
        // TextToSpeech instance that the next line waits for.
        a.click("Male teacher"); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        assertTrue(Screens.waitFor { ShadowTextToSpeech.getLastTextToSpeechInstance() != null })
        // Initialisation success is delivered by hand through the shadow's listener; the warning
        // about a missing male voice must appear afterwards.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS); Screens.idle(100)
        assertTrue(Screens.find(a.window.decorView, "No verified offline male voice installed for this language", partial = true) != null)
    }

    @Test fun muaalemTestTakesADeveloperTokenOfAtLeast24Characters() {
        val a = open()
        // Opens the Muaalem dialog, types the token into its EditText and confirms with the
        // positive button.
        fun enable(token: String) {
            a.click("Muaalem AI")
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            (shadowOf(dialog).view as EditText).setText(token)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Screens.idle(100)
        }
        // "short-token" has 11 characters, under the 24 required, so the dialog refuses it.
        enable("short-token")
        assertTrue(a.shows("A valid temporary test token is required."))
        enable(Stubs.MUAALEM_TOKEN)
        assertTrue(a.shows("Disable Muaalem AI · USB test"))
        // Besides the button label changing, a TextView whose text contains "Muaalem test enabled"
        // must be on screen.
        assertNotNull(Screens.find(a.window.decorView, "Muaalem test enabled", partial = true) as? TextView)
    }
}

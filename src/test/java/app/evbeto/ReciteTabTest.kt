/*
 * Drives MainActivity opened directly on its recite tab: recording, playing the take back,
 * checking the saved file through the local recognize stub, and checking the device recognizer's
 * words against the ayah. open() grants the microphone and saves Al-Faatiha 1:1 as the last
 * position before building the activity, so each test starts on that ayah. Clicks climb to the
 * nearest clickable ancestor of the matched text, and checks match any substring of the shown
 * texts.
 */
package app.evbeto

import android.Manifest
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.media.MediaPlayer
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.util.DataSource
import java.io.File

/** The Recite tab of MainActivity: record, play back, the device recogniser's verdict, the saved recording's check. */
@RunWith(RobolectricTestRunner::class)
class ReciteTabTest {
    /**
     * Starts the "recognize" stub once, before any test in the class.
     */
    companion object { @BeforeClass @JvmStatic fun stubs() = Stubs.start("recognize") }

    private val app = RuntimeEnvironment.getApplication()

    private fun open(): MainActivity {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // commit() writes synchronously, so the position is stored before the activity reads it.
        app.getSharedPreferences("progress", 0).edit().putInt("last_surah", 1).putInt("last_ayah", 1).commit()
        return Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("start_tab", "recite")).setup().get()
    }

    private fun MainActivity.click(text: String) {
        var v: android.view.View? = Screens.find(window.decorView, text)!!
        while (v != null && !v.isClickable) v = v.parent as? android.view.View
        // If no ancestor is clickable, v ends as null and the !! fails the test.
        v!!.performClick(); Screens.idle(100)
    }

    /**
     * Screens.texts prefixes each text with its view class, so a substring match is needed.
     */
    private fun MainActivity.shows(text: String) = Screens.texts(window.decorView).any { it.contains(text) }

    @Test fun recordsPlaysBackAndSendsTheSavedRecordingToTheRecognizer() {
        val activity = open()
        activity.click("Record my voice ●")
        assertTrue(activity.shows("RECORDING  0s"))
        // The recorder's output, as the device's microphone would leave it.
        val recording = File(app.cacheDir, "last_recitation.m4a").apply { writeBytes(RecitePiecesTest.m4a(3000)) }
        activity.click("Stop recording ■")
        // A 1000 ms duration lets the shadow MediaPlayer prepare this file for playback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.absolutePath), ShadowMediaPlayer.MediaInfo(1000, 0))
        activity.click("Play my recording ▶")
        assertTrue(activity.shows("Playing your last recording."))

        // Registers the words the stub should return for these exact bytes, and expects the stub
        // to accept them.
        assertEquals(200, Stubs.transcript(recording.readBytes(), "بسم الله الرحمن الرحيم"))
        activity.click("CHECK MY SAVED RECORDING (LOCAL AI)")
        assertTrue(Screens.waitFor(15_000) { activity.shows("Word sequence appears to match") })
        assertTrue(activity.shows("Local Arabic word-sequence review for Al-Faatiha 1:1"))
    }

    @Test fun theDeviceRecognizersWordsAreCheckedAgainstTheAyah() {
        // The package manager now reports a recognition service, so the tab can use the device
        // recognizer.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.android.speech"; name = "Recognizer" } })
        val activity = open()
        fun recite(words: String): String {
            activity.click("Alternative Android recognition (experimental)")
            // Delivers the words to the latest recognizer as its results, as if they were heard.
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
                .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words)) })
            Screens.idle(100)
            // Fails with NoSuchElementException when no shown text carries the recognizer's
            // answer.
            return Screens.texts(activity.window.decorView).first { it.contains("Recognizer heard:\n") }
        }
        assertTrue(recite("بسم الله الرحمن الرحيم").contains("Word sequence appears to match"))
        // Leaving out the last word gives the difference verdict.
        assertTrue(recite("بسم الله الرحمن").contains("Possible word-sequence difference"))
    }
}

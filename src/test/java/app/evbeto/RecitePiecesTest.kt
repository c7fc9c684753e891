/*
 * Tests the recitation pieces apart from any screen: VerseChecker's verdicts,
 * LocalRecitationAnalyzer sending a saved file to the local recognize stub, MaleTeacherSpeech's
 * choice of voice, and MuaalemBridge's analysis. The companion starts the "recognize" and
 * "muaalem" stubs once for the class. It also builds synthetic audio, an m4a byte layout and a 16
 * kHz PCM tone, which other test classes reuse as the recorder's output. Each asynchronous call is
 * awaited by running the main looper until its callback has stored a result.
 */
package app.evbeto

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.util.Locale
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.security.MessageDigest
import kotlin.math.sin

/** The Recite pieces: verse check, the saved recording sent to the recognize service, the Muaalem analysis. */
@RunWith(RobolectricTestRunner::class)
class RecitePiecesTest {
    companion object {
        @BeforeClass @JvmStatic fun stubs() = Stubs.start("recognize", "muaalem")

        /** An m4a as the recorder leaves it: an ftyp box, then the media data box of [payload] bytes made by [data]. */
        fun m4a(payload: Int, data: (Int) -> Byte = { (it * 31).toByte() }): ByteArray = ByteBuffer.allocate(24 + 8 + payload).apply {
            // 4 bytes of size, 8 of type and major brand, 4 of minor version and 8 of compatible
            // brand make the 24 bytes.
            putInt(24); put("ftypM4A ".toByteArray()); putInt(0); put("isomM4A ".toByteArray())
            // The mdat size counts its own 8-byte header as well as the payload.
            putInt(8 + payload); put("mdat".toByteArray()); for (i in 0 until payload) put(data(i))
        }.array()

        /**
         * 16000 samples per second at 2 bytes each, little-endian: 1.5 seconds gives 24000
         * samples, or 48000 bytes.
         */
        fun pcmTone(seconds: Double) = ByteBuffer.allocate((16000 * seconds).toInt() * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN).apply {
            // A 220 Hz sine wave at amplitude 6000, well inside the 16-bit range.
            for (i in 0 until capacity() / 2) putShort((6000 * sin(i * 2 * Math.PI * 220 / 16000)).toInt().toShort())
        }.array()
    }

    /** 112:2 as the app shows it. */
    private val ayah by lazy { QuranRepository(RuntimeEnvironment.getApplication()).ayah(112, 2)!!.original.trim() }

    @Test fun verseCheckerGivesTheVerdictForARightAndAWrongRecitation() {
        assertTrue(VerseChecker.compare(ayah, "الله الصمد").startsWith("Word sequence appears to match"))
        // A Basmala said before the verse still counts as a match.
        assertTrue(VerseChecker.compare(ayah, "بسم الله الرحمن الرحيم الله الصمد").startsWith("Word sequence appears to match"))
        assertTrue(VerseChecker.compare(ayah, "الله احد").startsWith("Possible word-sequence difference"))
        // The Basmala alone gets its own verdict, not the mismatch one.
        assertTrue(VerseChecker.compare(ayah, "بسم الله الرحمن الرحيم").startsWith("Only the opening Basmala"))
        // Al-Faatiha 1:1, 1:2 and 1:3 as a recogniser writes them: the dagger alef of ٱلرَّحْمَٰنِ left out, that of ٱلْعَٰلَمِينَ an alef.
        val faatiha = QuranRepository(RuntimeEnvironment.getApplication()).ayat(1).map { it.original.trim() }
        listOf("بسم الله الرحمن الرحيم", "الحمد لله رب العالمين", "الرحمن الرحيم").forEachIndexed { i, said ->
            assertTrue(said, VerseChecker.compare(faatiha[i], said).startsWith("Word sequence appears to match"))
        }
        assertTrue(VerseChecker.compare(faatiha[2], "الرحمن الكريم").startsWith("Possible word-sequence difference"))
    }

    private fun transcribe(file: File): Pair<String?, String?> {
        var result: Pair<String?, String?>? = null
        // The callback stores the heard text and the error as one pair, so a non-null result marks
        // completion even when both parts are null.
        LocalRecitationAnalyzer.transcribe(file) { heard, error -> result = heard to error }
        // If the callback never fires within 15 seconds, the test fails here instead of hanging.
        assertTrue(Screens.waitFor(15_000) { result != null })
        return result!!
    }

    @Test fun savedRecordingIsSentToTheRecognizeServiceAndItsWordsRead() {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "last_recitation.m4a").apply { writeBytes(m4a(3000)) }
        // SHA-256 of the file's bytes as lowercase hex, two digits per byte.
        val sha = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        (URL("http://127.0.0.1:18761/v1/transcripts").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true
            outputStream.use { it.write(JSONObject().put("sha256", sha).put("text", "الله الصمد").toString().toByteArray()) }
            assertEquals(200, responseCode); disconnect()
        }
        val (heard, error) = transcribe(file)
        assertEquals("الله الصمد" to null, heard to error)
        assertTrue(VerseChecker.compare(ayah, heard!!).startsWith("Word sequence appears to match"))
    }

    @Test fun recognizeErrorsReachTheUserAsTheAppWordsThem() {
        val cache = RuntimeEnvironment.getApplication().cacheDir
        // A file that does not exist is reported without any request.
        assertEquals(null to "No usable saved recording. Record your voice and press Stop first.", transcribe(File(cache, "absent.m4a")))
        // Any recording the service never heard words in.
        assertEquals(null to "No Arabic words were recognized. Please record clearly and try again.",
            transcribe(File(cache, "quiet.m4a").apply { writeBytes(m4a(2000)) }))
        // Not an MP4: the service refuses it (400).
        assertEquals(null to "Could not analyze this recording on the local computer: IllegalStateException.",
            transcribe(File(cache, "noise.m4a").apply { writeBytes(ByteArray(4000) { 7 }) }))
    }

    @Test fun teacherFeedbackIsSpokenByAnOfflineMaleDeviceVoiceOnly() {
        val app = RuntimeEnvironment.getApplication()
        // Returns "done" when speaking finished, the error text when it failed, or null when
        // neither callback ran.
        fun say(): String? {
            var outcome: String? = null
            // The previous engine instance is remembered so the wait below only ends on the
            // instance this call creates.
            val before = ShadowTextToSpeech.getLastTextToSpeechInstance()
            MaleTeacherSpeech(app).speak("Male teacher voice selected.", "en", { outcome = "done" }, { outcome = it })
            // The device's speech engine finishes binding.
            Screens.waitFor(5_000) { ShadowTextToSpeech.getLastTextToSpeechInstance().let { it != null && it !== before } }
            // The test fires the engine's onInit with SUCCESS itself, which lets MaleTeacherSpeech
            // choose a voice and speak.
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
            Screens.idle(200)
            return outcome
        }
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH)
        ShadowTextToSpeech.addVoice(Voice("en-gb-x-female-local", Locale.UK, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        // With only a female voice installed, speaking fails with this message.
        assertEquals("No verified offline male voice installed for this language", say())
        ShadowTextToSpeech.addVoice(Voice("en-gb-x-rjs-male-local", Locale.UK, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        say()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Once a male voice exists it is set on the engine and the text is spoken with it.
        assertEquals("Male teacher voice selected." to "en-gb-x-rjs-male-local", tts.lastSpokenText to tts.currentVoice?.name)
    }

    @Test fun muaalemAnalysisAnswersStatusAndTime() {
        val result = MuaalemBridge.analyze(pcmTone(1.5), ayah, 112, Stubs.MUAALEM_TOKEN)
        assertEquals("analyzed", result.getString("status"))
        assertTrue(result.getDouble("inference_seconds") >= 0.0)
        assertEquals(ayah, result.getString("reference"))
        // 32000 zero bytes are one second of silence at 16 kHz, 16-bit, and are judged "unclear".
        assertEquals("unclear", MuaalemBridge.analyze(ByteArray(32000), ayah, 112, Stubs.MUAALEM_TOKEN).getString("status"))
        // A wrong token makes analyze throw, and the message carries the HTTP status.
        val refused = runCatching { MuaalemBridge.analyze(pcmTone(1.0), ayah, 112, "not-the-developer-token-xyz") }.exceptionOrNull()
        assertEquals("Muaalem HTTP 401", refused?.message)
    }
}

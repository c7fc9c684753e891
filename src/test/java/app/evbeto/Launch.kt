package app.evbeto

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.hardware.biometrics.BiometricManager
import android.location.Location
import android.location.LocationManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.Security
import java.time.Duration
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The start: runs the app under Robolectric and does a device's part for it: taps, typing and Back, the microphone,
 * time reaching alarms, the app's started services, audio playback, speech, the notification shade, PDF pages, a key
 * store with an enrolled fingerprint, and free storage. It prints the visible texts, toasts, notifications and what the
 * speech engine says, and saves a PNG. Not matched by Surefire's default includes, so plain `mvn test` skips it.
 *   mvn -q test -Dtest=Launch [-Dstart=MainActivity] [-Dextras="key=text;n=int:5;id=long:7;flag=bool:true"] [-Dstubs=name,other]
 *       [-Dsteps="Text,Hint=typed text,<back>,<recite words>,<alarm>,<notification Text>,<fingerprint>"] [-Dwait=1500] [-Dpng=target/screen.png] [-Dqualifiers=w411dp-h891dp-xhdpi]
 *       [-Dgrant=RECORD_AUDIO,CAMERA] (runtime permissions the user has allowed)
 *       [-Dlocation=51.5074,-0.1278] (the device's location: allowed, network location on, a fresh fix there)
 * Steps, in order (-Dclick is the same list): a text taps the view showing it, in the top window first (a dialog, a
 * pop-up list, then the activity); `Hint=text` types into the field with that hint or label; `<back>` presses Back;
 * `<recite words>` says the words into the microphone (to a listening speech recogniser, a recording and an AudioRecord);
 * `<alarm>` lets time reach the next alarm the app has set, which then goes off; `<notification Text>` taps the posted
 * notification titled Text, or else whose title or text holds it; `<fingerprint>` confirms the biometric prompt shown.
 * Each step is followed by -Dwait milliseconds of the main looper (default 500), so that answers from worker threads
 * arrive; an activity that another starts is shown on top, and a finished one gives way to the one below.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [Launch.Microphone::class, Launch.RealTimeAudioTrack::class, Launch.Speaker::class, Launch.PdfDocument::class, Launch.PdfPage::class])
class Launch {
    private val app = RuntimeEnvironment.getApplication()
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0
    private var toasts = 0
    private val posted = mutableSetOf<String>()
    private val heardBy = mutableSetOf<SpeechRecognizer>()
    private val top get() = activities.last().get()

    @Test
    fun start() {
        System.getProperty("qualifiers")?.let { RuntimeEnvironment.setQualifiers(it) }
        System.getProperty("grant")?.split(',')?.filter { it.isNotBlank() }?.let { names ->
            shadowOf(app).grantPermissions(*names.map { if ('.' in it) it.trim() else "android.permission.${it.trim()}" }.toTypedArray())
        }
        System.getProperty("location")?.split(',')?.map { it.trim().toDouble() }?.let { (lat, lon) ->
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
            val locations = shadowOf(app.getSystemService(LocationManager::class.java))
            locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
            locations.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
                latitude = lat; longitude = lon; accuracy = 30f; time = System.currentTimeMillis()
            })
        }
        playsWav()
        // The device's key store with a fingerprint enrolled, and 8 GB free (4 kB blocks).
        Security.addProvider(DeviceKeyStore())
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        ShadowStatFs.registerStats("/", 2_000_000, 2_000_000, 2_000_000)
        ShadowAudioRecord.setSourceProvider(Heard)
        // The device's speech recognition service.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.android.speech"; name = "Recognizer" } })
        val name = System.getProperty("start")
        val intent = if (name.isNullOrBlank()) {
            app.packageManager.getLaunchIntentForPackage(app.packageName) ?: error("no launcher activity in the manifest")
        } else {
            Intent().setClassName(app, if ('.' in name) name else "${app.packageName}.$name")
        }
        System.getProperty("extras")?.split(';')?.filter { '=' in it }?.forEach { pair ->
            val (key, value) = pair.split('=', limit = 2).map { it.trim() }
            when {
                value.startsWith("int:") -> intent.putExtra(key, value.removePrefix("int:").toInt())
                value.startsWith("long:") -> intent.putExtra(key, value.removePrefix("long:").toLong())
                value.startsWith("bool:") -> intent.putExtra(key, value.removePrefix("bool:").toBoolean())
                else -> intent.putExtra(key, value)
            }
        }
        System.getProperty("stubs")?.split(',')?.filter { it.isNotBlank() }?.let { Stubs.start(*it.map(String::trim).toTypedArray(), keep = true) }
        val wait = System.getProperty("wait", "500").toLong()
        open(intent)
        settle(wait)
        (System.getProperty("steps") ?: System.getProperty("click"))?.split(',')?.map(String::trim)?.filter(String::isNotEmpty)?.forEach { step ->
            check(activities.isNotEmpty()) { "the app has closed: no screen for '$step'" }
            when {
                step == "<back>" -> windows().first().let { it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)) }
                step == "<alarm>" -> alarm()
                step == "<fingerprint>" -> { checkNotNull(ShadowBiometricPrompt.getCurrentPrompt()) { "no biometric prompt is shown" }; ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
                step.startsWith("<recite ") -> recite(step.removeSurrounding("<recite ", ">"))
                step.startsWith("<notification ") -> notification(step.removeSurrounding("<notification ", ">"))
                '=' in step -> step.split('=', limit = 2).let { (label, text) -> field(label.trim()).apply { requestFocus(); setText(text); setSelection(text.length) } }
                else -> tap(step)
            }
            System.err.println("step '$step'")
            settle(wait)
        }
        if (activities.isEmpty()) { System.err.println("the app has closed"); return }
        System.err.println("showing ${top.javaClass.name}; visible texts:")
        windows().forEach { root -> Screens.texts(root).forEach { System.err.println("  $it") } }
        notifications().forEach { System.err.println("notification: $it") }
        val png = File(System.getProperty("png", "target/screen.png"))
        screenshot(png)
        System.err.println("screenshot: ${png.absolutePath}")
    }

    /** Shows the activity the intent names on top of the others, as the device's activity manager does. */
    private fun open(intent: Intent) {
        val name = intent.component?.className ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo
            ?.takeIf { it.packageName == app.packageName }?.name ?: return System.err.println("left to the system: $intent")
        val below = activities.indexOfLast { it.get().javaClass.name == name }
        if (below >= 0 && intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) {
            while (activities.size > below + 1) activities.removeLast().pause().stop().destroy()
            if (intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0) { activities.last().newIntent(intent).resume(); return }
            activities.removeLast().pause().stop().destroy()
        }
        activities.lastOrNull()?.pause()
        @Suppress("UNCHECKED_CAST")
        activities += Robolectric.buildActivity(Class.forName(name) as Class<out Activity>, intent).setup()
        activities.getOrNull(activities.size - 2)?.stop()
        System.err.println("opened $name")
    }

    /** Runs the main looper and what the device does meanwhile: started activities and services, finished activities. */
    private fun settle(wait: Long) {
        Screens.idle(wait)
        for (round in 0 until 20) {
            var changed = false
            generateSequence { shadowOf(app).nextStoppedService }.forEach { services[it.component!!.className]?.let { s -> s.get().stopSelf() } }
            services.entries.removeAll { (_, s) -> shadowOf(s.get()).isStoppedBySelf.also { if (it) { s.destroy(); changed = true; System.err.println("service ${s.get().javaClass.simpleName} stopped") } } }
            generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
                val name = intent.component!!.className
                @Suppress("UNCHECKED_CAST")
                val service = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<out Service>, intent).create() }
                service.withIntent(intent).startCommand(0, ++startId)
                System.err.println("service ${name.substringAfterLast('.')} started ${intent.action ?: ""}")
                changed = true
            }
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { open(it); changed = true }
            while (activities.isNotEmpty() && top.isFinishing) {
                activities.removeLast().pause().stop().destroy()
                activities.lastOrNull()?.restart()?.resume()
                changed = true
            }
            notifications().filter(posted::add).forEach { System.err.println("notification posted: $it") }
            if (shadowOf(app).shownToasts.size > toasts) System.err.println("toast: ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}")
            toasts = shadowOf(app).shownToasts.size
            if (!changed) return
            Screens.idle(wait)
        }
    }

    /** The notifications in the shade, as title · text. */
    private fun notifications() = app.getSystemService(NotificationManager::class.java)!!.activeNotifications.map {
        "${it.notification.extras.getCharSequence(Notification.EXTRA_TITLE)} · ${it.notification.extras.getCharSequence(Notification.EXTRA_TEXT)}"
    }

    /** The shown windows, the top one first, down to the current activity's own. */
    private fun windows(): List<View> {
        val global = WindowManagerGlobal.getInstance()
        val roots = global.viewRootNames.map { global.getRootView(it) }
        return roots.drop(roots.indexOf(top.window.decorView).coerceAtLeast(0)).filter { it.isShown }.reversed()
    }

    /** A tap on the text: the nearest clickable view holding it, an item of the list holding it, or else a notification. */
    private fun tap(text: String) {
        val v = windows().firstNotNullOfOrNull { Screens.find(it, text) } ?: windows().firstNotNullOfOrNull { Screens.find(it, text, partial = true) }
            ?: return notification(text)
        var at: View = v
        while (true) {
            val parent = at.parent
            if (parent is AdapterView<*> && parent !is Spinner) {
                val position = parent.getPositionForView(at)
                parent.performItemClick(at, position, parent.getItemIdAtPosition(position)); return
            }
            if (at.isClickable || parent !is View) { (if (at.isClickable) at else v).performClick(); return }
            at = parent
        }
    }

    /** A tap on the posted notification titled [text], or else holding it: its content intent is sent. */
    private fun notification(text: String) {
        val shade = app.getSystemService(NotificationManager::class.java)!!
        val posted = shade.activeNotifications.firstOrNull { it.notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == text }
            ?: shade.activeNotifications.firstOrNull { n ->
                listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).any { n.notification.extras.getCharSequence(it)?.contains(text) == true }
            } ?: error("no view or notification with text '$text'")
        posted.notification.contentIntent.send()
        if (posted.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) shade.cancel(posted.tag, posted.id)
    }

    /** The shown field whose hint is [label], or the first field after a text reading [label]. */
    private fun field(label: String): EditText {
        val ordered = windows().flatMap(AcademyFixture::views).filter { it.isShown }
        ordered.filterIsInstance<EditText>().firstOrNull { it.hint?.toString() == label }?.let { return it }
        ordered.filterIsInstance<EditText>().firstOrNull { it.hint?.contains(label) == true }?.let { return it }
        val after = ordered.indexOfFirst { it is TextView && it !is EditText && it.text.contains(label) }
        return ordered.drop(after + 1).filterIsInstance<EditText>().firstOrNull().takeIf { after >= 0 } ?: error("no field with hint or label '$label'")
    }

    /** The user recites [words], taking their time: a listening speech recogniser, a recording and an AudioRecord under way hear them. */
    private fun recite(words: String) {
        Microphone.recited = words
        Heard.say(words)
        Screens.waitFor(60_000) { !Heard.saying }
        ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { recognizer ->
            if (!shadowOf(recognizer).isDestroyed && heardBy.add(recognizer))
                shadowOf(recognizer).triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words)) })
        }
    }

    /**
     * The microphone's part in a MediaRecorder recording: when it stops, the file holds what the microphone heard (the
     * recited words, or else silence) as an MPEG-4 audio container whose data stands for it, and MediaPlayer plays it
     * for as long as it was recorded. The recognition stand-in, when it runs, is given recited words as that recording's
     * reference transcript, as its operator would.
     */
    @Implements(MediaRecorder::class)
    class Microphone : ShadowMediaRecorder() {
        private var began = 0L

        @Implementation
        override fun start() { super.start(); began = android.os.SystemClock.uptimeMillis() }

        @Implementation
        override fun stop() {
            super.stop()
            val words = recited?.toByteArray()
            recited = null
            val recording = RecitePiecesTest.m4a(4096) { if (words == null) 0 else words[it % words.size] }
            File(outputPath).writeBytes(recording)
            recorded[outputPath] = (android.os.SystemClock.uptimeMillis() - began).toInt().coerceAtLeast(1)
            if (words != null) runCatching { Stubs.transcript(recording, String(words)) }
        }

        companion object {
            var recited: String? = null
            /** Each recording's path and length in milliseconds. */
            val recorded = mutableMapOf<String, Int>()
        }
    }

    /** A device's audio output: a playing track takes its frames in real time (Robolectric's counts them played when written). */
    @Implements(AudioTrack::class)
    class RealTimeAudioTrack : ShadowAudioTrack() {
        @RealObject private lateinit var track: AudioTrack
        private var since = 0L
        @Implementation override fun play() { super.play(); since = System.nanoTime() }
        @Implementation override fun getPlaybackHeadPosition(): Int =
            if (since == 0L) 0 else minOf(super.getPlaybackHeadPosition().toLong(), (System.nanoTime() - since) * track.sampleRate / 1_000_000_000).toInt()
    }

    /** A device's PDF renderer: PDFBox reads the document the app hands over, and draws its pages. */
    @Implements(PdfRenderer::class)
    class PdfDocument {
        @RealObject private lateinit var renderer: PdfRenderer
        private lateinit var input: ParcelFileDescriptor
        lateinit var pdf: PDDocument

        @Implementation fun __constructor__(input: ParcelFileDescriptor) { this.input = input; pdf = Loader.loadPDF(FileInputStream(input.fileDescriptor).readAllBytes()) }
        @Implementation fun getPageCount() = pdf.numberOfPages
        @Implementation fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, renderer), ClassParameter.from(Int::class.javaPrimitiveType, index))
        @Implementation fun close() { pdf.close(); input.close() }
    }

    /** A page of [PdfDocument], in points; rendering fills the app's bitmap with the page drawn at the bitmap's width. */
    @Implements(PdfRenderer.Page::class)
    class PdfPage {
        private lateinit var document: PdfDocument
        private var index = 0
        private val box get() = document.pdf.getPage(index).mediaBox

        @Implementation fun __constructor__(renderer: PdfRenderer, index: Int) { document = Shadow.extract(renderer); this.index = index }
        @Implementation fun getWidth() = box.width.toInt()
        @Implementation fun getHeight() = box.height.toInt()
        @Implementation fun render(bitmap: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
            val image = PDFRenderer(document.pdf).renderImage(index, bitmap.width / box.width)
            val w = minOf(image.width, bitmap.width)
            val h = minOf(image.height, bitmap.height)
            bitmap.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h)
        }
        @Implementation fun close() {}
    }

    /**
     * The microphone as an AudioRecord hears it: 16 kHz 16-bit PCM arriving as the device's clock runs, silent but for
     * recited words. They come in the form the offline recogniser's stand-in reads: each letter's token id n (the app's
     * offline_quran/tokens.txt) held for 60 ms of samples at level n × 1000 and a 20 ms blank after it, with "▁" between
     * words; the silence after them ends the utterance.
     */
    object Heard : ShadowAudioRecord.AudioRecordSourceProvider {
        private val sources = WeakHashMap<AudioRecord, Source>()
        @Synchronized override fun get(record: AudioRecord) = sources.getOrPut(record) { Source() }

        /** Says [words] into each AudioRecord that is recording. */
        @Synchronized fun say(words: String) {
            val ids = RuntimeEnvironment.getApplication().assets.open("offline_quran/tokens.txt").bufferedReader().readLines()
                .associate { it.substringBeforeLast(' ') to it.substringAfterLast(' ').toInt() }
            val pcm = words.trim().split(Regex("\\s+")).joinToString("▁").mapNotNull { ids[it.toString()] }
                .flatMap { id -> List(960) { (id * 1000).toShort() } + List(320) { 0.toShort() } }
            recording().forEach { it.pending.addAll(pcm) }
        }

        /** Whether words are still being said into a recording AudioRecord. */
        val saying get() = synchronized(this) { recording().any { it.pending.isNotEmpty() } }
        private fun recording() = sources.filterKeys { it.recordingState == AudioRecord.RECORDSTATE_RECORDING }.values

        class Source : ShadowAudioRecord.AudioRecordSource {
            val pending = ConcurrentLinkedQueue<Short>()
            private val began = android.os.SystemClock.uptimeMillis()
            private var samples = 0L

            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                samples += size / 2
                while (android.os.SystemClock.uptimeMillis() - began < samples / 16) Thread.sleep(5)
                for (i in 0 until size / 2) (pending.poll()?.toInt() ?: 0).let { data[offset + 2 * i] = it.toByte(); data[offset + 2 * i + 1] = (it shr 8).toByte() }
                return size / 2 * 2
            }
        }
    }

    /**
     * The device's speech engine: it starts, has an offline male voice for English, Urdu and Arabic, and says (prints)
     * what it is given; Robolectric's shadow then calls the utterance's onStart and onDone, as a device does at its end.
     */
    @Implements(TextToSpeech::class)
    class Speaker : ShadowTextToSpeech() {
        @Implementation override fun initTts(): Int {
            listOf(Locale.ENGLISH, Locale("ur", "PK"), Locale("ar")).forEach {
                addLanguageAvailability(it)
                addVoice(Voice("${it.language}-x-male-local", it, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
            }
            Handler(Looper.getMainLooper()).post { onInitListener?.onInit(TextToSpeech.SUCCESS) }
            return super.initTts()
        }

        @Implementation override fun speak(text: CharSequence, queueMode: Int, params: Bundle?, utteranceId: String?): Int {
            System.err.println("spoken: $text")
            return super.speak(text, queueMode, params, utteranceId)
        }
    }

    /** Time moves on to the next alarm the app has set, and the alarm goes off. */
    private fun alarm() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val next = alarms.peekNextScheduledAlarm() ?: error("the app has set no alarm")
        val now = if (next.type == AlarmManager.RTC || next.type == AlarmManager.RTC_WAKEUP) System.currentTimeMillis() else android.os.SystemClock.elapsedRealtime()
        ShadowSystemClock.advanceBy(Duration.ofMillis((next.triggerAtTime - now).coerceAtLeast(0)))
        System.err.println("time moves on ${(next.triggerAtTime - now) / 60_000} min to the alarm")
        alarms.fireAlarm(next)
    }

    /** Robolectric's MediaPlayer plays a WAV source (file, raw resource or http) for the length its header gives, and a recording for its length. */
    private fun playsWav() {
        val lengths = mutableMapOf<String, Int>()
        DataSource.setFileDescriptorTransform { fd, offset ->
            "fd:${System.identityHashCode(fd)}@$offset".also { key ->
                val head = ByteBuffer.allocate(4096)
                FileInputStream(fd).channel.read(head, offset)
                wavMillis(head.array().inputStream())?.let { lengths[key] = it }
            }
        }
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            val name = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String
            val millis = lengths[name] ?: Microphone.recorded[name] ?: try {
                wavMillis(if (name.startsWith("http")) URL(name).openStream() else File(name).inputStream())
            } catch (e: Exception) { null }
            millis?.let { ShadowMediaPlayer.MediaInfo(it, 0) }
        }
    }

    /** A WAV stream's length in milliseconds: its data chunk's size over the fmt chunk's byte rate. */
    private fun wavMillis(input: InputStream): Int? = input.use {
        val head = ByteBuffer.wrap(it.readNBytes(4096)).order(ByteOrder.LITTLE_ENDIAN)
        if (head.limit() < 12 || head.getInt(0) != 0x46464952 || head.getInt(8) != 0x45564157) return null
        var at = 12
        var rate = 0
        while (at + 8 <= head.limit()) {
            val size = head.getInt(at + 4)
            when (head.getInt(at)) {
                0x20746d66 -> rate = head.getInt(at + 16)
                0x61746164 -> return if (rate > 0) (size * 1000L / rate).toInt() else null
            }
            at += 8 + size + (size and 1)
        }
        null
    }

    /** The activity's window with the windows above it (dialogs centred, pop-ups where they stand). */
    private fun screenshot(file: File) {
        val decor = top.window.decorView
        val shot = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(shot)
        windows().reversed().forEach { root ->
            canvas.save()
            val params = root.layoutParams as? WindowManager.LayoutParams
            if (root !== decor && params != null) {
                if (params.gravity and Gravity.TOP == Gravity.TOP) canvas.translate(params.x.toFloat(), params.y.toFloat())
                else { canvas.drawColor(0x80000000.toInt()); canvas.translate((decor.width - root.width) / 2f, (decor.height - root.height) / 2f) }
            }
            root.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

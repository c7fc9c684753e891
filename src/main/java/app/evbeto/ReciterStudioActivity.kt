/*
 * Runs a Quran reader that keeps one current surah and ayah, shows it in a WebView Mushaf or an
 * Indo-Pak panel, and plays the chosen reciter's surah recording. select() is the hub: Mushaf
 * taps, the panel, Previous/Next and the playback follower all go through it. When the surah
 * changes it hands off to openSurah(), which reloads the page and timings and calls select()
 * again. Only one player exists at a time; its listeners and the follower act only while it is
 * current, and stopAudio() tears both down.
 */
package app.evbeto

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Quran reader with Sheikh audio: the highlighted Mushaf of one surah (or the Indo-Pak page with
 * `indo_pak`), the Sheikh chosen from reciters.json, ayah or surah playback followed through the
 * reciter's verified timings, and surah downloads where the other screens look for them.
 */
class ReciterStudioActivity : Activity() {
    /** One ayah's span in the surah recording, from reciter_timings/<slug>.json rows [ayah, startMs, endMs]. */
    data class TimedAyah(val ayah: Int, val start: Int, val end: Int)

    private val green = Color.rgb(4, 58, 47)
    private val green2 = Color.rgb(12, 94, 73)
    private val cream = Color.rgb(250, 246, 235)
    private val ink = Color.rgb(29, 48, 42)
    private val muted = Color.rgb(101, 118, 106)

    private lateinit var quran: QuranRepository
    private lateinit var reciters: JSONArray
    private val main = Handler(Looper.getMainLooper())
    /**
     * Caches the generated Mushaf HTML per surah, so reopening a surah skips regenerating it.
     */
    private val pages = DecodedPageCache()
    private var surah = 1
    private var ayah = 1
    private var reciterIndex = 0
    private var player: FastQuranAudioPlayer? = null
    /**
     * Timings for the current surah and reciter, sorted by start; empty when none could be loaded.
     */
    private var timings: List<TimedAyah> = emptyList()
    /**
     * The repeating runnable of the current playback, kept so stopAudio can cancel it.
     */
    private var follower: Runnable? = null
    private var downloading = false
    /**
     * Set in onDestroy; posted and background callbacks check it before touching views.
     */
    private var dead = false

    private lateinit var heading: TextView
    private lateinit var surahButton: TextView
    private lateinit var reciterButton: TextView
    private lateinit var downloadButton: TextView
    private lateinit var status: TextView
    private lateinit var ayahLabel: TextView
    private lateinit var ayahText: TextView
    private lateinit var mushaf: WebView
    private var indo: IndoPakReaderPanel? = null
    private lateinit var urduText: TextView
    private val urdu by lazy { UrduQuranSources(this) }
    private var urduOn = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = green
        window.navigationBarColor = green
        // If the repository throws, an error screen replaces the layout and onCreate returns early
        // with the lateinit views unset; stopAudio and onDestroy check isInitialized for that
        // case.
        quran = try {
            QuranRepository(this)
        } catch (error: Exception) {
            setContentView(TextView(this).apply { text = "Quran content blocked for your safety.\n\nIntegrity verification failed.\n" + (error.message ?: ""); textSize = 18f; setTextColor(Color.RED); setPadding(30, 70, 30, 30) })
            return
        }
        reciters = JSONArray(assets.open("reciters.json").bufferedReader().use { it.readText() })
        val prefs = getSharedPreferences("progress", MODE_PRIVATE)
        // Clamps the saved index into the list: a stored 7 with five reciters becomes 4.
        reciterIndex = prefs.getInt("reciter_index", 0).coerceIn(0, reciters.length() - 1)
        // An assignment opens at its own surah and ayah; otherwise the reader resumes where it was left.
        surah = (if (intent.hasExtra("assignment_surah")) intent.getIntExtra("assignment_surah", 1) else prefs.getInt("last_surah", 1)).coerceIn(1, 114)
        // The ayah is clamped only after the surah, because its upper bound is that surah's ayah
        // count.
        ayah = (if (intent.hasExtra("assignment_surah")) intent.getIntExtra("assignment_ayah", 1) else prefs.getInt("last_ayah", 1)).coerceIn(1, quran.ayat(surah).size)

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(cream) }
        val header = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(green); setPadding(dp(16), dp(14), dp(16), dp(12)) }
        header.addView(tv("Quran Reader · Sheikh Audio", 20f, Color.WHITE, true))
        heading = tv("", 13f, Color.rgb(210, 173, 94)); header.addView(heading)
        root.addView(header)

        val controls = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12), dp(10), dp(12), dp(6)) }
        surahButton = action("", false) { chooseSurah() }
        reciterButton = action("", false) { chooseReciter() }
        controls.addView(row(surahButton, reciterButton))
        controls.addView(row(action("▶ Ayah") { playAyah() }, action("▶ Surah") { playSurah() }, action("■ Stop", false) { stopAudio("Stopped") }))
        downloadButton = action("", false) { download() }
        // Previous and Next pass ayah ∓ 1 and select clamps it, so Previous at ayah 1 stays on
        // ayah 1 instead of moving to the previous surah.
        controls.addView(row(action("‹ Previous", false) { select(surah, ayah - 1, true) }, downloadButton, action("Next ›", false) { select(surah, ayah + 1, true) }))
        status = tv("Tap an ayah in the Mushaf to choose it", 12f, muted); controls.addView(status)
        root.addView(controls)

        val card = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(14), dp(10), dp(14), dp(10)); background = shape(Color.WHITE, 16, Color.rgb(234, 227, 208)) }
        ayahLabel = tv("", 12f, green2, true)
        val urduToggle = tv("Urdu translation & tafsir: OFF", 12f, green2, true).apply { gravity = Gravity.END }
        // Flips the flag, relabels the toggle and lets showUrdu either hide the Urdu text or fill
        // it.
        urduToggle.setOnClickListener { urduOn = !urduOn; urduToggle.text = "Urdu translation & tafsir: " + if (urduOn) "ON" else "OFF"; showUrdu() }
        card.addView(row(ayahLabel, urduToggle))
        ayahText = tv("", 22f, ink).apply { textDirection = View.TEXT_DIRECTION_RTL }
        urduText = tv("", 15f, ink).apply { textDirection = View.TEXT_DIRECTION_RTL; visibility = View.GONE }
        val verseColumn = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(ayahText); addView(urduText) }
        // The verse and its Urdu text scroll inside a fixed 96 dp box.
        card.addView(ScrollView(this).apply { addView(verseColumn) }, LinearLayout.LayoutParams(-1, dp(96)))
        root.addView(card, LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(12), 0, dp(12), dp(8)) })

        mushaf = WebView(this).apply {
            @Suppress("SetJavaScriptEnabled")
            settings.javaScriptEnabled = true
            setBackgroundColor(cream)
            // Registers MushafBridge with the page's script under the name HifzReader.
            addJavascriptInterface(MushafBridge(), "HifzReader")
            // A highlight asked for while the page was still loading is given again once it is there.
            webViewClient = object : WebViewClient() {
                // Reads the surah and ayah fields at the moment loading finishes, so the latest
                // selection is the one highlighted and scrolled to.
                override fun onPageFinished(view: WebView, url: String?) = view.evaluateJavascript("hifzHighlight($surah,$ayah,true)", null)
            }
        }
        root.addView(mushaf, LinearLayout.LayoutParams(-1, 0, 1f))
        // The Indo-Pak 13-line Mushaf (assignments' indo_pak) takes the place of the default Mushaf.
        if (intent.getBooleanExtra("indo_pak", false)) {
            mushaf.visibility = View.GONE
            // A plain tap in the panel selects its ayah without scrolling and ignores the word
            // index.
            indo = IndoPakReaderPanel(this) { s, a, _ -> select(s, a, false) }.apply {
                onExactWordTap = { s, a, w -> select(s, a, false); status.text = "Word $w · ${quran.title(s)} · Surah $s · Ayah $a" }
                root.addView(this, LinearLayout.LayoutParams(-1, 0, 1f))
            }
        }
        setContentView(root)
        // surah already holds the start surah here, so openSurah does not stop any audio; it only
        // loads the page and selects the ayah.
        openSurah(surah, ayah)
        // The panel opens after the first selection has been made.
        indo?.open()
    }

    /** Called from mushaf_reader.html when an ayah is tapped. */
    private inner class MushafBridge {
        @JavascriptInterface
        fun openAyah(s: Int, a: Int) { main.post { if (!dead) select(s, a, true) } }
    }

    private fun openSurah(s: Int, a: Int) {
        // A different surah stops the audio, because the recording and its timings belong to the
        // old surah.
        if (s != surah) stopAudio("")
        surah = s
        val html = pages.getOrPut(s) { MushafReadingHtml.document(this, quran, s) }
        // The asset base URL lets the generated HTML load bundled files by relative paths.
        mushaf.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null)
        timings = loadTimings(s)
        surahButton.text = "Surah $s: ${quran.title(s)} ▾"
        select(s, a, false)
    }

    /** Makes [a] the current ayah: highlights it, shows its text and saves it as the reading position. */
    private fun select(s: Int, a: Int, scroll: Boolean) {
        // Another surah goes through openSurah, which ends by calling select again with s equal to
        // surah.
        if (s != surah) { openSurah(s, a); return }
        // Clamps into the surah: a=0 becomes 1, and a=8 in a 7-ayah surah becomes 7.
        ayah = a.coerceIn(1, quran.ayat(s).size)
        val verse = quran.ayah(s, ayah)
        heading.text = "${quran.title(s)} · Ayah $ayah of ${quran.ayat(s).size}"
        ayahLabel.text = "Surah $s · Ayah $ayah"
        ayahText.text = HarakatColors.styled(verse?.original ?: "", true)
        mushaf.evaluateJavascript("hifzHighlight($s,$ayah,${if (scroll) "true" else "false"})", null)
        indo?.follow(s, ayah, 0)
        showUrdu()
        // Every selection, including those made while following playback, overwrites the saved
        // position.
        getSharedPreferences("progress", MODE_PRIVATE).edit().putInt("last_surah", s).putInt("last_ayah", ayah).apply()
        refreshReciter()
    }

    /** The verse's Urdu translation and Ibn Kathir tafsir, each only from its verified offline source. */
    private fun showUrdu() {
        urduText.visibility = if (urduOn) View.VISIBLE else View.GONE
        if (!urduOn) return
        // Captures the verse, so a late tafsir result is shown only if the same verse is still
        // selected, the toggle is still on and the activity is alive.
        val s = surah; val a = ayah
        val translation = "${UrduQuranSources.TRANSLATOR}: " + (urdu.translation(s, a) ?: "Verified Urdu translation unavailable")
        urduText.text = "$translation\n\n${UrduQuranSources.TAFSIR}: …"
        urdu.getTafsir(s, a) { text -> if (!dead && urduOn && s == surah && a == ayah) urduText.text = "$translation\n\n${UrduQuranSources.TAFSIR}: " + (text ?: "Verified tafsir unavailable") }
    }

    private fun chooseSurah() {
        val names = quran.surahs.map { "${it.id}. ${it.latin} · ${it.english} (${it.count})" }.toTypedArray()
        // The dialog index plus one is used as the surah number, opening at ayah 1.
        AlertDialog.Builder(this).setTitle("Select Surah · Hafs").setItems(names) { _, i -> openSurah(i + 1, 1) }.setNegativeButton("Cancel", null).show()
    }

    private fun chooseReciter() {
        val names = (0 until reciters.length()).map { reciters.getJSONObject(it).getString("name") }.toTypedArray()
        AlertDialog.Builder(this).setTitle("Choose Sheikh").setSingleChoiceItems(names, reciterIndex) { dialog, i ->
            reciterIndex = i
            // LiveQuranTeacherActivity plays the same Sheikh from this index.
            getSharedPreferences("progress", MODE_PRIVATE).edit().putInt("reciter_index", i).apply()
            // Stops playback, because both the recording and the timings belong to the old Sheikh;
            // the timings are then reloaded for the new slug.
            stopAudio("Sheikh: ${names[i]}")
            timings = loadTimings(surah)
            refreshReciter()
            dialog.dismiss()
        }.setNegativeButton("Cancel", null).show()
    }

    private fun reciter(): JSONObject = reciters.getJSONObject(reciterIndex)
    /** The reciter's folder on the recordings server; it also names the timing asset. */
    private fun slug() = reciter().getString("server").substringAfter("/audio/").substringBefore("/")
    /**
     * Pads to three digits: surah 2 gives "002.mp3".
     */
    private fun fileName(s: Int) = "%03d.mp3".format(Locale.US, s)
    /**
     * Keyed by the reciter's numeric id, not the slug, under the app's external Music folder.
     */
    private fun downloaded(s: Int) = File(getExternalFilesDir(Environment.DIRECTORY_MUSIC), "reciters/${reciter().getInt("id")}/${fileName(s)}")
    /** The recording's address: the reciter's folder on the recordings host set in resources. */
    private fun remote(s: Int) = getString(R.string.reciter_audio_base) + slug() + "/" + fileName(s)

    private fun refreshReciter() {
        reciterButton.text = "Sheikh: ${reciter().getString("name")} ▾"
        downloadButton.text = when {
            downloading -> "Downloading…"
            // A file counts as downloaded only above 2048 bytes, the same threshold play and
            // download use.
            downloaded(surah).let { it.exists() && it.length() > 2048 } -> "✓ Downloaded"
            else -> "⬇ Download"
        }
    }

    /**
     * Any error, such as a missing asset, a missing surah key or a malformed row, gives an empty
     * list; playAyah then refuses and playSurah starts at 0.
     */
    private fun loadTimings(s: Int): List<TimedAyah> = try {
        val rows = JSONObject(assets.open("reciter_timings/${slug()}.json").bufferedReader().use { it.readText() })
            .getJSONObject("surahs").getJSONObject(s.toString()).getJSONArray("ayahs")
        (0 until rows.length()).map { rows.getJSONArray(it).let { r -> TimedAyah(r.getInt(0), r.getInt(1), r.getInt(2)) } }.sortedBy { it.start }
    } catch (error: Exception) { emptyList() }

    private fun playAyah() {
        val timed = timings.firstOrNull { it.ayah == ayah }
        // An ayah with no timing, or with a span that is not positive, shows a message instead of
        // playing.
        if (timed == null || timed.end <= timed.start) { status.text = "Verified ayah timing unavailable for this Sheikh and surah"; return }
        play(timed.start, timed.end)
    }

    private fun playSurah() {
        // Surah playback starts at the current ayah's start, or at 0 when it has no timing.
        val start = timings.firstOrNull { it.ayah == ayah }?.start ?: 0
        play(start, null)
    }

    /** Plays the surah recording from [start] (to [end] for one ayah), the downloaded file when present. */
    private fun play(start: Int, end: Int?) {
        // Stops any earlier player first, so at most one plays.
        stopAudio("")
        val file = downloaded(surah)
        // A local file larger than 2048 bytes is preferred; otherwise the recording is streamed
        // from the remote address.
        val source = if (file.exists() && file.length() > 2048) file.absolutePath else remote(surah)
        val audio = FastQuranAudioPlayer(this)
        player = audio
        status.text = "Loading ${reciter().getString("name")} · ${quran.title(surah)}…"
        try {
            // Without an end the player sets no clip, so the whole recording loads and is sought to [start] once ready.
            audio.setDataSource(source, if (end == null) 0 else start, end)
        } catch (error: Exception) { stopAudio("Recording unavailable: ${error.javaClass.simpleName}"); return }
        audio.setOnPreparedListener {
            // A prepared callback from a player that has since been replaced is ignored.
            if (player !== it) return@setOnPreparedListener
            if (end == null) it.seekTo(start)
            it.start()
            status.text = "♫ ${reciter().getString("name")} · ${quran.title(surah)}" + if (file.exists()) " · offline" else " · streaming"
            indo?.setReciting(true)
            follow(it, end)
        }
        // The message uses whichever ayah is current when playback ends.
        audio.setOnCompletionListener { if (player === it) stopAudio("Finished · ${quran.title(surah)} · Ayah $ayah") }
        audio.setOnErrorListener { p, _, _ -> if (player === p) stopAudio("Sheikh audio unavailable. Download this surah or check the connection."); true }
        audio.prepareAsync()
    }

    /**
     * Moves the highlight to the ayah whose verified span holds the playback position. A clip's end is the
     * next ayah's start, so the position must stay before [end] to count.
     */
    private fun follow(audio: FastQuranAudioPlayer, end: Int?) {
        // Runs every 100 ms on the main thread until its player is replaced or the activity is
        // destroyed.
        val tick = object : Runnable {
            override fun run() {
                if (dead || player !== audio) return
                val position = audio.currentPosition
                // Because timings are sorted by start, this picks the latest-started ayah: with
                // spans 1:0–4000 and 2:4000–9000, position 5200 gives ayah 2.
                val current = timings.lastOrNull { it.start <= position }
                // select is called only when the ayah changes, so the same verse is not
                // re-highlighted every 100 ms.
                if (current != null && position < current.end && (end == null || position < end) && current.ayah != ayah) select(surah, current.ayah, true)
                main.postDelayed(this, 100)
            }
        }
        follower = tick
        main.post(tick)
    }

    private fun stopAudio(message: String) {
        // The follower is cancelled before the player is released, so it never reads a released
        // player.
        follower?.let { main.removeCallbacks(it) }; follower = null
        // Errors from stopping or releasing are ignored, so teardown always reaches player = null.
        player?.let { try { it.stop(); it.release() } catch (_: Exception) {} }
        player = null
        indo?.setReciting(false)
        // The isInitialized check covers a call from onDestroy after onCreate returned early.
        if (message.isNotEmpty() && ::status.isInitialized) status.text = message
    }

    /** Saves the surah recording to Music/reciters/<id>/<NNN>.mp3, where the teacher and classroom play it from. */
    private fun download() {
        val target = downloaded(surah)
        // A tap while a download runs, or when the file is already present, does nothing.
        if (downloading || (target.exists() && target.length() > 2048)) return
        downloading = true; refreshReciter()
        // The URL, the surah and the target are captured before the thread starts, so a later
        // surah change does not change what is saved or reported.
        val url = remote(surah); val s = surah
        status.text = "Downloading ${quran.title(s)}…"
        thread(name = "SurahDownload") {
            val result = try {
                target.parentFile?.mkdirs()
                // Writes to a .part file and renames it afterwards, so a partial download never
                // sits under the final name.
                val part = File(target.path + ".part")
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 8_500; connection.readTimeout = 12_000
                connection.setRequestProperty("User-Agent", "EvbeToAndroid/0.1")
                try {
                    // A non-200 response throws "HTTP <code>", which the outer catch turns into
                    // the failure text.
                    check(connection.responseCode == 200) { "HTTP ${connection.responseCode}" }
                    connection.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
                } finally { connection.disconnect() }
                check(part.length() > 2048 && part.renameTo(target)) { "incomplete file" }
                "Downloaded ${quran.title(s)} · ${target.length() / 1024} KB · plays offline"
            } catch (error: Exception) { "Download failed: ${error.message ?: error.javaClass.simpleName}" }
            // downloading is reset even after destroy; the status and button change only while the
            // activity is alive.
            runOnUiThread { downloading = false; if (!dead) { status.text = result; refreshReciter() } }
        }
    }

    override fun onDestroy() {
        // dead is set first, so posted callbacks stop before the views are torn down.
        dead = true
        stopAudio("")
        // The WebView is destroyed only if onCreate got far enough to create it.
        if (::mushaf.isInitialized) mushaf.destroy()
        indo?.close()
        super.onDestroy()
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    private fun shape(color: Int, radius: Int, stroke: Int? = null) = GradientDrawable().apply { setColor(color); cornerRadius = dp(radius).toFloat(); if (stroke != null) setStroke(dp(1), stroke) }
    private fun tv(s: String, size: Float, c: Int, bold: Boolean = false) = TextView(this).apply { text = s; textSize = size; setTextColor(c); if (bold) typeface = Typeface.DEFAULT_BOLD }
    /**
     * A primary action is white on green2; any other action is green text on a light fill with a
     * border.
     */
    private fun action(label: String, primary: Boolean = true, click: () -> Unit) = tv(label, 13f, if (primary) Color.WHITE else green, true).apply {
        gravity = Gravity.CENTER; maxLines = 1
        background = shape(if (primary) green2 else Color.rgb(236, 243, 235), 12, if (primary) null else Color.rgb(201, 223, 204))
        setPadding(dp(6), dp(10), dp(6), dp(10)); isClickable = true; setOnClickListener { click() }
    }
    private fun row(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        // Each view gets an equal share of the row's width (weight 1) with a 3 dp margin.
        views.forEach { addView(it, LinearLayout.LayoutParams(0, -2, 1f).apply { setMargins(dp(3), dp(3), dp(3), dp(3)) }) }
    }
}

/*
 * Runs the app's main screen: it loads the Quran text through QuranRepository, restores reading,
 * font and recording positions from the "progress" preferences, and builds every tab's body in
 * code through render. The first render builds a header, a scrolling body and a five-button bottom
 * bar; later renders only swap the body inside that scroll view and re-highlight the bar. Some
 * keys open other activities instead of a tab, such as "quran" and "sheikh" from render, the
 * Adhkar button, and several home cards. The Recite tab owns a MediaRecorder, a MediaPlayer, a
 * SpeechRecognizer and a main-thread ticker, and every path that leaves recording goes through
 * stopRecord so the recorder is released before another is made. Fields such as statusText,
 * resultText and prayerDashboard point at views of the current body; render clears them first so
 * callbacks that arrive later write nowhere on other tabs.
 */
package app.evbeto

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.time.LocalDate
import java.time.chrono.HijrahDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoField
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.min

/**
 * Keeps all screen state in fields and rebuilds views from them on each render, so a change to a
 * field only shows after the next render call.
 */
class MainActivity : Activity() {
    /**
     * Palette used as defaults by tv, action, panel and title; green also tints the system status
     * and navigation bars in onCreate.
     */
    private val green = Color.rgb(4, 58, 47)
    private val green2 = Color.rgb(12, 94, 73)
    private val gold = Color.rgb(210, 173, 94)
    private val cream = Color.rgb(250, 246, 235)
    private val ink = Color.rgb(29, 48, 42)
    private val muted = Color.rgb(101, 118, 106)
    /**
     * Assigned once in onCreate; if the repository constructor throws, onCreate returns before any
     * tab is rendered, so no other member reads it in that case.
     */
    private lateinit var quran: QuranRepository

    /**
     * Tab key from the last render call that reached a tab. setQuranSize and gotoAyah re-render
     * it, and updateStableNav compares it against stableTargets.
     */
    private var screen = "home"

    /**
     * Scaffold kept from the first full render; when both stableScroll and stableContent are set,
     * render takes the fast path that replaces only the body.
     */
    private var stableScroll: ScrollView? = null
    private var stableContent: LinearLayout? = null
    private var stableNav: LinearLayout? = null
    /**
     * Order must match the five nav buttons built in render, because updateStableNav pairs nav
     * child i with entry i.
     */
    private val stableTargets = listOf("home", "quran", "recite", "hifz", "adhkar")

    /**
     * One-based current surah and ayah, persisted as last_surah and last_ayah by saveProgress.
     */
    private var surah = 1
    private var ayah = 1
    private var readerStart = 0
    /**
     * When false the Hifz card hides the verse; gotoAyah and a new surah selection reset it so
     * each new ayah starts hidden.
     */
    private var revealHifz = false
    /**
     * Arabic text size in sp, kept within 19..48 by both onCreate and setQuranSize.
     */
    private var quranFontSp = 29
    private var recognizer: SpeechRecognizer? = null
    private var recorder: MediaRecorder? = null
    private var player: MediaPlayer? = null
    /**
     * Path of the last usable recording. startRecord sets it before recording starts, a failed
     * start or stop clears it, and at launch it is restored only for a cached file larger than
     * 1024 bytes.
     */
    private var recordFile: String? = null
    /**
     * True only between a successful MediaRecorder.start and the next stopRecord; the ticker ends
     * its own loop when it sees false.
     */
    private var recording = false
    private var statusText: TextView? = null
    private val recordingHandler = Handler(Looper.getMainLooper())
    private var startedAtMs: Long = 0
    /**
     * Marks that the pending microphone request came from startRecord, so only that request
     * resumes recording once granted.
     */
    private var afterPermissionRecord = false
    /**
     * Blocks a second transcription while one is running and switches the Recite labels to the
     * "analyzing" wording.
     */
    private var analyzingSaved = false

    /**
     * Ayah that was on screen when recording started; checkSavedRecording compares against this
     * pair, so moving to another ayah after recording keeps the original target.
     */
    private var recordedSurah = 1
    private var recordedAyah = 1

    private var prayerDashboard: PrayerDashboard? = null
    private var qiblaPanel: QiblaPanel? = null
    private var resultText: TextView? = null
    /**
     * Feedback text that survives re-renders; recite copies it into resultText each time the tab
     * is built.
     */
    private var asrMessage = "Android Arabic speech recognition is experimental. It cannot certify Tajweed."
    /**
     * Last words returned by a recognizer, shown under the feedback when not blank and cleared
     * when a new recording starts.
     */
    private var heardText = ""

    /**
     * Reposts itself every 300 ms while recording, showing elapsed seconds and a microphone level;
     * stopRecord removes it, and it also stops once recording is false.
     */
    private val recordTicker = object : Runnable {
        override fun run() {
            if (!recording) return
            // Uses elapsedRealtime, which keeps counting while the device sleeps, so the seconds
            // shown match the real recording time.
            val seconds = (SystemClock.elapsedRealtime() - startedAtMs) / 1000
            var level = 0
            // maxAmplitude gives the peak since the previous call, up to 32767, so dividing by 328
            // yields 0..99 to fit the "/ 100" label; for example 16384 / 328 = 49. Any exception
            // leaves the level at 0.
            try { level = (recorder?.maxAmplitude ?: 0) / 328 } catch (_: Exception) {}
            statusText?.text = "RECORDING  " + seconds.toString() + "s  |  microphone level " + level.toString() + " / 100"
            recordingHandler.postDelayed(this, 300)
        }
    }

    /**
     * Reads every saved value with clamping before the first render, so stale or edited
     * preferences cannot point past the text.
     */
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        window.statusBarColor = green
        window.navigationBarColor = green
        // If loading the text throws, the screen shows only the red message with the exception
        // text and onCreate returns, so nothing below runs.
        quran = try {
            QuranRepository(this)
        } catch (error: Exception) {
            val blocked = TextView(this).apply { text = "Quran content blocked for your safety.\n\nIntegrity verification failed.\n" + (error.message ?: ""); textSize = 18f; setTextColor(Color.RED); setPadding(30,70,30,30) }
            setContentView(blocked); return
        }
        val prefs = getSharedPreferences("progress", MODE_PRIVATE)
        // Ayah is clamped to the size of the already clamped surah, for example a saved ayah 300
        // in a surah of 286 ayat becomes 286.
        surah = prefs.getInt("last_surah", 1).coerceIn(1, 114)
        ayah = prefs.getInt("last_ayah", 1).coerceIn(1, quran.ayat(surah).size)
        quranFontSp = prefs.getInt("font_size_sp", 29).coerceIn(19, 48)
        // Recorded position falls back to the current reading position when it was never stored.
        recordedSurah = prefs.getInt("recorded_surah", surah).coerceIn(1, 114)
        recordedAyah = prefs.getInt("recorded_ayah", ayah).coerceIn(1, quran.ayat(recordedSurah).size)
        // Reuses the recording from an earlier session; files of 1024 bytes or less are treated as
        // failed recordings and ignored.
        val saved = File(cacheDir, "last_recitation.m4a")
        if (saved.exists() && saved.length() > 1024) recordFile = saved.absolutePath
        // Only the listed keys are honoured and anything else opens home; "qibla" and "prayers"
        // both end up in the same prayers body.
        val firstTab = intent?.getStringExtra("start_tab")?.takeIf { it in setOf("home", "hifz", "tajweed", "recite", "qibla", "prayers") } ?: "home"
        render(firstTab)
        // Test-only launch extras take effect only when the app is built debuggable, so other
        // builds ignore them.
        if ((applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0 && intent?.getBooleanExtra("__qa_open_reciter__", false) == true) {
            startActivity(Intent(this, ReciterStudioActivity::class.java))
        }
        if ((applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0 &&
            intent?.getBooleanExtra("__qa_probe_muaalem__", false) == true) {
            // Debug-only: inspect the on-device Tajweed model graph off the main thread and save the diagnostic.
            thread(name = "MuaalemOnPhoneGraphQA") {
                // Catches Throwable, not only Exception, so even errors while loading the model
                // turn into a diagnostic string instead of ending the app.
                val diagnostic = try {
                    val modelFile = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "tajweed_model/muaalem_tajweed_int8.onnx")
                    MuaalemOnDevice.inspectModel(modelFile)
                } catch (error: Throwable) {
                    "MODEL INFERENCE GRAPH FAILED: ${error.javaClass.simpleName}: ${error.message ?: "unknown"}"
                }
                // The diagnostic is always logged; writing it to filesDir is best effort and any
                // write failure is ignored.
                Log.i("HifzMuaalemQA", diagnostic)
                try { File(filesDir, "muaalem_onnx_diagnostic.txt").writeText(diagnostic) } catch (_: Exception) {}
            }
        }
    }
    /**
     * Stores the new intent with setIntent so later getIntent calls see it; a missing or unlisted
     * start_tab leaves the current screen as it is.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        intent.getStringExtra("start_tab")
            ?.takeIf { it in setOf("home", "quran", "recite", "hifz", "prayers", "qibla") }
            ?.let { render(it) }
    }
    /**
     * Reschedules the adhan and adhkar alarms on every resume, and refreshes the dashboard only
     * when the prayers body is showing, since prayerDashboard is null on other tabs.
     */
    override fun onResume() {
        super.onResume()
        AdhanScheduler.schedule(this)
        AdhkarAlarm.scheduleAll(this)
        prayerDashboard?.refresh()
    }

    /**
     * Converts dp to pixels and truncates, for example density 2.75 gives dp(16) = 44.
     */
    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()
    /**
     * Rounded background with corner radius in dp, plus a 1 dp border only when a stroke colour is
     * passed.
     */
    private fun shape(c: Int, r: Int = 16, stroke: Int? = null) = GradientDrawable().apply {
        setColor(c); cornerRadius = dp(r).toFloat(); if (stroke != null) setStroke(dp(1), stroke)
    }
    /**
     * Base text factory; size is in sp, and bold is applied on top of the view's current typeface.
     */
    private fun tv(s: String, size: Float = 16f, c: Int = ink, bold: Boolean = false, align: Int = Gravity.START) = TextView(this).apply {
        text = s; textSize = size; setTextColor(c); gravity = align; if (bold) setTypeface(typeface, Typeface.BOLD); includeFontPadding = true
    }
    private fun vspace(n: Int) = View(this).apply { layoutParams = LinearLayout.LayoutParams(1, dp(n)) }
    private fun column(pad: Int = 0) = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(pad),dp(pad),dp(pad),dp(pad)) }
    private fun row() = LinearLayout(this).apply { orientation=LinearLayout.HORIZONTAL; gravity=Gravity.CENTER_VERTICAL }
    /**
     * Adds a view at full width and wrap-content height with top and bottom margins given in dp.
     */
    private fun append(parent: LinearLayout, v: View, top: Int = 0, bottom: Int = 0) = parent.addView(v, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin=dp(top); bottomMargin=dp(bottom) })
    private fun panel() = column(16).apply { background = shape(Color.WHITE, 19, Color.rgb(234,227,208)); elevation = dp(2).toFloat() }
    /**
     * Primary buttons are filled green with white text; secondary ones are pale with a border and
     * green text. The whole label is the click target.
     */
    private fun action(label: String, click: () -> Unit, primary: Boolean = true) = tv(label, 15f, if (primary) Color.WHITE else green, true, Gravity.CENTER).apply { background = shape(if (primary) green2 else Color.rgb(236,243,235), 14, if (primary) null else Color.rgb(201,223,204)); setPadding(dp(14),dp(14),dp(14),dp(14)); isClickable=true; setOnClickListener{ click() } }
    private fun title(parent: LinearLayout, heading: String, sub: String? = null) { append(parent, tv(heading, 23f, green, true), 8, 2); if (sub!=null) append(parent, tv(sub, 13f, muted), 0, 12) }
    private fun currentName() = quran.title(surah) + " · Ayah " + ayah

    /**
     * The dialog passes a zero-based index, so item i selects surah i + 1; the list is built from
     * quran.surahs in its given order.
     */
    private fun selectSurah(next: (Int) -> Unit) {
        val names = quran.surahs.map { "${it.id}. ${it.latin} (${it.count})" }.toTypedArray()
        AlertDialog.Builder(this).setTitle("Select Surah · Hafs").setItems(names) { _, i -> next(i + 1) }.setNegativeButton("Cancel", null).show()
    }
    /**
     * apply() writes asynchronously, so callers can re-render at once without waiting for disk.
     */
    private fun saveProgress() = getSharedPreferences("progress", MODE_PRIVATE).edit().putInt("last_surah", surah).putInt("last_ayah", ayah).apply()
    /**
     * Clamps into the surah's range, so "Next" on the last ayah stays put, for example 7 + 1 in a
     * seven-ayah surah stays 7; it then hides the Hifz text, saves and redraws the current tab.
     */
    private fun gotoAyah(n: Int) { ayah = n.coerceIn(1, quran.ayat(surah).size); revealHifz = false; saveProgress(); render(screen) }

    /**
     * Maps a tab key to the builder for its body; "qibla" reuses prayers, and unknown keys show
     * home. render redirects "quran" and "sheikh" before they can reach here.
     */
    private fun fillMainContent(next: String, body: LinearLayout) {
        when (next) {
            "home" -> home(body)
            "hifz" -> hifz(body)
            "tajweed" -> tajweed(body)
            "recite" -> recite(body)
            "prayers" -> prayers(body)
            "calendar" -> islamicCalendar(body)
            "qiraat" -> qiraat(body)
            "more" -> morePremium(body)
            "sources" -> sources(body)
            "qibla" -> prayers(body)
            "translation" -> placeholder(body, "Translations & Tafsir", "Reviewed sources are available through the Quran reader.")
            else -> home(body)
        }
    }

    /**
     * Asks for location only on the prayers or qibla tab, only when no manual city was chosen, and
     * only when neither fine nor coarse location is granted.
     */
    private fun requestLocationForTab(next: String) {
        if ((next == "prayers" || next == "qibla") &&
            !getSharedPreferences("qibla_location", MODE_PRIVATE).getBoolean("manual", false) &&
            checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            // Posted to the decor view so the request runs after the current layout pass; the
            // isFinishing check skips it if the activity is closing. The answer comes back as code
            // 71.
            window.decorView.post {
                if (!isFinishing) requestPermissions(arrayOf(
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                ), 71)
            }
        }
    }

    /**
     * Marks the nav button whose target equals screen; on tabs such as "calendar" or "more" no
     * button matches, so none is marked.
     */
    private fun updateStableNav() {
        val nav = stableNav ?: return
        for (i in 0 until minOf(nav.childCount, stableTargets.size)) {
            HifzPremium.selectNav(this, nav.getChildAt(i) as LinearLayout, stableTargets[i] == screen)
        }
    }

    /**
     * Every screen change goes through here; it is also the only place the scaffold is built.
     */
    private fun render(next: String) {
        // These keys never become a tab: recording is stopped without a redraw and the studio
        // activity opens with no transition, leaving screen unchanged.
        if (next == "quran" || next == "sheikh") {
            if (recording) stopRecord(false)
            startActivity(Intent(this, ReciterStudioActivity::class.java))
            overridePendingTransition(0, 0)
            return
        }
        // Any tab but Recite stops recording with refresh false, because stopRecord's refresh
        // would call render("recite") and pull the user back.
        if (next != "recite" && recording) stopRecord(false)
        screen = next
        // Clears view references from the old body so tickers and callbacks cannot update views
        // that are no longer shown; the builders below set them again.
        qiblaPanel = null
        prayerDashboard = null
        resultText = null
        statusText = null

        // Fast path: once the scaffold exists, only the scroll view's child is replaced and the
        // header and nav are kept.
        val existingScroll = stableScroll
        if (existingScroll != null && stableContent != null) {
            val newBody = column(16)
            fillMainContent(next, newBody)
            // Cancels running animations so a quick second tap cannot leave the previous fade
            // half-finished on screen.
            stableContent?.let { old -> old.animate()?.cancel() }
            existingScroll.animate().cancel()
            // A ScrollView holds one child, so the old body is removed before the new one is
            // added.
            existingScroll.removeAllViews()
            existingScroll.addView(newBody)
            stableContent = newBody
            // Scrolls back to the top, or the new body would open at the old body's scroll offset.
            existingScroll.scrollTo(0, 0)
            // Slide-in: the body starts 20 % opaque and 22 dp to the right, then eases to full
            // opacity at x = 0 over 230 ms.
            newBody.alpha = .2f
            newBody.translationX = dp(22).toFloat()
            newBody.animate().alpha(1f).translationX(0f).setDuration(230)
                .setInterpolator(DecelerateInterpolator()).start()
            updateStableNav()
            requestLocationForTab(next)
            return
        }

        // Full build, reached only on the first render after onCreate.
        val root = column().apply { setBackgroundColor(green) }
        // On API 30 and later, the root is padded by the status and navigation bar insets so the
        // header and nav are not hidden under system bars; the insets are passed on unconsumed.
        if (Build.VERSION.SDK_INT >= 30) root.setOnApplyWindowInsetsListener { v, insets ->
            v.setPadding(0, insets.getInsets(WindowInsets.Type.statusBars()).top, 0,
                insets.getInsets(WindowInsets.Type.navigationBars()).bottom); insets
        }
        // The home header is taller, with Arabic and English titles; other tabs get a smaller
        // one-line header.
        val header = column(if (next == "home") 14 else 17).apply {
            background = HifzPremium.gradient(this@MainActivity,
                intArrayOf(HifzPremium.deep, HifzPremium.forest), 0)
        }
        if (next == "home") {
            append(header, tv("حِفْظُ الْقُرْآنِ", 30f, gold, true, Gravity.CENTER), 3, 1)
            append(header, tv("Hifz Al Quran", 23f, Color.WHITE, true, Gravity.CENTER), 0, 2)
            append(header, tv(
                "Read  •  Recite  •  Memorize  •  Remember",
                11.5f, Color.rgb(239, 213, 158), false, Gravity.CENTER,
            ), 0, 8)
        } else {
            append(header, tv("HIFZ AL QURAN", 22f, gold, true), 2, 4)
            append(header, tv("Memorize  •  Recite  •  Improve", 12f, Color.WHITE), 0, 1)
        }
        root.addView(header, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        // isFillViewport stretches short bodies to the full height so the cream background reaches
        // the nav.
        val scroll = ScrollView(this).apply { isFillViewport = true; setBackgroundColor(cream) }
        val body = column(16); scroll.addView(body)
        // Zero height with weight 1 gives the scroll view all space between the header and the nav
        // bar.
        root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        fillMainContent(next, body)
        val nav = row().apply { setPadding(dp(6), dp(6), dp(6), dp(8)); background = HifzPremium.gradient(this@MainActivity,
            intArrayOf(HifzPremium.deep, HifzPremium.forest), 0) }
        // The five buttons, in the same order as stableTargets.
        listOf(Triple("🏠", "Home", "home"), Triple("📖", "Quran", "quran"),
            Triple("🎧", "Recite", "recite"), Triple("📚", "Hifz", "hifz"),
            Triple("🤲", "Adhkar", "adhkar")).forEach { (icon, label, target) ->
            val selected = screen == target || (target == "home" && screen == "home")
            val navItem = HifzPremium.navButton(this, icon, label, selected) {
                // Adhkar opens its own activity, so screen never becomes "adhkar"; the other
                // targets go through render.
                if (target == "adhkar") {
                    startActivity(Intent(this, AdhkarActivity::class.java))
                    overridePendingTransition(0, 0)
                } else render(target)
            }
            nav.addView(navItem, LinearLayout.LayoutParams(0, dp(54), 1f).apply {
                leftMargin = dp(2); rightMargin = dp(2)
            })
        }
        root.addView(nav)
        // Kept so every later render takes the fast path above.
        stableScroll = scroll
        stableContent = body
        stableNav = nav
        updateStableNav()
        setContentView(root)
        requestLocationForTab(next)
    }

    /**
     * Home and More cards either launch an activity or fall back to render with the same key, for
     * example "hifz", "prayers", "qibla" or "calendar"; "quran" reaches render and is sent to the
     * studio there.
     */
    private fun premiumFeatureOpen(target: String) = when (target) {
        "recite_listen", "voice_search" -> startActivity(Intent(this, ReciterStudioActivity::class.java))
        "teacher" -> startActivity(Intent(this, AcademyGateActivity::class.java))
        "adhkar" -> startActivity(Intent(this, AdhkarActivity::class.java))
        "tafsir" -> startActivity(Intent(this, ReciterStudioActivity::class.java))
        "tasbih" -> startActivity(Intent(this, AdhkarActivity::class.java).putExtra("start_mode", "tasbih"))
        "tajweed_teacher" -> startActivity(
            Intent(this, LiveQuranTeacherActivity::class.java).putExtra("lesson", "tajweed"),
        )
        "qaida" -> startActivity(Intent(this, QaidaActivity::class.java))
        else -> render(target)
    }

    /**
     * Builds the home body: a prayer strip, a resume pill, the feature grid and a "more" pill.
     */
    private fun home(body: LinearLayout) {
        // Tapping the prayer strip opens the Prayer Times tab.
        NextPrayerStrip(this).also {
            append(body, it, 4, 8)
            it.setOnClickListener { render("prayers") }
        }
        append(body, HifzPremium.pill(this,
            "📖  Continue ${quran.title(surah)}  •  Ayah $ayah     ›",
        ) { startActivity(Intent(this, ReciterStudioActivity::class.java)) }, 0, 10)
        // Ten cards in chunks of three give rows of 3, 3, 3 and 1; each cell has weight 1 and a
        // height of 128 dp.
        listOf(
            Triple("📖", "Quran Reader", "quran"), Triple("🎓", "Teacher Mode", "teacher"),
            Triple("📚", "Hifz", "hifz"), Triple("🤲", "Adhkar & Duas", "adhkar"),
            Triple("🕌", "Prayer Times", "prayers"), Triple("🧭", "Qibla Direction", "qibla"),
            Triple("📿", "Tasbih & Dhikr", "tasbih"), Triple("📅", "Islamic Calendar", "calendar"),
            Triple("🔤", "Qaida", "qaida"), Triple("📚", "Qirāʾāt", "qiraat"),
        ).chunked(3).forEach { cards ->
            val line = row()
            // A lone card gets an empty weighted view before it and another after it (see below),
            // so it sits centred in a three-column row.
            if (cards.size == 1) line.addView(View(this),
                LinearLayout.LayoutParams(0, dp(128), 1f))
            cards.forEach { (icon,label,target) ->
                line.addView(HifzPremium.iconCard(this, icon, label,
                    target == "adhkar",
                ) { premiumFeatureOpen(target) },
                LinearLayout.LayoutParams(0, dp(128), 1f).apply { setMargins(dp(3),dp(3),dp(3),dp(3)) })
            }
            // A row of two gets one trailing spacer, so its cards keep the width of the full rows.
            if (cards.size == 1 || cards.size == 2) line.addView(View(this),
                LinearLayout.LayoutParams(0, dp(128), 1f))
            append(body, line, 0, 5)
        }
        append(body, HifzPremium.pill(this,
            "المزيد • القراءات • المصادر • القاعدة    ›",
        ) { render("more") }, 10, 16)
    }

    /**
     * Links for Qaida, Qirāʾāt and sources; Qaida goes through premiumFeatureOpen, the others
     * render tabs.
     */
    private fun morePremium(body: LinearLayout) {
        title(body, "More Quran learning tools", "Existing modules are still available")
        append(body, HifzPremium.pill(this,
            "🔤 القاعدة • الحروف العربية والتدريب") { premiumFeatureOpen("qaida") }, 7)
        append(body, HifzPremium.pill(this, "📚 Qirāʾāt • Ten canonical readings") { render("qiraat") }, 8)
        append(body, HifzPremium.pill(this, "🛡️ Quran Sources & Integrity") { render("sources") }, 8)
    }

    /**
     * Converts today's ISO date with java.time's Hijrah chronology; the day of month is prepended
     * because the pattern gives only month and year.
     */
    private fun islamicCalendar(body: LinearLayout) {
        val today = LocalDate.now()
        val hijri = HijrahDate.from(today)
        // Locale.ENGLISH fixes month names and digits to English regardless of device language.
        val hijriText = hijri.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH))
        title(body, "Islamic Calendar", "Hijri date based on the device calendar")
        panel().apply {
            tv("📅", 54f, green, true, Gravity.CENTER).also { append(this, it, 2) }
            tv(
                "${hijri.get(ChronoField.DAY_OF_MONTH)} $hijriText",
                24f, green, true, Gravity.CENTER,
            ).also { append(this, it, 6) }
            tv(today.format(DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", Locale.ENGLISH)),
                15f, muted, false, Gravity.CENTER).also { append(this, it, 4) }
            tv(
                "Hijri dates may differ by local moon-sighting announcements.",
                12f, muted, false, Gravity.CENTER,
            ).also { append(this, it, 12) }
            append(this, action("Prayer Times & Qibla", { render("prayers") }, false), 15)
        }.also { append(body, it, 4, 10) }
    }

    /**
     * Keeps the dashboard so onResume and the location permission result can refresh the one on
     * screen.
     */
    private fun prayers(body: LinearLayout) {
        title(body, "Prayer Times & Qibla", "Five daily Salahs • Live countdown • Adhan")
        prayerDashboard = PrayerDashboard(this)
        append(body, prayerDashboard!!, 0, 12)
    }

    /**
     * Clamps before saving, for example 47 + 3 = 50 is stored as 48, then redraws the current tab
     * at the new size.
     */
    private fun setQuranSize(newSize: Int) {
        quranFontSp = newSize.coerceIn(19, 48)
        getSharedPreferences("progress", MODE_PRIVATE).edit().putInt("font_size_sp", quranFontSp).apply()
        render(screen)
    }

    private fun sheikhAudio(body: LinearLayout) {
        title(body, "Listen to the Sheikh", "Full Quran · Hafs 'an 'Asim")
        panel().apply {
            append(this, tv("Sheikh Ali Al-Hudhaify", 19f, green, true))
            append(this, tv("Official King Fahd Quran Printing Complex · Full-surah recordings", 14f, muted), 8)
            append(this, action("Open in-app Sheikh audio & Mushaf player", {
                startActivity(Intent(this@MainActivity, ReciterStudioActivity::class.java))
            }), 14)
            append(this,
                tv(
                    "Play or download authentic recordings entirely within this app. Ayah highlighting uses verified source timestamps. Word timing and Tajweed correction are still under development.",
                    12f,
                    muted,
                ), 12)
        }.also { append(body, it, 0, 13) }

        panel().apply {
            append(this, tv("Current surah", 17f, green, true))
            append(this, tv(quran.title(surah) + " (" + surah + ")", 16f, ink), 6)
            append(this, action("Choose Surah", {
                selectSurah {
                    surah = it
                    ayah = 1
                    readerStart = 0
                    saveProgress()
                    render("sheikh")
                }
            }, false), 10)
            append(this, action("Read this surah alongside the official audio", { render("quran") }, false), 10)
        }.also { append(body, it) }
    }

    // Outside surahs 1 and 9, the first four words of ayah 1 are split off as the
    // basmala so the reader can display it separately from the numbered verse.
    private fun verseAndBasmala(suraId: Int, verseNumber: Int, original: String): Pair<String?, String> {
        if (suraId == 1 || suraId == 9 || verseNumber != 1) return null to original
        // Group 1 takes four whitespace-separated tokens and group 2 the rest; a first ayah of
        // four tokens or fewer does not match, so it comes back whole with a null basmala.
        val match = Regex("^((?:\\S+\\s+){3}\\S+)\\s+(.+)$").find(original)
            ?: return null to original
        return match.groupValues[1] to match.groupValues[2]
    }

    private fun reader(body: LinearLayout) {
        title(body, "Quran · Uthmani", "Verified text file · Hafs · Verse-by-verse reader")
        append(body, action("Surah " + surah + ": " + quran.title(surah) + "   ▾", {
            selectSurah {
                surah = it; ayah = 1; readerStart = 0
                saveProgress(); render("quran")
            }
        }, false), 0, 10)
        append(body, tv("Source: Tanzil Project. Arabic text is locked and never edited by AI.", 12f, muted), 0, 9)

        val sizeBar = row()
        sizeBar.addView(action("A−", { setQuranSize(quranFontSp - 3) }, false),
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        sizeBar.addView(tv("Text size  " + quranFontSp + "sp", 14f, green, true, Gravity.CENTER),
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.5f))
        sizeBar.addView(action("A+", { setQuranSize(quranFontSp + 3) }, false),
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        append(body, sizeBar, 0, 12)
        append(body, action("Listen inside app • Reciters, downloads & highlighted Mushaf", {
            startActivity(Intent(this, ReciterStudioActivity::class.java))
        }, false), 0, 12)

        val ayaat = quran.ayat(surah)
        readerStart = readerStart.coerceIn(0, max(0, ayaat.size - 1))
        append(body, tv("Showing ayat " + (readerStart + 1) + "–" + min(readerStart + 12, ayaat.size) + " of " + ayaat.size, 13f, muted), 0, 12)

        ayaat.drop(readerStart).take(12).forEach { a ->
            panel().apply {
                val (basmala, text) = verseAndBasmala(surah, a.number, a.original)
                if (basmala != null) {
                    append(this, tv("BASMALA · unnumbered", 11f, muted, true), 0, 5)
                    append(this,
                        tv(basmala, (quranFontSp - 2).toFloat(), green, align = Gravity.RIGHT).apply {
                            textDirection = View.TEXT_DIRECTION_RTL
                        }, 4, 14)
                }
                append(this, tv("AYAH " + a.number, 12f, green2, true), 0, 5)
                append(this, tv(text, quranFontSp.toFloat(), ink, align = Gravity.RIGHT).apply {
                    textDirection = View.TEXT_DIRECTION_RTL; setLineSpacing(dp(9).toFloat(), 1.13f)
                }, 5, 12)
                val markText =
                    if (a.number == ayah) "Last read ✓"
                    else "Mark as last read"
                append(this, action(markText, {
                    ayah = a.number; saveProgress()
                    Toast.makeText(this@MainActivity, "Saved $surah:$ayah", Toast.LENGTH_SHORT).show()
                }, false))
            }.also { append(body, it, 0, 12) }
        }
        row().apply {
            addView(action("← Previous Ayat", {
                readerStart = max(0, readerStart - 12); render("quran")
            }, false), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(action("Next Ayat →", {
                readerStart = min(max(0, ayaat.size - 1), readerStart + 12); render("quran")
            }), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }.also { append(body, it, 3, 11) }
        row().apply {
            addView(action("← Prev Surah", {
                if (surah > 1) { surah--; ayah = 1; readerStart = 0; saveProgress(); render("quran") }
            }, false), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(action("Next Surah →", {
                if (surah < 114) { surah++; ayah = 1; readerStart = 0; saveProgress(); render("quran") }
            }, false), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }.also { append(body, it, 3, 14) }
    }

    /**
     * Memorization card: the verse stays hidden until revealed, and review marks are toggled per
     * ayah.
     */
    private fun hifz(body: LinearLayout) {
        title(body, "Hifz · Memorization", "Recite from memory, reveal and mark for revision")
        append(body, action("Select Surah: " + quran.title(surah) + "  ▾", {
            selectSurah { surah = it; ayah = 1; revealHifz = false; saveProgress(); render("hifz") }
        }, false), 0, 12)
        panel().apply {
            append(this, tv("AYA " + ayah + " / " + quran.ayat(surah).size, 13f, green2, true))
            // If the ayah is missing the text is empty, so revealing shows a blank line rather
            // than failing.
            val a = quran.ayah(surah, ayah)
            val fullVerse = a?.original ?: ""
            val (basmala, verseText) = verseAndBasmala(surah, ayah, fullVerse)
            // The basmala is shown only once the text is revealed, and above the verse, since
            // verseAndBasmala split it off.
            if (revealHifz && basmala != null) {
                append(this, tv("Basmala (before ayah; not numbered here)", 12f, muted), 12)
                append(this, tv(basmala, (quranFontSp - 3).toFloat(), green, align = Gravity.RIGHT).apply {
                    textDirection = View.TEXT_DIRECTION_RTL
                }, 4)
            }
            append(this, tv(if (revealHifz) verseText else "Recite this ayah from memory, then reveal.", if (revealHifz) quranFontSp.toFloat() else 18f, ink, align = Gravity.CENTER).apply {
                textDirection = View.TEXT_DIRECTION_RTL; setLineSpacing(dp(9).toFloat(), 1.15f)
            }, 22, 22)
            append(this, action(if (revealHifz) "Hide text" else "Reveal verified ayah", {
                revealHifz = !revealHifz; render("hifz")
            }), 0, 10)
            val prefs = getSharedPreferences("progress", MODE_PRIVATE)
            // Review marks are "surah:ayah" strings in one string set, for example "2:255".
            val reviewed = prefs.getStringSet("reviewed", emptySet()).orEmpty()
            val key = "$surah:$ayah"
            append(this, action(if (reviewed.contains(key)) "Reviewed ✓ (tap to undo)" else "Mark reviewed ✓", {
                // Works on a copy, since the set returned by getStringSet must not be modified in
                // place.
                val updated = reviewed.toMutableSet()
                // add returns false when the key is already there, so the same tap removes it,
                // toggling the mark.
                if (!updated.add(key)) updated.remove(key)
                getSharedPreferences("progress", MODE_PRIVATE).edit().putStringSet("reviewed", updated).apply(); render("hifz")
            }, false))
        }.also { append(body, it, 0, 13) }
        row().apply {
            addView(action("← Previous", { gotoAyah(max(1, ayah - 1)) }, false), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(action("Next Ayah →", { gotoAyah(ayah + 1) }), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }.also { append(body, it, 0, 14) }
        append(body, action("Practice this ayah with microphone", { render("recite") }, false), 0, 12)
        // Read again after the panel so the count includes a change made by the last tap.
        val reviewed = getSharedPreferences("progress", MODE_PRIVATE).getStringSet("reviewed", emptySet()).orEmpty()
        append(body, tv("${reviewed.size} ayah review marks saved on this device.", 12f, muted), 0)
    }

    /**
     * Static lesson cards for the harakat, then a list of later topics, plus a button to the model
     * installer.
     */
    private fun tajweed(body: LinearLayout) {
        title(body, "Tajweed Academy", "Begin with correct Harakat and Arabic-letter articulation")
        append(body, action("Install full Quran Muaalem v3.2 Tajweed AI model (836 MB)", {
            startActivity(Intent(this, TajweedModelInstallerActivity::class.java))
        }, false), 8, 14)
        listOf(
            Triple("بَ", "Zabar · Fathah", "A short 'a' vowel: ba."),
            Triple("بِ", "Zer · Kasrah", "A short 'i' vowel: bi."),
            Triple("بُ", "Pesh · Dammah", "A short 'u' vowel: bu."),
            Triple("بْ", "Sukoon · Jazm", "No short vowel follows the letter."),
            Triple("بّ", "Shaddah · Tashdeed", "Consonant is doubled, with articulation."),
            Triple("بًا", "Tanween", "A final 'an' sound in this example."),
        ).forEach { (glyph, name, meaning) ->
            panel().apply {
                row().apply {
                    addView(tv(glyph, 36f, green, true, Gravity.CENTER), LinearLayout.LayoutParams(dp(70), dp(63)))
                    column(2).apply { append(this, tv(name, 16f, green, true), 0); append(this, tv(meaning, 13f, muted), 4) }.also { addView(it, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)) }
                }.also { append(this, it) }
            }.also { append(body, it, 0, 9) }
        }
        title(body, "Next Tajweed lessons", "Learning overview · Audio examples pending review")
        // Topic cards share one "pending" note; none of them are clickable.
        listOf("Makharij and Sifat", "Madd — elongation", "Ghunnah — nasalization", "Ikhfa, Idgham and Iqlab", "Qalqalah", "Waqf and Ibtida").forEach {
            panel().apply { append(this, tv(it, 16f, green, true)); append(this, tv("Qualified teacher audio and correction lessons will be added after verification.", 12f, muted), 7) }.also { p -> append(body, p, 0, 9) }
        }
        append(body, action("Explore the ten Qirāʾāt", { render("qiraat") }), 9, 10)
    }

    /**
     * Lists the ten readers with two narrators each.
     */
    private fun qiraat(body: LinearLayout) {
        title(body, "The ten Qirāʾāt", "One Quran · Authentically transmitted readings")
        append(body, tv("Important: Qirāʾāt are distinct from melodic maqāmāt. The current installed Quran text is Hafs only. Other readings are not presented as verses until their individual official data has been verified.", 14f, muted), 0, 15)
        listOf("Nafiʿ al-Madani" to "Qalun · Warsh", "Ibn Kathir al-Makki" to "Al-Bazzi · Qunbul", "Abu ʿAmr al-Basri" to "Al-Duri · Al-Susi", "Ibn ʿAmir ash-Shami" to "Hisham · Ibn Dhakwan", "ʿAsim al-Kufi" to "Shuʿbah · Hafs (current)", "Hamzah az-Zayyat" to "Khalaf · Khallad", "Al-Kisaʾi" to "Abu al-Harith · Al-Duri", "Abu Jaʿfar" to "Ibn Wardan · Ibn Jammaz", "Yaʿqub al-Hadrami" to "Ruways · Rawh", "Khalaf al-ʿAshir" to "Ishaq · Idris").forEachIndexed { i, item ->
            panel().apply {
                append(this, tv("${i+1}. ${item.first}", 17f, green, true), 0)
                append(this, tv("Riwayāt: " + item.second, 13f, muted), 5)
                // Index 4 is the ʿAsim entry whose narrators include Hafs, the reading of the
                // loaded text, so it alone is marked as available.
                append(this, tv(if (i == 4) "Hafs Mushaf available" else "Verified Mushaf + teacher recordings required before activation", 12f, if (i==4) green2 else muted), 6)
            }.also { append(body, it, 0, 9) }
        }
        append(body, action("Read available Hafs Mushaf", { render("quran") }), 10, 10)
    }

    /**
     * Generic body with a title, a description panel and a button back to home.
     */
    private fun placeholder(body: LinearLayout, name: String, desc: String) {
        title(body, name)
        panel().apply { append(this, tv(desc, 16f, ink)) }.also { append(body, it, 0, 15) }
        append(body, action("Back to Home", { render("home") }))
    }

    /**
     * Static source notes; the buttons open their pages in an external viewer through ACTION_VIEW.
     */
    private fun sources(body: LinearLayout) {
        title(body, "Quran authenticity", "Pinned dataset · integrity checks · source citation")
        panel().apply {
            append(this, tv("Tanzil Project Uthmani text", 18f, green, true))
            append(this, tv("Hafs · 114 surahs · 6,236 ayahs", 14f, ink), 8)
            append(this, tv("SHA-256 verified when the app starts. The Quran text file cannot be edited by AI, recitation analysis or user controls.", 14f, muted), 10)
            append(this, tv("This build uses an ayah-by-ayah view, not the original printed Madinah page layout.", 13f, muted), 10)
            append(this, action("View Tanzil source & license", {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://tanzil.net/docs/Text_License")))
            }, false), 12)
        }.also { append(body, it, 0, 10) }
        panel().apply {
            append(this, tv("Official Mushaf & reciter sources", 17f, green, true))
            append(this, action("King Fahd Quran Complex", { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://qurancomplex.gov.sa/quran-dev/"))) }, false), 12)
            append(this, action("Official Sheikh recordings", { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://qurancomplex.gov.sa/quran-audios/"))) }, false), 9)
        }.also { append(body, it, 0, 15) }
    }

    /**
     * Shows the target ayah, the recording controls and the feedback panel; labels depend on
     * recording and analyzingSaved at the time of this render.
     */
    private fun recite(body: LinearLayout) {
        title(body, "Recite & Check", "Arabic word-sequence practice · Not certified Tajweed")
        append(body, action("Target: " + currentName() + "  ▾", {
            selectSurah { surah = it; ayah = 1; saveProgress(); render("recite") }
        }, false), 0, 8)
        // Without a stored ayah the body ends after the target button.
        val a = quran.ayah(surah, ayah) ?: return
        panel().apply {
            append(this, tv("VERIFIED AYAH $surah:$ayah", 12f, green2, true))
            val (basmala, text) = verseAndBasmala(surah, ayah, a.original)
            if (basmala != null) {
                append(this, tv("Basmala (separate from numbered ayah)", 11f, muted), 10)
                append(this, tv(basmala, (quranFontSp - 3).toFloat(), green, align = Gravity.RIGHT).apply {
                    textDirection = View.TEXT_DIRECTION_RTL
                }, 6)
            }
            append(this, tv(text, quranFontSp.toFloat(), ink, align = Gravity.RIGHT).apply { textDirection = View.TEXT_DIRECTION_RTL; setLineSpacing(dp(10).toFloat(), 1.16f) }, 10, 12)
        }.also { append(body, it, 0, 12) }
        panel().apply {
            append(this, tv("Your recitation", 18f, green, true))
            // startRecord and stopRecord both re-render Recite, so this label flips between Record
            // and Stop.
            append(this, action(if (recording) "Stop recording ■" else "Record my voice ●", { if (recording) stopRecord() else startRecord() }), 9)
            append(this, action("Play my recording ▶", { playRecord() }, false), 9)
            // The label changes while analyzing, and checkSavedRecording returns at once if a
            // check is already running.
            append(this, action(if (analyzingSaved) "Analyzing your saved audio..." else "CHECK MY SAVED RECORDING (LOCAL AI)", { checkSavedRecording() }), 9)
            append(this, tv("Transcribes your saved recording privately on your USB-connected Windows PC. Checks words only — not Tajweed.", 12f, muted), 8)
            append(this, action("Open LIVE AI Quran Teacher (no recording buttons)", {
                startActivity(Intent(this@MainActivity, LiveQuranTeacherActivity::class.java).putExtra("lesson", "teacher"))
            }, false), 9)
            append(this, action("Alternative Android recognition (experimental)", { checkSpeech() }, false), 7)
            // Reassigned on each render of this tab; the ticker, the recorder callbacks and the
            // analysis callbacks write to whichever view is current.
            statusText = tv(if (recording) "RECORDING: microphone active, tap Stop when finished." else if (analyzingSaved) "The local model is analyzing your saved recording." else "Record one ayah, Stop, then CHECK MY SAVED RECORDING. Keep the USB connection.", 12f, muted)
            append(this, statusText!!, 12)
        }.also { append(body, it, 0, 12) }
        panel().apply {
            append(this, tv("Speech recognition feedback", 17f, green, true))
            // Shows asrMessage, so the last result stays visible after the tab is rebuilt.
            resultText = tv(asrMessage, 14f, ink)
            append(this, resultText!!, 9)
            if (heardText.isNotBlank()) {
                append(this, tv("Recognizer heard:", 12f, muted), 12)
                append(this, tv(heardText, 23f, ink, align = Gravity.RIGHT).apply { textDirection = View.TEXT_DIRECTION_RTL }, 5)
            }
        }.also { append(body, it, 0, 12) }
        // Moves to the next ayah and redraws Recite; a recording made earlier keeps its own
        // target.
        append(body, action("Next Ayah →", { gotoAyah(ayah + 1) }, false), 0, 10)
        append(body, tv("This feature cannot identify Makharij, Madd, Ghunnah or other Tajweed mistakes yet. Those require a validated phonetic model and qualified Quran teachers.", 13f, muted), 0, 12)
    }

    /**
     * Needs the microphone permission first; on success it resets feedback, records the target
     * ayah and starts the ticker.
     */
    private fun startRecord() {
        // Without permission it flags the request as coming from recording and asks with code 19;
        // a grant resumes recording through onRequestPermissionsResult.
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { afterPermissionRecord=true; requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO),19); statusText?.text="Allow microphone access to start recording."; return }
        afterPermissionRecord=false
        if (recording) return
        try {
            // The recognizer and player are released first so no other audio object holds the
            // microphone or plays over the new take.
            recognizer?.cancel(); recognizer?.destroy(); recognizer = null
            player?.release(); player = null
            // Target ayah is saved before recording starts, so a later check compares against this
            // ayah even after the app restarts.
            recordedSurah = surah
            recordedAyah = ayah
            getSharedPreferences("progress", MODE_PRIVATE).edit()
                .putInt("recorded_surah", surah)
                .putInt("recorded_ayah", ayah)
                .apply()
            heardText = ""
            asrMessage = "Recording saved? Tap CHECK MY SAVED RECORDING for a basic Arabic word comparison."
            // The same cache file is overwritten each time, so only the latest recording is kept.
            val file = File(cacheDir, "last_recitation.m4a")
            recordFile = file.absolutePath
            // API 31 and later use the Context constructor; older versions only have the
            // no-argument one.
            val nextRecorder = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(this) else MediaRecorder()
            recorder = nextRecorder
            // The MediaRecorder state machine requires this order: source, format, encoder and its
            // settings, output file, prepare, start.
            nextRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            nextRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            nextRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            nextRecorder.setAudioEncodingBitRate(96_000)
            nextRecorder.setAudioSamplingRate(44_100)
            nextRecorder.setOutputFile(file.absolutePath)
            nextRecorder.prepare()
            nextRecorder.start()
            // Start time is taken right after start so the ticker's seconds count from the real
            // beginning.
            startedAtMs = SystemClock.elapsedRealtime()
            recording = true
            // Rendered after recording becomes true so the button reads Stop; the status text is
            // set afterwards because render replaced statusText.
            render("recite")
            statusText?.text = "RECORDING · microphone active"
            // Removing first keeps exactly one ticker chain even if one was still queued.
            recordingHandler.removeCallbacks(recordTicker)
            recordingHandler.post(recordTicker)
        } catch (e: Exception) {
            recordingHandler.removeCallbacks(recordTicker)
            recording = false
            try { recorder?.release() } catch (_: Exception) {}
            recorder = null
            recordFile = null
            statusText?.text = "Cannot start microphone: " + (e.message ?: "unknown error")
        }
    }
    /**
     * Always clears the ticker, the recorder and the recording flag; refresh decides whether
     * Recite is redrawn with a result message.
     */
    private fun stopRecord(refresh: Boolean = true) {
        recordingHandler.removeCallbacks(recordTicker)
        var stopped = false
        // stop throws when almost no audio was captured; release still runs in finally and the
        // recorder is cleared either way.
        try { recorder?.stop(); stopped = true } catch (_: Exception) {} finally { try { recorder?.release() } catch (_: Exception) {}; recorder = null; recording = false }
        // After a failed stop the path is dropped, so Play and Check refuse the unfinished file
        // until a new recording succeeds.
        if (!stopped) recordFile = null
        // render and onDestroy pass false, because redrawing Recite there would be wrong or
        // useless.
        if (refresh) {
            render("recite")
            statusText?.text = if (stopped) "Saved microphone recording. Press Play to hear it." else "Recording too short or failed. Please try again."
        }
    }
    /**
     * Replaces any previous player, prepares it on the calling thread and starts it; a missing
     * file shows a toast, and errors show in the status line.
     */
    private fun playRecord() { val p=recordFile; if (p==null || !File(p).exists()) { Toast.makeText(this,"Record first, then play your voice.", Toast.LENGTH_SHORT).show(); return }; try { player?.release(); player=MediaPlayer().apply { setDataSource(p); prepare(); start() }; statusText?.text="Playing your last recording." } catch (e: Exception) { statusText?.text="Playback error: "+e.message } }

    /**
     * The rectangle request is posted so it runs after layout, once width is known; it asks
     * parents to scroll the top 120 dp of the result into view.
     */
    private fun showRecitationResult(text: String) {
        resultText?.text = text
        resultText?.let { output -> output.post { output.requestRectangleOnScreen(Rect(0, 0, output.width, dp(120)), true) } }
    }

    /**
     * Sends the saved file for transcription and compares the words with the recorded target ayah,
     * not the one on screen.
     */
    private fun checkSavedRecording() {
        if (analyzingSaved) return
        // Stopping first finalizes the file; stopRecord's redraw happens before the checks below.
        if (recording) stopRecord()
        val path = recordFile
        if (path.isNullOrBlank() || !File(path).exists()) {
            asrMessage = "No saved voice recording found. Tap Record, recite one ayah, then Stop."
            resultText?.text = asrMessage
            return
        }

        // If the recorded ayah no longer resolves, the user is asked to record again.
        val verse = quran.ayah(recordedSurah, recordedAyah) ?: run {
            resultText?.text = "The original selected ayah is unavailable. Please record again."
            return
        }
        player?.release()
        player = null

        // The basmala part is dropped, so only the numbered verse is the expected text.
        val (_, expected) = verseAndBasmala(recordedSurah, recordedAyah, verse.original)
        // Set before the call so a second tap is ignored until the callback clears it.
        analyzingSaved = true
        val label = "${quran.title(recordedSurah)} ${recordedSurah}:${recordedAyah}"
        statusText?.text = "Analyzing on your Windows PC through USB. Keep the cable connected."
        resultText?.text = "Analyzing your saved recording for $label. No Tajweed verdict will be issued."

        // The callback clears the flag first; if both heard and error are null, the texts stay as
        // they were.
        LocalRecitationAnalyzer.transcribe(File(path)) { heard, error ->
            analyzingSaved = false
            when {
                error != null -> {
                    asrMessage = error
                    showRecitationResult(error)
                    statusText?.text = "No recitation result. Your recording remains saved on this phone."
                }
                heard != null -> {
                    heardText = heard
                    // Compares expected with heard, and the output puts the raw recognized words
                    // under the comparison.
                    val comparison = VerseChecker.compare(expected, heard)
                    val output = buildString {
                        append("Local Arabic word-sequence review for ").append(label).append(":\n")
                        append(comparison)
                        append("\n\nRecognized words (may contain AI errors):\n")
                        append(heard)
                    }
                    asrMessage = output
                    showRecitationResult(output)
                    statusText?.text = "Recognition completed. This does not evaluate Tajweed pronunciation."
                }
            }
        }
    }

    /**
     * Live recognition with the platform SpeechRecognizer, compared against the ayah on screen.
     */
    private fun checkSpeech() {
        // This permission request leaves afterPermissionRecord unset, so a grant only updates the
        // status and the user taps again to listen.
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO),19); return }
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            asrMessage = "Android live speech recognition is not accessible. Try CHECK MY SAVED RECORDING with the local Windows speech model over USB."
            resultText?.text = asrMessage
            return
        }
        // Recording is stopped first, since both need the microphone.
        if (recording) stopRecord()
        // Only one recognizer is kept; the previous one is destroyed before the new one replaces
        // it.
        recognizer?.destroy()
        val next = SpeechRecognizer.createSpeechRecognizer(this)
        recognizer=next
        // Position captured now, so moving to another ayah while listening does not change what is
        // compared.
        val pageSurah = surah
        val pageAyah = ayah
        val verse = quran.ayah(surah, ayah) ?: return
        val (_, expected) = verseAndBasmala(pageSurah, pageAyah, verse.original)
        next.setRecognitionListener(object: RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) { statusText?.text = "Listening in Arabic..." }
            override fun onBeginningOfSpeech() { statusText?.text = "Speak clearly, then finish." }
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() { statusText?.text = "Analyzing recognized words..." }
            override fun onError(error: Int) {
                // Maps the platform's error codes to messages; unmapped codes show their number.
                val msg = when(error) { SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Android denied microphone access."; SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Android's speech provider could not reach its network service."; SpeechRecognizer.ERROR_NO_MATCH -> "No words clearly recognized."; SpeechRecognizer.ERROR_SERVER, SpeechRecognizer.ERROR_SERVER_DISCONNECTED -> "The Android speech service is unavailable."; SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "No speech detected before timeout."; SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED -> "The Android engine does not support this Arabic locale."; SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> "Arabic language data is not installed in Android's recognition service."; SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "The Android recognizer is currently busy."; else -> "Android speech-recognition error code $error." }
                asrMessage = msg + "\nTry the new CHECK MY SAVED RECORDING option over USB. No pronunciation verdict was produced."
                statusText?.text = msg
                resultText?.text = asrMessage
            }
            override fun onResults(results: Bundle?) {
                // Only the first hypothesis is used; no results becomes an empty string, which is
                // still passed to the comparison.
                val heard = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
                heardText=heard
                asrMessage=VerseChecker.compare(expected,heard)
                resultText?.text=asrMessage + if (heard.isNotBlank()) "\n\nRecognizer heard:\n$heard" else ""
                statusText?.text="Done. ASR output is not Tajweed analysis."
            }
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        // Free-form model in the ar-SA locale with one result, matching the single hypothesis read
        // in onResults.
        val intent=Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply { putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM); putExtra(RecognizerIntent.EXTRA_LANGUAGE,"ar-SA"); putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,1) }
        next.startListening(intent); statusText?.text="Starting Arabic speech recognition..."
    }

    /**
     * Code 72 reschedules the adhan and refreshes the dashboard; for code 71 any granted location,
     * fine or coarse, refreshes the dashboard location, otherwise a toast suggests choosing a
     * city; for code 19 an empty result counts as denied, and recording resumes only when
     * startRecord asked, with the flag cleared in every case.
     */
    override fun onRequestPermissionsResult(code: Int, permissions: Array<out String>, result: IntArray) { super.onRequestPermissionsResult(code,permissions,result); if (code == 72) { AdhanScheduler.schedule(this); prayerDashboard?.refresh(); return }; if (code == 71) { if (result.any { it == PackageManager.PERMISSION_GRANTED }) prayerDashboard?.refreshLocation() else Toast.makeText(this,"Choose a city to use Qibla without GPS",Toast.LENGTH_LONG).show(); return }; if (code!=19) return; val ok=result.isNotEmpty()&&result[0]==PackageManager.PERMISSION_GRANTED; statusText?.text=if(ok) "Microphone access granted." else "Microphone permission denied."; if (ok&&afterPermissionRecord){ afterPermissionRecord=false; startRecord()} else afterPermissionRecord=false }
    /**
     * Stops without a redraw, then clears the ticker and frees the recognizer and player so
     * nothing keeps the microphone or audio after the activity ends.
     */
    override fun onDestroy() { super.onDestroy(); if (recording) stopRecord(false); recordingHandler.removeCallbacks(recordTicker); recognizer?.destroy(); player?.release() }
}

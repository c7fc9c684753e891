/*
 * Runs a numbered Qaida reading course of lessons 1 to 17 inside one Activity. It builds every
 * view in code: createShell makes the fixed header, language row, status line, scroll area and
 * bottom bar once, and replaceContent swaps only the scroll body between the dashboard (lessonId
 * 0) and a lesson screen. Lesson cards open a dialog that shows the letter's point of articulation
 * and plays audio through QaidaVoice, while a Handler chains "play all" steps and quiz questions.
 * Progress (visited cards, best quiz score, completion, last lesson) is stored in one
 * SharedPreferences file under keys prefixed by a per-learner profile key. Changing the language
 * saves it, flips layout direction, relabels the fixed views and re-renders the current screen.
 */
package app.evbeto

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Screen state lives in plain fields, so every render reads lessonId, lessonPage, selectedCard and
 * language at build time, and click lambdas read them again at click time.
 */
class QaidaActivity : Activity() {
    private lateinit var course: QaidaCourse
    private lateinit var words: QaidaUiText
    private lateinit var voice: QaidaVoice
    private val ink = HifzPremium.ink
    private val forest = HifzPremium.forest
    private val gold = HifzPremium.gold
    private val paper = HifzPremium.paper
    private val muted = HifzPremium.muted
    /**
     * Runs on the main looper, so posted auto-play steps and quiz questions touch views safely;
     * stopAuto clears every pending post on it, not only the auto-play ones.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single preferences file serves all learners; per-learner separation comes only from the
     * profileKey prefix inside each key.
     */
    private val prefs by lazy { getSharedPreferences("qaida_course_progress_v1", MODE_PRIVATE) }
    private lateinit var mainRoot: LinearLayout
    private lateinit var scroll: ScrollView
    private lateinit var lessonBody: LinearLayout
    private lateinit var headerTitle: TextView
    private lateinit var subTitle: TextView
    private lateinit var bottomNav: LinearLayout
    /**
     * 0 means the dashboard is showing; 1 to 17 is the open lesson and indexes course.lessons at
     * lessonId - 1.
     */
    private var lessonId = 0
    /**
     * "Learner 1" is the stored default and doubles as a marker that learnerDisplay and
     * chooseProfile swap for a translated label.
     */
    private var learner = "Learner 1"
    /**
     * Index from which playSequence scans for the next playable example; it is set one past the
     * example just played.
     */
    private var autoIndex = 0
    private var autoPlaying = false
    /**
     * Absolute index into the lesson's examples, not a position within the current page.
     */
    private var selectedCard = 0
    private var lessonPage = 0
    /**
     * Page of card index i is i / 8, so card 13 sits on page 1 (the second page).
     */
    private val cardsPerPage = 8
    /**
     * -1 means no quiz is running; the quiz dialog's cancel button also resets it to -1.
     */
    private var quizIndex = -1
    private var quizQuestions: List<QaidaQuestion> = emptyList()
    private var quizCorrect = 0
    private var quizCount = 0
    /**
     * Nullable because it is created in createShell, which onCreate skips when loading the course
     * fails; QaidaVoice status callbacks write into it.
     */
    private var speakerStatus: TextView? = null
    private lateinit var langButtons: LinearLayout
    private lateinit var langLabel: TextView
    private lateinit var arabicLanguageButton: TextView
    private lateinit var urduLanguageButton: TextView
    private lateinit var englishLanguageButton: TextView
    private var language = "en"
    private var recorder: MediaRecorder? = null
    private var userRecording = false
    private var userAudio: MediaPlayer? = null
    /**
     * The large "selected" text view of the current lesson, which playback overwrites with the
     * example being heard; it is cleared at the start of each lesson build.
     */
    private var playingArabic: TextView? = null
    private val noteViews = mutableListOf<TextView>()

    /**
     * Looks up a translation key in the current language and formats any extra values into it.
     */
    private fun tr(key: String, vararg values: Any) = words.get(language, key, *values)
    private fun uiDir() = if (language == "en") View.LAYOUT_DIRECTION_LTR else View.LAYOUT_DIRECTION_RTL

    /**
     * Unknown codes are ignored. The fixed views from createShell are not rebuilt, so each of
     * their texts and directions is reset here by hand before refresh rebuilds the scroll body.
     */
    private fun changeLanguage(next: String) {
        if (next !in listOf("en", "ur", "ar")) return
        language = next
        prefs.edit().putString("language", language).apply()
        mainRoot.layoutDirection = uiDir()
        scroll.layoutDirection = uiDir()
        langButtons.layoutDirection = uiDir()
        langLabel.text = tr("language_selector")
        speakerStatus?.text = tr("player_credit")
        arabicLanguageButton.text = tr("ar")
        urduLanguageButton.text = tr("ur")
        englishLanguageButton.text = tr("en")
        // Nav labels are found by position: child index in bottomNav must follow this same key
        // order, and the label must be each button's second child, as set up in createShell.
        listOf("home", "quran", "recite", "hifz", "adhkar").forEachIndexed { index, key ->
            val button = bottomNav.getChildAt(index) as? LinearLayout
            (button?.getChildAt(1) as? TextView)?.text = tr("nav_$key")
        }
        highlightSelectedLanguage()
        refresh()
    }

    /**
     * Only the stored default name is translated; names the user typed are shown as entered.
     */
    private fun learnerDisplay(): String =
        if (learner == "Learner 1") tr("profile_default") else learner

    /**
     * The guard covers calls made before createShell has created the three buttons; the active
     * language gets the forest colour and the other two muted.
     */
    private fun highlightSelectedLanguage() {
        if (!::englishLanguageButton.isInitialized) return
        arabicLanguageButton.background = HifzPremium.rounded(
            this,
            if (language == "ar") forest else muted,
            13,
            null
        )
        urduLanguageButton.background = HifzPremium.rounded(
            this,
            if (language == "ur") forest else muted,
            13,
            null
        )
        englishLanguageButton.background = HifzPremium.rounded(
            this,
            if (language == "en") forest else muted,
            13,
            null
        )
    }

    /**
     * Converts dp to pixels and rounds to nearest; at density 2.75, dp(10) is 27.5 + 0.5 = 28 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * The direction is copied from the language at creation time, so a container keeps its old
     * direction until it is rebuilt after a language change.
     */
    private fun col(pad: Int = 0) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        layoutDirection = uiDir()
        setPadding(dp(pad), dp(pad), dp(pad), dp(pad))
    }

    private fun row(pad: Int = 0) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutDirection = uiDir()
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(pad), dp(pad), dp(pad), dp(pad))
    }

    /**
     * FIRST_STRONG lets each label take its direction from its first strong character, so Arabic,
     * Urdu and English strings align properly in any UI language.
     */
    private fun t(
        value: String,
        size: Float = 15f,
        color: Int = ink,
        bold: Boolean = false,
        gravity: Int = Gravity.START
    ) = HifzPremium.text(this, value, size, color, bold, gravity).apply {
        textDirection = View.TEXT_DIRECTION_FIRST_STRONG
    }

    /**
     * Any language other than "ur" or "en" falls through to the Arabic text; alignment, layout and
     * text direction are LTR only for English and RTL otherwise.
     */
    private fun explanationText(
        arabic: String,
        english: String,
        urdu: String,
        size: Float = 14f
    ) = t(
        when (language) {
            "ur" -> urdu
            "en" -> english
            else -> arabic
        },
        size,
        ink,
        gravity = if (language == "en") Gravity.LEFT else Gravity.RIGHT
    ).apply {
        layoutDirection = if (language == "en") {
            View.LAYOUT_DIRECTION_LTR
        } else {
            View.LAYOUT_DIRECTION_RTL
        }
        textDirection = if (language == "en") {
            View.TEXT_DIRECTION_LTR
        } else {
            View.TEXT_DIRECTION_RTL
        }
        setPadding(dp(5), dp(5), dp(5), dp(5))
    }

    /**
     * Only "ur" selects the Urdu string; both "en" and "ar" show the English string, while
     * alignment and direction turn right-to-left for every non-English language.
     */
    private fun secondaryTitle(en: String, ur: String) =
        t(
            if (language == "ur") ur else en,
            14f,
            forest,
            true,
            if (language == "en") Gravity.LEFT else Gravity.RIGHT
        ).apply {
            layoutDirection = if (language == "en") {
                View.LAYOUT_DIRECTION_LTR
            } else {
                View.LAYOUT_DIRECTION_RTL
            }
            textDirection = if (language == "en") {
                View.TEXT_DIRECTION_LTR
            } else {
                View.TEXT_DIRECTION_RTL
            }
        }

    /**
     * Every child added this way spans the parent's width and wraps its height; the top and bottom
     * margins are given in dp.
     */
    private fun add(parent: LinearLayout, view: View, top: Int = 0, bottom: Int = 0) {
        parent.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(top); bottomMargin = dp(bottom)
        })
    }

    private fun panel(pad: Int = 14) = col(pad).apply {
        background = HifzPremium.rounded(this@QaidaActivity, Color.WHITE, 18, HifzPremium.line)
        elevation = dp(2).toFloat()
    }

    /**
     * The label doubles as the accessibility description; the lambda runs on every tap, so callers
     * guard disabled states inside it.
     */
    private fun pill(name: String, color: Int = forest, action: () -> Unit) = t(name, 13.5f, Color.WHITE, true, Gravity.CENTER).apply {
        minHeight = dp(45); setPadding(dp(11), dp(10), dp(11), dp(10))
        background = HifzPremium.rounded(this@QaidaActivity, color, 13, null)
        isClickable = true; isFocusable = true; contentDescription = name
        setOnClickListener { action() }
    }

    /**
     * A missing or unreadable asset is swallowed by runCatching, leaving an empty framed box that
     * still takes the minimum height.
     */
    private fun art(asset: String, height: Int = 140) = ImageView(this).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        background = HifzPremium.rounded(this@QaidaActivity, paper, 15, HifzPremium.line)
        clipToOutline = true
        contentDescription = tr("illustration_note")
        runCatching { assets.open(asset).use { stream -> setImageBitmap(BitmapFactory.decodeStream(stream)) } }
        minimumHeight = dp(height)
    }

    /**
     * Values outside 0 to 100 are clamped, so callers can pass raw percentages.
     */
    private fun progressBar(value: Int) = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
        max = 100
        progress = value.coerceIn(0, 100)
        progressTintList = android.content.res.ColorStateList.valueOf(forest)
        progressBackgroundTintList = android.content.res.ColorStateList.valueOf(Color.rgb(224, 224, 210))
        minimumHeight = dp(10)
    }

    /**
     * Arabic text is forced RTL with a serif face regardless of UI language, and font padding is
     * kept so vowel marks above and below are not clipped.
     */
    private fun arabic(value: String, size: Float = 42f) = t(value, size, forest, true, Gravity.CENTER).apply {
        textDirection = View.TEXT_DIRECTION_RTL
        typeface = android.graphics.Typeface.create("serif", android.graphics.Typeface.NORMAL)
        includeFontPadding = true; setPadding(dp(4), dp(7), dp(4), dp(7))
    }

    /**
     * If the course or text tables fail to load, only an error message is shown and the method
     * returns, so createShell never runs and voice is never created; onDestroy checks voice for
     * that reason.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = HifzPremium.deep; window.navigationBarColor = HifzPremium.deep
        try {
            course = QaidaCourse(this)
            words = QaidaUiText(this)
        }
        catch (e: Exception) { setContentView(t("تعذّر تحميل دروس القاعدة بأمان: ${e.message}", 17f, Color.RED)); return }
        learner = prefs.getString("active_learner", "Learner 1") ?: "Learner 1"
        // One-time migration marked by the v2 flag: a stored "ur" stays Urdu and anything else,
        // including the old "ar" default, becomes "en"; afterwards the user's choice is read
        // unchanged.
        if (!prefs.getBoolean("qaida_explanation_preference_v2", false)) {
            val previous = prefs.getString("language", "ar") ?: "ar"
            val next = if (previous == "ur") "ur" else "en"
            prefs.edit()
                .putBoolean("qaida_explanation_preference_v2", true)
                .putString("language", next)
                .apply()
        }
        language = prefs.getString("language", "en") ?: "en"
        // A corrupted or unknown stored value falls back to English.
        if (language !in listOf("ar", "ur", "en")) language = "en"
        // If AdhkarSession reports it is playing, it is toggled off before the Qaida voice is set
        // up.
        if (AdhkarSession.isPlaying) AdhkarSession.toggle(this)
        // Status callbacks may come from a non-UI thread, so they are posted to the UI thread; the
        // status value is a translation key, not display text.
        voice = QaidaVoice(this, course) { status -> runOnUiThread { speakerStatus?.text = tr(status) } }
        voice.setSpeed(prefs.getFloat("qaida_audio_speed_v2", 0.75f))
        createShell()
        // A missing or out-of-range extra is clamped into 0 to 17, and 0 opens the dashboard; for
        // example -3 becomes 0 and 40 becomes 17.
        val requested = intent.getIntExtra("qaida_lesson", 0).coerceIn(0, 17)
        if (requested > 0) openLesson(requested) else showDashboard()
    }

    /**
     * Called once per Activity; later screens only replace the ScrollView's child, so references
     * to headerTitle, subTitle, speakerStatus and the language buttons stay valid.
     */
    private fun createShell() {
        mainRoot = col().apply {
            layoutDirection = uiDir()
            setBackgroundColor(paper)
        }
        // On API 30 and later the root pads itself by the status-bar height at the top and the
        // navigation-bar height at the bottom.
        if (Build.VERSION.SDK_INT >= 30) mainRoot.setOnApplyWindowInsetsListener { view, insets ->
            view.setPadding(0, insets.getInsets(WindowInsets.Type.statusBars()).top, 0, insets.getInsets(WindowInsets.Type.navigationBars()).bottom); insets
        }
        val header = col(12).apply { background = HifzPremium.gradient(this@QaidaActivity, intArrayOf(HifzPremium.deep, HifzPremium.forest), 0) }
        add(header, row().apply {
            addView(t("‹", 31f, gold, true, Gravity.CENTER).apply {
                minimumWidth = dp(40)
                // Inside a lesson the back arrow returns to the dashboard; on the dashboard it
                // closes the Activity.
                setOnClickListener { if (lessonId > 0) showDashboard() else finish() }
            }, LinearLayout.LayoutParams(dp(40), dp(43)))
            headerTitle = t(tr("app_title"), 19.5f, Color.WHITE, true, Gravity.CENTER)
            addView(headerTitle, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(t("◉", 22f, gold, true, Gravity.CENTER).apply {
                contentDescription = tr("learner_change")
                minimumWidth = dp(45)
                setOnClickListener { chooseProfile() }
            }, LinearLayout.LayoutParams(dp(42), dp(44)))
        })
        subTitle = t(tr("app_sub"), 12.2f, Color.rgb(226, 214, 185), gravity = Gravity.CENTER)
        add(header, subTitle, 2, 1)
        mainRoot.addView(header, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        // This banner text is fixed English and is not relabeled by changeLanguage.
        mainRoot.addView(TextView(this).apply {
            text = "Noorani Qaidah · Original book"
            textSize = 14f
            gravity = Gravity.CENTER
            setTextColor(forest)
            setPadding(dp(8), dp(10), dp(8), dp(10))
            background = AcademyVisual.rounded(
                0xFFE4EFE3.toInt(),
                12,
                context = this@QaidaActivity
            )
            setOnClickListener {
                startActivity(
                    Intent(
                        this@QaidaActivity,
                        AcademyTeachingMaterialsActivity::class.java
                    ).putExtra("guest_materials", true)
                )
            }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        langLabel = t(tr("language_selector"), 12.2f, forest, true, Gravity.CENTER)
        add(mainRoot, langLabel, 2, 0)
        langButtons = row(4)
        arabicLanguageButton = pill(tr("ar")) { changeLanguage("ar") }
        urduLanguageButton = pill(tr("ur")) { changeLanguage("ur") }
        englishLanguageButton = pill(tr("en")) { changeLanguage("en") }
        // Added in English, Urdu, Arabic order; the row uses the UI direction, so in RTL languages
        // the buttons appear mirrored.
        listOf(
            englishLanguageButton,
            urduLanguageButton,
            arabicLanguageButton
        ).forEach {
            langButtons.addView(it, LinearLayout.LayoutParams(0, dp(44), 1f).apply {
                leftMargin = dp(3)
                rightMargin = dp(3)
            })
        }
        highlightSelectedLanguage()
        add(mainRoot, langButtons, 1, 1)
        speakerStatus = t(
            tr("player_credit"),
            11.2f,
            muted,
            false,
            Gravity.CENTER
        ).apply {
            maxLines = 2
            setPadding(dp(7), dp(3), dp(7), dp(3))
        }
        add(mainRoot, speakerStatus!!, 0, 3)

        scroll = ScrollView(this).apply {
            layoutDirection = uiDir()
            isFillViewport = true; clipToPadding = false; overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
        }
        lessonBody = col(11).apply { layoutDirection = uiDir() }
        scroll.addView(lessonBody)
        mainRoot.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        // Forced LTR so tab order stays the same in every language, which the index-based
        // relabeling in changeLanguage depends on.
        bottomNav = row(3).apply {
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            background = HifzPremium.gradient(this@QaidaActivity, intArrayOf(HifzPremium.deep, HifzPremium.forest), 0)
        }
        listOf(
            "Home" to "home",
            "Quran" to "quran",
            "Recite" to "recite",
            "Hifz" to "hifz",
            "Adhkar" to "adhkar"
        ).forEach { (english, destination) ->
            bottomNav.addView(HifzPremium.navButton(this, "", english, destination == "home") {
                // Audio is stopped before leaving. Quran and Adhkar open on top of this screen,
                // while the other tabs bring MainActivity forward with CLEAR_TOP and SINGLE_TOP,
                // pass the tab in "start_tab", and finish this Activity.
                when (destination) {
                    "quran" -> { stopAudio(); startActivity(Intent(this, ReciterStudioActivity::class.java)); overridePendingTransition(0, 0) }
                    "adhkar" -> { stopAudio(); startActivity(Intent(this, AdhkarActivity::class.java)); overridePendingTransition(0, 0) }
                    else -> { stopAudio(); val i = Intent(this, MainActivity::class.java); i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP; i.putExtra("start_tab", destination); startActivity(i); overridePendingTransition(0, 0); finish() }
                }
            }.also { navButton ->
                val label = navButton.getChildAt(1) as? TextView
                // The nav button's second child is taken as its label and replaced with the
                // translated text.
                label?.text = tr("nav_$destination")
            }, LinearLayout.LayoutParams(0, dp(54), 1f))
        }
        mainRoot.addView(bottomNav, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        setContentView(mainRoot)
    }

    /**
     * Re-renders whichever screen lessonId selects.
     */
    private fun refresh() { if (lessonId == 0) showDashboard() else renderLesson() }

    /**
     * Stops auto-play first, builds a fresh column off-screen, swaps it into the ScrollView and
     * repoints lessonBody, scrolls to the top, then slides it in over 220 ms from 22 dp to the
     * side at 18 percent opacity.
     */
    private fun replaceContent(builder: (LinearLayout) -> Unit) {
        stopAuto(); val next = col(11).apply { layoutDirection = uiDir() }; builder(next); lessonBody.animate().cancel(); scroll.removeAllViews(); scroll.addView(next); lessonBody = next; scroll.scrollTo(0,0)
        next.alpha = 0.18f; next.translationX = dp(22).toFloat()
        next.animate().alpha(1f).translationX(0f).setDuration(220).setInterpolator(DecelerateInterpolator()).start()
    }

    /**
     * Lowercases the name, turns every character outside a-z, 0-9, _ and - into an underscore, and
     * keeps up to 28 characters; "Learner 1" becomes "learner_1".
     */
    private fun profileKey(): String {
        val raw = learner.trim().lowercase(Locale.ROOT)
        val ascii = raw.replace(Regex("[^a-z0-9_-]"), "_").take(28)
        // With fewer than two ASCII letters or digits left, as for a name written only in Arabic
        // script that becomes all underscores, the sanitized text is not distinctive enough to
        // use.
        if (ascii.count { it.isLetterOrDigit() } >= 2) {
            return ascii
        }
        // Names with too few ASCII letters or digits get a hashed key instead
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(raw.toByteArray(Charsets.UTF_8))
            .take(10)
            .joinToString("") { "%02x".format(it.toInt() and 255) }
        // The hash key is the first 10 SHA-256 bytes as 20 hex characters after the prefix.
        return "arabic_$hash"
    }

    /**
     * For example, "learner_1_lesson_3" is the stem that the visited_, quiz_ and completed_ keys
     * are built on.
     */
    private fun lessonKey(id: Int) = "${profileKey()}_lesson_$id"
    /**
     * Holds the indices of visited cards as strings; the set is copied so later additions never
     * change the instance held by preferences.
     */
    private fun visited(id: Int): Set<String> = prefs.getStringSet("visited_${lessonKey(id)}", emptySet())?.toSet() ?: emptySet()
    /**
     * Adding an index that is already present leaves the set's size unchanged; this call also
     * records the lesson as the learner's last one.
     */
    private fun seen(id: Int, index: Int) {
        val key = "visited_${lessonKey(id)}"
        prefs.edit().putStringSet(key, (visited(id) + index.toString())).putInt("last_lesson_${profileKey()}", id).apply()
    }
    /**
     * Stores the best quiz score so far, since showQuiz only ever writes the maximum.
     */
    private fun score(id: Int) = prefs.getInt("quiz_${lessonKey(id)}", 0)
    private fun complete(id: Int) = prefs.getBoolean("completed_${lessonKey(id)}", false)
    private fun completeCount() = course.lessons.count { complete(it.id) }
    /**
     * A completed lesson reads 100; otherwise visited cards weigh 70 and the best quiz score out
     * of 5 weighs 30. For example, 6 of 12 cards and a score of 3 give 0.5*70 + 0.6*30 = 53, and
     * max(1, …) avoids dividing by zero for a lesson with no examples.
     */
    private fun lessonProgress(id: Int): Int {
        val lesson = course.lessons[id - 1]
        if (complete(id)) return 100
        val examples = (visited(id).size.toFloat() / max(1, lesson.examples.size)).coerceIn(0f, 1f)
        val quiz = (score(id) / 5f).coerceIn(0f, 1f)
        return (examples * 70 + quiz * 30).toInt()
    }

    /**
     * Profiles are stored as one pipe-separated string; blanks are dropped, and the extra last
     * list item means "add a new profile".
     */
    private fun chooseProfile() {
        val learners = (prefs.getString("profiles", "Learner 1") ?: "Learner 1").split("|").map { it.trim() }.filter { it.isNotEmpty() }
        val choices = learners.map { if (it == "Learner 1") tr("profile_default") else it }.toTypedArray()
        AlertDialog.Builder(this).setTitle(tr("profile_title")).setItems(choices + tr("profile_add")) { _, index ->
            if (index == learners.size) {
                val input = EditText(this).apply { hint = tr("profile_name"); setSingleLine() }
                AlertDialog.Builder(this).setTitle(tr("profile_new")).setView(input).setNegativeButton(tr("cancel"), null).setPositiveButton(tr("save")) { _, _ ->
                    val name = input.text.toString().replace("|", "").trim().take(25)
                    if (name.isNotEmpty() && name !in learners) { prefs.edit().putString("profiles", (learners + name).joinToString("|")).putString("active_learner", name).apply(); learner = name; showDashboard() }
                }.show()
            } else { learner = learners[index]; prefs.edit().putString("active_learner", learner).apply(); showDashboard() }
        }.show()
    }

    /**
     * Each of these picks the "en" or "ur" field and falls back to the Arabic field for any other
     * language.
     */
    private fun QaidaLesson.courseTitle() = when(language){"en"->titleEnglish;"ur"->titleUrdu;else->titleArabic}
    private fun QaidaLesson.courseGoal() = when(language){"en"->goalEnglish;"ur"->goalUrdu;else->goalArabic}
    private fun QaidaExample.courseDescription() = when(language){"en"->english;"ur"->urdu;else->descriptionArabic}
    private fun QaidaLetter.courseName() = when(language){"en"->english;"ur"->urdu;else->nameArabic}
    private fun QaidaLetter.courseGuide() = when(language){
        "en" -> articulationEnglish
        "ur" -> articulationUrdu
        else -> articulationArabic
    }

    private fun letterImage(
        letter: QaidaLetter,
        compact: Boolean
    ): ImageView {
        // The asset number is the 1-based position in course.letters, zero-padded, so the third
        // letter loads letter_03.webp; hamza has its own image.
        val index = course.letters.indexOf(letter) + 1
        val asset = if (letter == course.hamza) {
            "qaida_art/makhraj_hamza.webp"
        } else {
            "qaida_art/letter_makharij/letter_${index.toString().padStart(2, '0')}.webp"
        }
        val region = tr("makhraj_${letter.articulationRegion}")
        return ImageView(this).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = !compact
            maxHeight = dp(if (compact) 102 else 265)
            background = HifzPremium.rounded(
                this@QaidaActivity,
                paper,
                15,
                HifzPremium.line
            )
            clipToOutline = true
            contentDescription = tr(
                "makhraj_image",
                letter.courseName(),
                region
            )
            importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_YES
            assets.open(asset).use { stream ->
                setImageBitmap(
                    BitmapFactory.decodeStream(
                        stream,
                        null,
                        BitmapFactory.Options().apply {
                            // Compact card images decode at half width and half height to save
                            // memory, and are capped at 102 dp tall against 265 dp in the dialog.
                            inSampleSize = if (compact) 2 else 1
                        }
                    )
                )
            }
        }
    }

    private fun showDashboard() {
        // Returning to the dashboard also drops any quiz position, so a quiz is never resumed.
        lessonId = 0; quizIndex = -1; headerTitle.text = tr("app_title"); subTitle.text = tr("dashboard_sub", learnerDisplay())
        replaceContent { body ->
            add(body, panel(12).apply {
                add(this, art("qaida_art/lesson_01.webp", 120))
                add(this, t(tr("hero_title"), 18.5f, forest, true, Gravity.CENTER), 9)
                add(this, t(tr("hero_sub"), 13f, muted, gravity = Gravity.CENTER), 5)
                // The integer percentage rounds down: 5 completed lessons give 500 / 17 = 29.
                val done = completeCount(); add(this, t(tr("completed_stat", done, done * 100 / 17), 13f, muted, true, Gravity.CENTER), 7)
                add(this, progressBar(done * 100 / 17), 6)
                val last = prefs.getInt("last_lesson_${profileKey()}", 1).coerceIn(1, 17)
                // Continue targets the first unfinished lesson already started (cards visited or a
                // quiz score), then the first unfinished lesson, and only when all are complete
                // the last opened lesson.
                val target = course.lessons.firstOrNull { !complete(it.id) && (visited(it.id).isNotEmpty() || score(it.id) > 0) }?.id ?: course.lessons.firstOrNull { !complete(it.id) }?.id ?: last
                add(this, pill("▶ " + tr("continue_lesson", target, course.lessons[target - 1].courseTitle())) { openLesson(target) }, 9)
            }, 0, 12)

            // The stages cover lessons 1 to 17 with no gaps; each header counts completions within
            // its own range.
            listOf("stage_beginner" to 1..5, "stage_foundation" to 6..11, "stage_intermediate" to 12..14, "stage_advanced" to 15..17).forEach { (stageKey, range) ->
                val completed = range.count { complete(it) }
                add(body, t(tr("stage_completion", tr(stageKey), completed, range.count()), 14f, forest, true), 10, 7)
                range.forEach { id ->
                    val lesson = course.lessons[id - 1]
                    add(body, row(8).apply {
                        background = HifzPremium.rounded(this@QaidaActivity, Color.WHITE, 14, HifzPremium.line)
                        elevation = dp(1).toFloat(); isClickable = true; isFocusable = true; contentDescription = "${tr("lesson_word", id)}: ${lesson.courseTitle()}"; setOnClickListener { openLesson(id) }
                        // Dashboard thumbnails load lesson_01.webp through lesson_17.webp by
                        // zero-padded lesson id.
                        addView(art("qaida_art/lesson_${id.toString().padStart(2,'0')}.webp", 80), LinearLayout.LayoutParams(dp(92), dp(79)))
                        addView(col(2).apply {
                            add(this, t(tr("lesson_word", id), 10.5f, gold, true), 0, 2)
                            add(this, t(lesson.courseTitle(), 15f, ink, true), 0, 2)
                            add(this, t(tr("lesson_stat", lesson.examples.size, lessonProgress(id)), 10.5f, muted), 2, 0)
                        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(10) })
                        // Completed lessons show a check mark; others show an arrow.
                        addView(t(if (complete(id)) "✓" else "›", 28f, if (complete(id)) forest else gold, true, Gravity.CENTER), LinearLayout.LayoutParams(dp(34), dp(54)))
                    }, 0, 7)
                }
            }
            add(body, panel().apply {
                add(this, t(tr("source_heading"), 16f, forest, true), 0, 0)
                add(this, t(tr("source_about"), 12.5f, muted), 7)
                add(this, t(tr("source_voice"), 12.5f, muted), 7)
                // Audio is stopped before the reciter screen opens on top.
                add(this, pill(tr("open_sheikh"), HifzPremium.emerald) { stopAudio(); startActivity(Intent(this@QaidaActivity, ReciterStudioActivity::class.java)) }, 9)
            }, 8, 15)
        }
    }

    private fun openLesson(id: Int) {
        // The id is clamped to 1 to 17, and page, selected card and quiz position reset, so every
        // lesson opens on its first card.
        lessonId = id.coerceIn(1, 17); lessonPage = 0; selectedCard = 0; quizIndex = -1
        prefs.edit().putInt("last_lesson_${profileKey()}", lessonId).apply(); renderLesson()
    }

    private fun renderLesson() {
        // The guard makes a call from the dashboard (lessonId 0) do nothing, for example from the
        // permission callback.
        if (lessonId !in 1..17) return
        val lesson = course.lessons[lessonId - 1]
        headerTitle.text = tr("lesson_sub", lessonId); subTitle.text = lesson.courseTitle()
        replaceContent { body -> buildLesson(lesson, body) }
    }

    /**
     * Builds, from top to bottom: summary, explanation, speed control, selected-text panel, card
     * grid with paging, audio controls, recording practice, quiz and completion, and lesson
     * navigation.
     */
    private fun buildLesson(lesson: QaidaLesson, body: LinearLayout) {
        // Cleared first so nothing writes into the panel of the previous screen while this one is
        // being built.
        playingArabic = null
        add(body, panel(11).apply {
            add(this, art("qaida_art/lesson_${lessonId.toString().padStart(2,'0')}.webp", 109))
            add(this, t(lesson.courseTitle(), 18.2f, forest, true, Gravity.CENTER), 6)
            add(this, t(tr("lesson_progress", lessonProgress(lessonId), lesson.examples.size), 12f, muted, true), 4)
            add(this, progressBar(lessonProgress(lessonId)), 5)
        }, 0, 10)

        add(body, panel().apply {
            add(this, t(tr("explain_title"), 17f, forest, true), 0, 0)
            add(this, t(when(language){"en"->lesson.explanationEnglish;"ur"->lesson.explanationUrdu;else->lesson.explanationArabic}, 14.8f, ink), 7)
            add(this, t(tr("learning_goal", lesson.courseGoal()), 13f, forest, true), 7)
            add(this, t(tr("voice_restriction"), 11.4f, muted), 7)
            // The first playable example is found with its index, because QaidaVoice decides
            // playability by lesson and position, not by the example alone.
            val firstPractice = lesson.examples.withIndex().firstOrNull { voice.canPlay(it.value, lessonId, it.index) }
            if (firstPractice != null) add(this, pill(tr("listen_first_exact"), HifzPremium.emerald) { stopAuto(); voice.playInLesson(firstPractice.value, lessonId, firstPractice.index) }, 9) else add(this, t(tr("no_matching_audio"), 12f, muted), 8)
        }, 0, 10)

        add(body, row().apply {
            addView(t(tr("reading_heading"), 15.8f, forest, true), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // The speed cycles inside QaidaVoice, is saved for the next launch, and a re-render
            // updates the label on this button.
            addView(pill(tr("speed_button", voice.speedLabel()), HifzPremium.emerald) {
                val newSpeed = voice.cycleSpeed()
                prefs.edit().putFloat("qaida_audio_speed_v2", newSpeed).apply()
                Toast.makeText(this@QaidaActivity, tr("speed_selected", voice.speedLabel()), Toast.LENGTH_SHORT).show()
                renderLesson()
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(43)))
        }, 6, 5)
        val selectedArabic = lesson.examples[selectedCard.coerceIn(0, lesson.examples.lastIndex)].arabic
        val selectedPanel = arabic(selectedArabic, 33f).apply { background = HifzPremium.rounded(this@QaidaActivity, Color.rgb(235, 247, 235), 14, HifzPremium.gold); contentDescription = tr("current_arabic") }
        playingArabic = selectedPanel
        add(body, selectedPanel, 3, 8)

        val total = lesson.examples.size
        // For example, 19 examples on page 2 give start 16 and end 19, so three cards are shown.
        val start = lessonPage * cardsPerPage
        val end = min(start + cardsPerPage, total)
        // Cards go in rows of two inside an RTL row, so the lower index sits on the right.
        for (i in start until end step 2) add(body, row().apply {
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            for (j in i until min(i + 2, end)) {
                val example = lesson.examples[j]
                val letter = course.letterFor(example)
                addView(col(5).apply {
                    layoutDirection = View.LAYOUT_DIRECTION_RTL
                    // Visited cards get a light green fill, and the selected card gets a gold
                    // border.
                    background = HifzPremium.rounded(this@QaidaActivity, if (visited(lessonId).contains(j.toString())) Color.rgb(238,248,237) else Color.WHITE, 15, if (selectedCard == j) gold else HifzPremium.line)
                    elevation = dp(1).toFloat(); contentDescription = tr("card_access", example.arabic); isClickable = true; isFocusable = true; setOnClickListener { selectExample(j) }
                    // Only lessons 1 and 2 with a matched letter show the compact articulation
                    // image, and their cards are 255 dp tall against 177 dp for the others.
                    if (lessonId <= 2 && letter != null) addView(
                        letterImage(letter, true),
                        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(101))
                    )
                    add(this, arabic(example.arabic, if (letter == null) 39f else 34f), 2)
                    add(this, t(example.courseDescription(), 11.2f, ink, true, Gravity.CENTER).apply { textDirection = if (language=="en") View.TEXT_DIRECTION_LTR else View.TEXT_DIRECTION_RTL; maxLines = 3; ellipsize = android.text.TextUtils.TruncateAt.END }, 3)
                    val audio = voice.reference(lessonId, j)
                    // The card label takes the first case that holds: a teacher recording, then an
                    // exact phrase, then an exact word, else unavailable.
                    val status = when { course.recordingFor(example) != null -> tr("card_teacher"); audio?.kind == "phrase" -> tr("card_exact_phrase"); audio?.kind == "word" -> tr("card_exact_word"); else -> tr("card_unavailable") }
                    add(this, t(status, 10.4f, HifzPremium.emerald, true, Gravity.CENTER), 3)
                }, LinearLayout.LayoutParams(0, dp(if (lessonId <= 2) 255 else 177), 1f).apply { leftMargin = dp(3); rightMargin = dp(3) })
            }
            // A row with a single card gets an empty half-width spacer, so the lone card keeps the
            // same width as paired cards.
            if (i + 1 >= end) addView(View(this@QaidaActivity), LinearLayout.LayoutParams(0, dp(if (lessonId <= 2) 255 else 177), 1f))
        }, 0, 7)
        add(body, row().apply {
            addView(pill(tr("previous"), if (lessonPage > 0) forest else muted) { if (lessonPage > 0) { lessonPage--; renderLesson() } }, LinearLayout.LayoutParams(0, dp(46), 1f).apply { rightMargin = dp(3) })
            // The page count rounds up: 19 examples give (19 + 7) / 8 = 3 pages.
            addView(t(tr("page_stat", lessonPage + 1, (total + cardsPerPage - 1) / cardsPerPage), 11f, muted, true, Gravity.CENTER), LinearLayout.LayoutParams(dp(80), dp(46)))
            addView(pill(tr("next"), if (end < total) forest else muted) { if (end < total) { lessonPage++; renderLesson() } }, LinearLayout.LayoutParams(0, dp(46), 1f).apply { leftMargin = dp(3) })
        }, 7, 7)

        add(body, panel(11).apply {
            add(this, t(tr("audio_heading"), 16f, forest, true), 0, 0)
            add(this, t(tr("selected_card", (selectedCard + 1).coerceAtMost(total), total), 12f, muted), 4)
            val available = lesson.examples.withIndex().count { voice.canPlay(it.value, lessonId, it.index) }
            add(this, t(tr("audio_coverage", available, total), 11.6f, muted), 4)
            if (available > 0) add(this, row().apply {
                val selected = lesson.examples[selectedCard.coerceIn(0,total-1)]
                // The replay button appears only if the selected card can be played; its lambda
                // reads selectedCard again when tapped.
                if (voice.canPlay(selected, lessonId, selectedCard.coerceIn(0,total-1))) addView(pill(tr("replay"), forest) { playOne(lesson.examples[selectedCard.coerceIn(0,total-1)]) }, LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1f).apply{rightMargin=dp(3)})
                // Play-all always restarts from the first example.
                addView(pill(tr("play_all_exact"), HifzPremium.emerald) { autoIndex=0; autoPlaying=true; playSequence() }, LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1f).apply{leftMargin=dp(3)})
            }, 8) else add(this, t(tr("no_matching_audio"), 12.3f, muted), 8)
            add(this, pill(tr("stop_audio"), muted) { stopAudio(); speakerStatus?.text=tr("voice_stopped") }, 7)
            add(this, t(tr("audio_explainer"), 11.3f, muted), 7)
        }, 0, 9)

        add(body, panel().apply {
            add(this, t(tr("practice_heading"), 17f, forest, true), 0, 0)
            add(this, t(tr("practice_explain"), 12.3f, muted), 5)
            add(this, row().apply {
                // The button toggles recording and then re-renders so the label and colour follow
                // userRecording; if permission is still pending, the recorder has not started yet.
                addView(pill(if(userRecording)tr("record_stop") else tr("record"), if(userRecording) Color.rgb(158,63,48) else forest) { if(userRecording) stopRecording() else startRecording(); renderLesson() }, LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1f).apply{rightMargin=dp(4)})
                addView(pill(tr("record_listen"), HifzPremium.emerald) { playUserRecording() }, LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1f).apply{leftMargin=dp(4)})
            }, 9)
        }, 0, 9)

        add(body, panel().apply {
            add(this, t(tr("quiz_heading"), 17f, forest, true), 0, 0)
            add(this, t(tr("quiz_score", score(lessonId), visited(lessonId).size), 12.2f, muted), 6)
            add(this, pill(tr("quiz_start")) { beginQuiz() }, 8)
            // The number of cards required is 30 percent of the examples, at least 5 and at most
            // 20: 10 examples need 5, 40 need 12, and 100 need 20.
            val required = max(5, (total * .30).toInt()).coerceAtMost(20)
            add(this, t(tr("quiz_required", required), 11.5f, muted), 7)
            // Completion needs enough distinct cards visited and a best quiz score of at least 4.
            val completable = visited(lessonId).size >= required && score(lessonId) >= 4
            add(this, pill(if (complete(lessonId)) tr("completed") else tr("mark_complete"), if(completable) forest else muted) {
                if(completable){prefs.edit().putBoolean("completed_${lessonKey(lessonId)}",true).apply();Toast.makeText(this@QaidaActivity,tr("completion_saved"),Toast.LENGTH_SHORT).show();renderLesson()}else Toast.makeText(this@QaidaActivity,tr("completion_blocked",required),Toast.LENGTH_LONG).show()
            }, 8)
        }, 0, 12)
        add(body, row().apply {
            // On lesson 1 the label still shows lesson 1, and a tap does nothing.
            addView(pill(tr("lesson_back", (lessonId - 1).coerceAtLeast(1)), muted) { if (lessonId > 1) openLesson(lessonId - 1) }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { rightMargin = dp(4) })
            // The last lesson's forward button returns to the course overview instead.
            addView(pill(if (lessonId == 17) tr("course_overview") else tr("lesson_forward", lessonId + 1)) { if (lessonId == 17) showDashboard() else openLesson(lessonId + 1) }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(4) })
        }, 7, 15)
    }

    private fun selectExample(index: Int) {
        // An index or lesson out of range simply returns, with nothing recorded.
        val example = course.lessons.getOrNull(lessonId - 1)?.examples?.getOrNull(index) ?: return
        selectedCard = index
        seen(lessonId, index)
        stopAuto()
        // Auto-play is stopped before the dialog starts its own playback, so the two don't
        // overlap.
        openPictureAndVoice(example, index)
    }

    private fun openPictureAndVoice(
        example: QaidaExample,
        index: Int
    ) {
        // articulationFor can find a letter even for examples with no direct letter (letterFor
        // returns null); in that case the example's description is shown under the articulation
        // panel too.
        val letter = course.articulationFor(example, lessonId)
        val canPlay = voice.canPlay(example, lessonId, index)
        val reference = voice.reference(lessonId, index)
        val content = col(13).apply {
            add(this, arabic(example.arabic, 58f))
            if (letter != null) {
                add(this, letterImage(letter, false), 4)
                add(this, panel(12).apply {
                    add(this, t(tr("makhraj_of", letter.courseName()), 12f, muted, true), 0, 0)
                    add(this, t(tr("makhraj_${letter.articulationRegion}"), 16f, forest, true), 3, 0)
                    add(this, t(letter.courseGuide(), 14f, ink), 4)
                }, 9)
                if (course.letterFor(example) == null) add(
                    this,
                    t(example.courseDescription(), 13f, muted),
                    7
                )
            } else {
                // Without a letter, the lesson's general illustration and the description are
                // shown instead.
                add(this, art("qaida_art/lesson_${lessonId.toString().padStart(2,'0')}.webp", 160), 4)
                add(this, t(example.courseDescription(), 15f, ink), 6)
            }
            if (canPlay) {
                add(this, row().apply {
                    addView(
                        pill(
                            when {
                                // Phrase and word references get "exact" labels; a playable
                                // example with no reference is treated as a letter sound.
                                reference?.kind == "phrase" -> tr("play_exact_phrase")
                                reference != null -> tr("play_exact_word")
                                else -> tr("hear_letter")
                            },
                            forest
                        ) { playOne(example, voice.speed()) },
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { rightMargin = dp(3) }
                    )
                    // The slow button always plays at half speed, whatever the saved speed is.
                    addView(
                        pill(tr("hear_slow"), HifzPremium.emerald) { playOne(example, .5f) },
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(3) }
                    )
                }, 9)
                add(this, t(when {
                    reference?.kind == "phrase" -> tr("exact_phrase_note")
                    reference != null -> tr("exact_word_note")
                    else -> tr("letter_audio_credit")
                }, 11.5f, muted), 4)
            } else add(this, t(tr("not_exact_recording"), 13f, muted), 8)
        }
        // The dialog title shows the 1-based card number out of the lesson's example count.
        AlertDialog.Builder(this)
            .setTitle(tr("card_number", index + 1, course.lessons[lessonId - 1].examples.size))
            .setView(ScrollView(this).apply { addView(content) })
            .setPositiveButton(tr("card_next")) { _, _ ->
                val next = index + 1
                // Next advances the selection and moves to the page holding it (card 8 is on page
                // 1), re-renders, then opens the next card's dialog; on the last card it only
                // re-renders.
                if (next < course.lessons[lessonId - 1].examples.size) {
                    selectedCard = next
                    lessonPage = next / cardsPerPage
                    renderLesson()
                    selectExample(next)
                } else {
                    renderLesson()
                }
            }
            .setNegativeButton(tr("card_close")) { _, _ -> renderLesson() }
            .create()
            .show()
        // Playback starts right after the dialog is shown; the dialog itself does not stop audio
        // when it closes.
        if (canPlay) {
            voice.playInLesson(example, lessonId, index)
        }
    }

    /**
     * The index passed to the voice is selectedCard, so callers are expected to have selected this
     * example first; if playback is refused, a toast says no exact recording exists.
     */
    private fun playOne(example: QaidaExample, rate: Float = voice.speed()) {
        playingArabic?.text = example.arabic
        if (!voice.playInLesson(
                example,
                lessonId,
                selectedCard,
                rate
            )
        ) {
            Toast.makeText(
                this,
                tr("not_exact_recording"),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Removing all callbacks with null also drops a pending next-question post from showQuiz.
     */
    private fun stopAuto() { autoPlaying=false; handler.removeCallbacksAndMessages(null) }
    /**
     * This stops every sound source and also ends an active recording, so it is called before
     * navigation, quiz, recording and destroy.
     */
    private fun stopAudio() {
        stopAuto()
        if (::voice.isInitialized) voice.stop()
        userAudio?.let {
            runCatching { it.release() }
        }
        userAudio = null
        if (userRecording) stopRecording()
    }


    /**
     * Each step plays one example and schedules the next from the voice's completion callback; the
     * chain ends when autoPlaying goes false or no playable example remains.
     */
    private fun playSequence() {
        if (!autoPlaying || lessonId !in 1..17) return
        val examples = course.lessons[lessonId - 1].examples
        // Examples that cannot be played are skipped by scanning forward from autoIndex.
        val index = (autoIndex until examples.size).firstOrNull {
            voice.canPlay(examples[it], lessonId, it)
        } ?: run {
            autoPlaying = false
            speakerStatus?.text = tr("audio_finished")
            return
        }
        autoIndex = index + 1
        val example = examples[index]
        selectedCard = index
        playingArabic?.text = example.arabic
        seen(lessonId, index)
        // The page changes only when the index is the first card of a page, and no re-render
        // happens here, so the grid updates at the next render.
        if (index % cardsPerPage == 0) lessonPage = index / cardsPerPage
        speakerStatus?.text = tr("now_listening", index + 1, examples.size, example.arabic)
        // Waits 250 ms after an example that played and 65 ms after one that did not, and only if
        // auto-play is still on.
        voice.playInLesson(example, lessonId, index) { played ->
            if (autoPlaying) handler.postDelayed({ playSequence() }, if (played) 250L else 65L)
        }
    }

    /**
     * Audio is stopped first, and counters reset before the first question is shown.
     */
    private fun beginQuiz() {
        stopAudio()
        val lesson = course.lessons.getOrNull(lessonId - 1) ?: return
        quizQuestions = course.questionSet(lesson)
        quizIndex = 0; quizCorrect = 0; quizCount = 0; showQuiz()
    }

    private fun showQuiz() {
        // Past the last question, the best of the stored score and this run's score is saved (a
        // stored 4 with a new 3 stays 4), and a summary dialog leads back to the lesson.
        if (quizIndex < 0 || quizIndex >= quizQuestions.size) {
            prefs.edit().putInt("quiz_${lessonKey(lessonId)}", max(score(lessonId), quizCorrect)).apply()
            AlertDialog.Builder(this).setTitle(tr("quiz_finished")).setMessage(tr("quiz_finished_message", quizCorrect, quizQuestions.size)).setPositiveButton(tr("quiz_continue")) { _, _ -> renderLesson() }.show()
            return
        }
        val question = quizQuestions[quizIndex]
        val questionText = when(language){"en"->question.questionEnglish;"ur"->question.questionUrdu;else->question.questionArabic}
        // A dialog shows either a message or a list, so the question goes in the title above the choices.
        AlertDialog.Builder(this).setCustomTitle(t("${tr("quiz_number", quizIndex + 1, quizQuestions.size)}\n$questionText", 18f, ink, true).apply { setPadding(dp(24), dp(20), dp(24), dp(8)) }).setSingleChoiceItems(question.options.toTypedArray(), -1) { dialog, choice ->
            dialog.dismiss(); quizCount++; if (choice == question.correct) quizCorrect++
            Toast.makeText(this, if (choice == question.correct) tr("quiz_correct") else tr("quiz_wrong", question.options[question.correct]), Toast.LENGTH_LONG).show()
            // Answers compare the chosen index with question.correct; a miss shows the correct
            // option, and the next question appears after 350 ms.
            quizIndex++; handler.postDelayed({ showQuiz() }, 350)
        }.setNegativeButton(tr("cancel")) { _, _ -> quizIndex = -1 }.show()
    }

    private fun startRecording() {
        // Without microphone permission this only requests it; code 8625 is matched in
        // onRequestPermissionsResult, which calls back here.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 8625); return }
        stopAudio()
        runCatching {
            // Each profile has one practice file in the cache, and every new recording overwrites
            // it.
            val file = File(cacheDir, "qaida_${profileKey()}_practice.m4a")
            // API 31 and later use the constructor that takes a Context.
            recorder = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(this) else MediaRecorder()
            recorder?.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC); setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(96_000); setAudioSamplingRate(16_000); setOutputFile(file.absolutePath); prepare(); start()
            }
            userRecording = true; speakerStatus?.text = tr("record_active")
        }.onFailure { userRecording = false; runCatching { recorder?.release() }; recorder = null; speakerStatus?.text = tr("record_error", it.message.orEmpty()) }
    }

    /**
     * The stop and release calls are guarded separately, so release still runs even if stop
     * throws.
     */
    private fun stopRecording() {
        userRecording = false
        runCatching { recorder?.stop() }
        runCatching { recorder?.release() }
        recorder = null; speakerStatus?.text = tr("record_saved")
    }

    private fun playUserRecording() {
        val file = File(cacheDir, "qaida_${profileKey()}_practice.m4a")
        // Files under 800 bytes are treated as missing recordings.
        if (!file.exists() || file.length() < 800) { Toast.makeText(this, tr("record_missing"), Toast.LENGTH_LONG).show(); return }
        voice.stop()
        runCatching {
            // Any earlier player is released before a new one is made, and the player releases
            // itself and clears the field when it finishes.
            userAudio?.release(); userAudio = MediaPlayer(); userAudio?.apply { setDataSource(file.absolutePath); setOnCompletionListener { userAudio = null; it.release() }; prepare(); start() }
            speakerStatus?.text = tr("record_playing")
        }.onFailure { runCatching { userAudio?.release() }; userAudio = null; speakerStatus?.text = tr("record_play_error") }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked; on a grant, recording starts and the lesson
        // re-renders to show the stop state.
        if (requestCode == 8625 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) { startRecording(); renderLesson() }
    }

    /**
     * Back behaves like the header arrow: a lesson returns to the dashboard, and the dashboard
     * closes the Activity.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { if (lessonId > 0) showDashboard() else super.onBackPressed() }
    /**
     * Sound and recording are stopped before the voice is released; both steps tolerate a failed
     * onCreate where voice was never set.
     */
    override fun onDestroy() { stopAudio(); if (::voice.isInitialized) voice.release(); super.onDestroy() }
}

/*
 * Runs the adhkar screen, one activity that swaps among a hub, readers, dua lists, a tasbih
 * counter, progress and reminder settings, all held in the `section` field. Every change goes
 * through `show`, which builds the header, scroll area and bottom bar once and afterwards only
 * replaces the scroll body, which `fillSection` fills for the current section. Longer listening
 * sessions are handed to ContinuousAdhkarActivity through `openContinuous`, while per-entry clips
 * play on a local MediaPlayer guarded by a generation counter. Favourites, completion marks,
 * tasbih counts, goals and reminder choices all live in one SharedPreferences store under keys
 * built from entry ids or dhikr keys.
 */
package app.evbeto

import android.app.Activity
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AdhkarActivity : Activity() {

    /**
     * Palette for the views built in this class, mostly HifzPremium's colours; the header and
     * bottom bar use HifzPremium directly.
     */
    private val forest = HifzPremium.forest
    private val emerald = HifzPremium.emerald
    private val ivory = HifzPremium.paper
    private val sand = HifzPremium.line
    private val gold = HifzPremium.gold
    private val ink = HifzPremium.ink
    private val muted = Color.rgb(104, 118, 108)

    /**
     * Lazy, so the store is opened only on first use, which is after the Context exists. Keys used
     * here include fav_<id>, done_<id>, count_<key>, goal_<key>, today_<key>_<date>, tasbih_key,
     * alarm_<key>, time_<key> and autoplay_<key>.
     */
    private val prefs by lazy { getSharedPreferences("adhkar_feature", MODE_PRIVATE) }

    /**
     * Chooses the screen content in `fillSection` and the header title in `navTitle`. It changes
     * only through `show`.
     */
    private var section = "hub"
    /**
     * Category name chosen on the hub or the dua grid. `categoryList` filters by it and it doubles
     * as the header title.
     */
    private var category = ""
    /**
     * Reader position and taps counted on the current entry. `show` resets both unless called with
     * keepPosition, so in-screen refreshes must pass true.
     */
    private var index = 0
    /**
     * Zero-based page of the 30-entry Hisn list, clamped again each time the list is drawn.
     */
    private var hisnPage = 0
    private var currentRepeats = 0
    /**
     * Backing list for the "reader" section, filled by `favorites` before it opens the reader and
     * overwritten by `reader` with whatever it loads.
     */
    private var list = emptyList<AdhkarEntry>()

    /**
     * Playback state for per-entry clips: the list being walked, the entry position, the plays
     * done of the current entry, and whether to continue to later matched entries.
     */
    private var clipItems = emptyList<AdhkarEntry>()
    private var clipIndex = 0
    private var clipRepeat = 0
    private var clipPlayAll = false
    /**
     * Bumped by every `beginClip` and `stopVoice`. Player callbacks compare their captured value
     * with it, so callbacks from a replaced or stopped player do nothing.
     */
    private var clipGeneration = 0
    /**
     * The only clip player. `releasePlayer` clears it, and callbacks also check identity against
     * it.
     */
    private var sheikhPlayer: MediaPlayer? = null
    private var currentClipId: String? = null
    /**
     * clipReady turns true only once the prepared player has started; the reader treats a matching
     * id without it as loading.
     */
    private var clipReady = false
    private var clipPaused = false

    private var sheikhKind: String? = null
    /**
     * Views kept from the first full build so later `show` calls can swap only the body and
     * relabel the header.
     */
    private var stableScroll: ScrollView? = null
    private var stableBody: LinearLayout? = null
    private var stableNav: LinearLayout? = null
    private var stableLabel: TextView? = null

    private var tasbihKey = "Astaghfirullah"
    /**
     * Main-thread handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Each triple is key, Arabic and English. The key names the prefs counters and goals and forms
     * the "dhikr_" focus id.
     */
    private val dhikr = listOf(
        Triple("Astaghfirullah", "أَسْتَغْفِرُ اللَّهَ", "I seek Allah's forgiveness"),
        Triple("SubhanAllah", "سُبْحَانَ اللَّهِ", "Glory be to Allah"),
        Triple("Alhamdulillah", "الْحَمْدُ لِلَّهِ", "All praise belongs to Allah"),
        Triple("Allahu Akbar", "اللَّهُ أَكْبَرُ", "Allah is the Greatest"),
        Triple("La ilaha illallah", "لَا إِلَٰهَ إِلَّا اللَّهُ", "There is no god worthy of worship except Allah"),
        Triple("Salawat", "اللَّهُمَّ صَلِّ عَلَى مُحَمَّدٍ", "O Allah, send blessings upon Muhammad")
    )
    /**
     * Category name paired with the symbol shown on its grid tile. Names must match what
     * `categoryList` compares against.
     */
    private val categories = listOf(
        "Sleeping & Waking" to "☾", "Home & Daily Life" to "⌂", "Food & Drink" to "☕", "Travel" to "✈",
        "Worship & Prayer" to "▣", "Protection & Safety" to "✦", "Family & Wellbeing" to "♡", "Other Duas" to "✿"
    )

    /**
     * Status and navigation bars take the forest colour before any content is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = forest
        window.navigationBarColor = forest
        // The last chosen dhikr survives restarts; the `?:` covers a null string from the store.
        tasbihKey = prefs.getString("tasbih_key", "Astaghfirullah") ?: "Astaghfirullah"
        // A start_mode of morning, evening, salah or favorites makes `show` forward straight to
        // ContinuousAdhkarActivity.
        val startMode = intent?.getStringExtra("start_mode") ?: "hub"
        show(startMode)
    }

    /**
     * Converts dp to pixels, truncating. At density 2.75, dp(18) is 49.5 and becomes 49.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    /**
     * Rounded rectangle fill. A stroke colour adds a 1dp border.
     */
    private fun shape(color: Int, radius: Int = 18, stroke: Int? = null) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(radius).toFloat(); if (stroke != null) setStroke(dp(1), stroke)
    }

    /**
     * Vertical LinearLayout with equal padding on all sides, given in dp.
     */
    private fun column(pad: Int = 0) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(pad), dp(pad), dp(pad), dp(pad))
    }

    private fun row() = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * Builds a TextView. The bold flag derives a bold face from the view's current typeface.
     */
    private fun text(
        value: String,
        size: Float = 16f,
        color: Int = ink,
        bold: Boolean = false,
        gravityValue: Int = Gravity.START
    ) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(color)
        gravity = gravityValue
        includeFontPadding = true
        if (bold) typeface = Typeface.create(typeface, Typeface.BOLD)
    }

    /**
     * Adds a child at full width and wrap-content height with vertical margins in dp.
     */
    private fun add(parent: LinearLayout, child: View, top: Int = 0, bottom: Int = 0) {
        parent.addView(child, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(top); bottomMargin = dp(bottom) })
    }

    /**
     * White rounded panel with a sand border and 16dp padding, used for every content block.
     */
    private fun card() = column(16).apply {
        background = shape(Color.WHITE, 18, sand); elevation = dp(2).toFloat()
    }

    /**
     * Label styled as a button: emerald with white text when primary, pale with forest text
     * otherwise, and at least 48dp tall.
     */
    private fun button(label: String, primary: Boolean = true, onClick: () -> Unit) = text(
        label, 15f, if (primary) Color.WHITE else forest, true, Gravity.CENTER
    ).apply {
        background = shape(if (primary) emerald else Color.rgb(238, 242, 232), 15)
        setPadding(dp(12), dp(13), dp(12), dp(13))
        setOnClickListener { onClick() }
        isClickable = true
        minimumHeight = dp(48)
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    /**
     * Large title followed by a muted subtitle, spaced 12dp from the content below.
     */
    private fun heading(body: LinearLayout, big: String, subtitle: String) {
        add(body, text(big, 24f, forest, true), 8, 2)
        add(body, text(subtitle, 13f, muted), 0, 12)
    }

    /**
     * Title for each section. The category section shows the chosen category name, and unknown
     * values fall back to the reader title.
     */
    private fun navTitle() = when (section) {
        "hub" -> "Adhkār & Du‘ās"
        "reader" -> "Adhkar Reader"
        "category" -> category
        "hisn" -> "Hisn al-Muslim Library"
        "tasbih" -> "Tasbih Counter"
        "dhikr" -> "Daily Dhikr"
        "settings" -> "Adhkar Reminders"
        "duas" -> "Masnoon Duas"
        "morning" -> "Morning Adhkar"
        "evening" -> "Evening Adhkar"
        "salah" -> "After-Salah Adhkar"
        "favorites" -> "Saved Adhkar"
        "history" -> "My Progress"
        else -> "Adhkar Reader"
    }

    /**
     * Hands a mode, with an optional entry to focus and an optional dua group, to
     * ContinuousAdhkarActivity. Any local clip is stopped first so two recordings never play at
     * once.
     */
    private fun openContinuous(mode: String, focusId: String = "", duaGroup: String = "") {
        stopVoice()
        // Stop the running session when a different recording is requested.
        if (AdhkarSession.active &&
            (AdhkarSession.mode != mode ||
                AdhkarSession.activeCategory != duaGroup ||
                (focusId.isNotBlank() && AdhkarSession.currentEntryId != focusId))
        ) {
            AdhkarSession.stop(this)
        }
        // Blank focus or group values are left out of the Intent rather than sent as empty extras.
        startActivity(Intent(this, ContinuousAdhkarActivity::class.java).apply {
            putExtra("mode", mode)
            if (focusId.isNotBlank()) putExtra("focus_id", focusId)
            if (duaGroup.isNotBlank()) putExtra("category", duaGroup)
        })
        // Zero animations make the new screen appear in place.
        overridePendingTransition(0, 0)
    }

    /**
     * Single entry point for every screen change. keepPosition true keeps the reader position and
     * any playing clip, which refresh calls after a tap rely on. False stops audio and resets
     * index and currentRepeats.
     */
    private fun show(target: String, keepPosition: Boolean = false) {
        // These sections have no local screen and always open in ContinuousAdhkarActivity.
        if (target == "morning" || target == "evening" || target == "salah" || target == "favorites") {
            openContinuous(target)
            return
        }
        if (!keepPosition) {
            stopVoice()
            index = 0
            currentRepeats = 0
        }
        // Set before building so `navTitle` and `fillSection` read the new value.
        section = target

        // Reuse the existing screen and swap only the body.
        val existingScroll = stableScroll
        // After the first build both views exist, so only the body is replaced and the header,
        // bottom bar and scroll view stay.
        val existingBody = stableBody
        if (existingScroll != null && existingBody != null) {
            val newBody = column(14)
            // The hub keeps a fixed title rather than its `navTitle` text.
            stableLabel?.text = if (section == "hub") "Adhkar & Duas" else navTitle()
            // The new body is filled before it is attached, so the old content stays until the
            // swap.
            fillSection(newBody)
            // Cancels a running fade on the outgoing body before it is removed.
            existingBody.animate().cancel()
            existingScroll.removeAllViews()
            existingScroll.addView(newBody)
            stableBody = newBody
            // Each new screen opens at the top, including refreshes after a tap.
            existingScroll.scrollTo(0, 0)
            // Slide-in: starts 21dp to the right at 20% opacity and eases to place over 240 ms.
            newBody.alpha = 0.2f
            newBody.translationX = dp(21).toFloat()
            newBody.animate().translationX(0f).alpha(1f)
                .setDuration(240).setInterpolator(DecelerateInterpolator()).start()
            return
        }

        // First build: a header, a weighted scroll area and a bottom bar stacked in one column.
        val outer = column()
        outer.setBackgroundColor(ivory)

        val header = column(13).apply {
            background = HifzPremium.gradient(this@AdhkarActivity, intArrayOf(HifzPremium.deep, HifzPremium.forest), 0)
        }
        val top = row().apply {
            val back = HifzPremium.text(this@AdhkarActivity, "‹", 33f, gold, true, Gravity.CENTER).apply {
                minimumWidth = dp(41)
                // Back goes to the hub from any section and closes the activity only from the hub.
                setOnClickListener {
                    if (section == "hub") finish() else show("hub")
                }
            }
            addView(back, LinearLayout.LayoutParams(dp(41), dp(50)))
            val label = HifzPremium.text(
                this@AdhkarActivity,
                if (section == "hub") "Adhkar & Duas" else navTitle(), 23f, Color.WHITE, true, Gravity.CENTER, true
            )
            addView(label, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // Kept so later body swaps can update the title without rebuilding the header.
            stableLabel = label
            addView(HifzPremium.text(this@AdhkarActivity, "⚙", 26f, gold, false, Gravity.CENTER).apply {
                setOnClickListener { show("settings") }
            }, LinearLayout.LayoutParams(dp(42), dp(48)))
        }
        add(header, top)
        // The Arabic subtitle and topic line appear only if the first build is the hub. Later
        // swaps do not add or remove them.
        if (section == "hub") {
            add(
                header,
                HifzPremium.text(this, "أَذْكَارٌ وَأَدْعِيَةٌ", 23f, gold, true, Gravity.CENTER, true),
                6, 3
            )
            add(header, HifzPremium.text(this, "Morning • Evening • Duas • Dhikr", 12f, Color.WHITE, false, Gravity.CENTER), 0, 5)
        }
        outer.addView(header)

        // Fills the viewport so short content still covers the area, and shows the overscroll
        // effect only when there is something to scroll.
        val scroll = ScrollView(this).apply {
            isFillViewport = true; clipToPadding = false; overScrollMode = ScrollView.OVER_SCROLL_IF_CONTENT_SCROLLS
        }
        val body = column(14)
        scroll.addView(body)
        // Height 0 with weight 1 gives the scroll area all space left between header and bottom
        // bar.
        outer.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        fillSection(body)

        val nav = row().apply {
            setPadding(dp(6), dp(6), dp(6), dp(8))
            background = HifzPremium.gradient(this@AdhkarActivity, intArrayOf(HifzPremium.deep, HifzPremium.forest), 0)
        }
        // Bottom bar destinations. Only "adhkar" is marked selected, since this screen is that
        // tab.
        val items = listOf(Triple("🏠", "Home", "home"), Triple("📖", "Quran", "quran"), Triple("📖", "Recite", "recite"), Triple("📚", "Hifz", "hifz"), Triple("🤲", "Adhkar", "adhkar"))
        for ((icon, name, tab) in items) {
            nav.addView(HifzPremium.navButton(this, icon, name, tab == "adhkar") {
                when (tab) {
                    "home", "recite", "hifz" -> {
                        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity below this one
                        // and passes the chosen tab, then this activity finishes.
                        startActivity(Intent(this, MainActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            putExtra("start_tab", tab)
                        })
                        overridePendingTransition(0, 0)
                        finish()
                    }
                    "quran" -> {
                        // Pause adhkar audio, the session's and a local clip's, before opening the
                        // Quran reader.
                        if (AdhkarSession.isPlaying) AdhkarSession.toggle(this)
                        if (clipReady && !clipPaused) toggleSheikhPause()
                        startActivity(Intent(this, ReciterStudioActivity::class.java))
                        overridePendingTransition(0, 0)
                    }
                    else -> show("hub", true)
                }
            }, LinearLayout.LayoutParams(0, dp(54), 1f))
        }
        outer.addView(nav, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        // Saved only after the first build completes, which turns every later `show` into a body
        // swap.
        stableScroll = scroll
        stableBody = body
        stableNav = nav
        setContentView(outer)
    }

    /**
     * Picks the builder for the current section. Sections with no builder leave the body empty.
     */
    private fun fillSection(body: LinearLayout) = when (section) {
        "hub" -> hub(body)
        "reader", "morning", "evening", "salah" -> reader(body)
        "duas" -> duaCategories(body)
        "category" -> categoryList(body)
        "hisn" -> hisnList(body)
        "dhikr" -> dhikrList(body)
        "tasbih" -> tasbih(body)
        "favorites" -> favorites(body)
        "history" -> history(body)
        "settings" -> settings(body)
        else -> Unit
    }

    /**
     * Square-ish tap target with a large icon above a label. The label also serves as the
     * accessibility description.
     */
    private fun tile(icon: String, name: String, action: () -> Unit) = column(8).apply {
        gravity = Gravity.CENTER
        background = shape(Color.WHITE, 18, sand)
        elevation = dp(3).toFloat()
        minimumHeight = dp(126)
        setOnClickListener { action() }
        isClickable = true
        isFocusable = true
        contentDescription = name
        add(this, text(icon, 42f, emerald, false, Gravity.CENTER), 0, 0)
        add(this, text(name, 14f, forest, true, Gravity.CENTER), 6, 0)
    }

    /**
     * Lays tiles two per row. With 8 tiles this gives 4 full rows; an odd count gets an empty
     * weighted spacer so the last tile keeps half the width.
     */
    private fun grid(body: LinearLayout, tiles: List<Triple<String, String, () -> Unit>>) {
        tiles.chunked(2).forEach { pair ->
            val line = row()
            pair.forEach { (icon, name, action) ->
                line.addView(
                    tile(icon, name, action),
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { setMargins(dp(4), dp(5), dp(4), dp(5)) }
                )
            }
            if (pair.size == 1) line.addView(View(this), LinearLayout.LayoutParams(0, dp(1), 1f))
            add(body, line)
        }
    }

    /**
     * Hub: one card per collection, a "now playing" panel while a session is active, then
     * shortcuts to favourites, progress and reminders.
     */
    private fun hub(body: LinearLayout) {
        val collections = listOf(
            Triple("morning", "Morning Adhkar", "أذكار الصباح"),
            Triple("evening", "Evening Adhkar", "أذكار المساء"),
            Triple("hisn", "Hisn al-Muslim", "حصن المسلم"),
            Triple("masnoon", "Masnoon Duas", "الأدعية المأثورة"),
            Triple("worship", "Worship & Prayer", "العبادة والدعاء"),
            Triple("salah", "After Salah Adhkar", "أذكار بعد الصلاة"),
            Triple("dhikr", "Dhikr & Tasbih", "الذكر والتسبيح")
        )

        collections.forEach { (key, name, sub) ->
            val card = row().apply {
                setPadding(dp(8), dp(7), dp(10), dp(7))
                background = HifzPremium.gradient(this@AdhkarActivity, intArrayOf(Color.WHITE, Color.rgb(253, 248, 236)), 17, HifzPremium.line)
                elevation = dp(3).toFloat()
                isClickable = true
                isFocusable = true
                contentDescription = name
            }
            card.addView(HifzPremium.art(this@AdhkarActivity, key, 83, 66))
            val textColumn = column(1).apply {
                setPadding(dp(12), dp(2), dp(4), dp(1))
                add(this, HifzPremium.text(this@AdhkarActivity, name, 17f, HifzPremium.ink, true, Gravity.START, true), 0, 0)
                add(this, HifzPremium.text(this@AdhkarActivity, sub, 15f, HifzPremium.muted, false), 4, 0)
            }
            card.addView(textColumn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            card.addView(HifzPremium.text(this@AdhkarActivity, "›", 31f, HifzPremium.gold, true, Gravity.CENTER), LinearLayout.LayoutParams(dp(32), dp(55)))
            // Masnoon and worship both open dua screens, so a running "duas" session is kept for
            // them while a session in any other mode is stopped.
            card.setOnClickListener {
                val targetMode = when (key) {
                    "masnoon", "worship" -> "duas"
                    else -> key
                }
                if (AdhkarSession.active && AdhkarSession.mode != targetMode) {
                    AdhkarSession.stop(this@AdhkarActivity)
                }
                // Morning, evening and salah pass through `show` and end up in
                // ContinuousAdhkarActivity. Worship sets the category before showing the list that
                // filters by it.
                when (key) {
                    "morning", "evening", "salah" -> show(key)
                    "masnoon" -> show("duas")
                    "worship" -> {
                        category = "Worship & Prayer"
                        show("category")
                    }
                    "dhikr" -> show("dhikr")
                    "hisn" -> {
                        // Starting Hisn from the hub always begins on the first page.
                        hisnPage = 0
                        show("hisn")
                    }
                }
            }
            add(body, card, 0, 11)
        }

        // Now Playing card with Pause/Resume and Stop.
        if (AdhkarSession.active) {
            // Built only while a session is active. The Pause/Resume label reflects playRequested
            // at build time, which is why each button rebuilds the hub.
            val playing = card()
            add(playing, text("🎧  Listening: " + AdhkarSession.sourceLabel, 16f, forest, true), 0, 0)
            val controls = row()
            controls.addView(button(if (AdhkarSession.playRequested) "Ⅱ Pause" else "▶ Resume", false) {
                AdhkarSession.toggle(this)
                show("hub", true)
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { rightMargin = dp(4) })
            controls.addView(button("■ Stop", false) {
                AdhkarSession.stop(this)
                show("hub", true)
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(4) })
            add(playing, controls, 9, 0)
            // Reopens the continuous reader with the session's own mode, focus and category, so
            // `openContinuous` finds nothing different and keeps the session running.
            add(playing, button("Open reading and highlighting", false) {
                openContinuous(AdhkarSession.mode, AdhkarSession.activeFocusId, AdhkarSession.activeCategory)
            }, 8, 0)
            add(body, playing, 0, 10)
        }

        // Two half-width buttons side by side, with a 4dp margin on each inner edge.
        val quick = row()
        quick.addView(button("♡ Favorites", false) { show("favorites") }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { rightMargin = dp(4) })
        quick.addView(button("◷ My Progress", false) { show("history") }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(4) })
        add(body, quick, 4, 4)
        add(body, button("⚙ Prayer & Adhkar reminders", false) { show("settings") }, 6, 10)
    }

    /**
     * Morning, evening and salah load from the library each time. "reader" reuses the list
     * prepared by `favorites`, and any other section yields an empty list.
     */
    private fun loadSection(): List<AdhkarEntry> = when (section) {
        "morning" -> AdhkarLibrary.load(this, "morning")
        "evening" -> AdhkarLibrary.load(this, "evening")
        "salah" -> AdhkarLibrary.load(this, "salah")
        "reader" -> list
        else -> emptyList()
    }

    /**
     * One-entry reader with optional clip audio, a save toggle, a recitation counter and
     * previous/next controls. All buttons change state and then rebuild with keepPosition true.
     */
    private fun reader(body: LinearLayout) {
        val items = loadSection()
        // An empty load shows a notice and builds nothing else.
        if (items.isEmpty()) {
            add(body, text("The offline collection could not be loaded.", 17f, muted))
            return
        }
        list = items
        // Clamps a stale index, for example 7 against a 5-item list becomes 4.
        index = index.coerceIn(0, items.lastIndex)
        val entry = items[index]
        // The entry's required repetition count, the target for the counter below.
        val requiredRepeats = entry.repeats

        // The full-session player panel is offered only for morning and evening.
        if (section == "morning" || section == "evening") {
            val player = card()
            add(player, text("Sheikh Mishary Rashid Alafasy", 17f, forest, true), 0, 0)
            add(player, text("Original full morning/evening recording", 13f, muted), 5, 0)
            add(player, button("▶ Full Sheikh recording (listening only)", true) { startSheikhAudio(section) }, 10, 0)
            add(player, text("This whole-session track has no verified timestamp map. For accurate highlighted reading, select an individual audio clip below.", 12f, muted), 8, 8)
            add(player, button("↓ Save full recording offline", false) { downloadSheikhAudio(section) }, 0, 0)
            add(body, player, 4, 12)
        }

        val clip = card()
        add(clip, text("Recorded dua • ${index + 1} / ${items.size}", 16f, forest, true), 0, 0)
        val matched = entry.audioUrl.isNotBlank()
        // True only when this entry's clip is the current one, its player has started and it is
        // not paused. It drives the green highlight and the "Reciting" label.
        val clipPlaying = currentClipId == entry.id && clipPaused.not() && clipReady
        // The reference text appears only when the recording's Arabic exists and AdhkarTextMatch
        // reports it differs from the entry's Arabic.
        val differs = entry.audioArabic.isNotEmpty() && !AdhkarTextMatch.same(entry.arabic, entry.audioArabic)
        if (matched) {
            add(clip, text(if (clipPlaying) "● Reciting this exact source recording" else if (currentClipId == entry.id) "Loading / paused recording" else "Source-paired human voice recording", 13f, if (clipPlaying) emerald else muted), 6, 7)
            if (differs) {
                add(clip, text("The recording uses a different/longer source wording. The Arabic below is the recording's reference text; the original dua remains unchanged.", 12f, muted), 4, 8)
                add(clip, text(entry.audioArabic, 23f, ink, false, Gravity.RIGHT).apply { textDirection = View.TEXT_DIRECTION_RTL; setLineSpacing(dp(5).toFloat(), 1f); if (clipPlaying) background = shape(Color.rgb(232, 245, 210), 12); setPadding(dp(7), dp(7), dp(7), dp(7)) }, 4, 9)
            }
            add(clip, button("▶ Play this matched recording", true) { playClip(items, index, false) }, 0, 0)
            add(clip, button("▶ Play collection in order • matched clips only", false) {
                // Counts matched entries over the whole collection, not only those after the
                // current entry, for the toast.
                val matchedCount = items.count { it.audioUrl.isNotBlank() }
                toast("Source-matched recordings: $matchedCount of ${items.size}. Unmatched entries are skipped.")
                playClip(items, index, true)
            }, 8, 0)
            val clipControls = row()
            clipControls.addView(button("Ⅱ Pause / ▶ Resume", false) { toggleSheikhPause() }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { rightMargin = dp(4) })
            clipControls.addView(button("■ Stop", false) { stopVoice(); show(section, true) }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(4) })
            add(clip, clipControls, 9, 0)
            add(clip, text(entry.audioCredit, 11f, muted), 8, 0)
        } else {
            add(clip, text("A recording paired to the exact Arabic wording has not been verified. Audio and highlighting remain disabled for this item.", 13f, muted), 7, 8)
            // Shown only when some entry has a URL. It plays from the first such entry in play-all
            // mode.
            if (items.any { it.audioUrl.isNotBlank() }) add(clip, button("▶ Play available recorded duas", false) { items.indexOfFirst { it.audioUrl.isNotBlank() }.takeIf { i -> i >= 0 }?.let { i -> playClip(items, i, true) } }, 8, 0)
        }
        add(body, clip, 2, 12)
        val navigator = row()
        navigator.addView(text("Dua ${index + 1} of ${items.size}", 14f, muted, true), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // Toggles fav_<id>. The label shows the stored value at build time, and the rebuild
        // refreshes it.
        navigator.addView(button(if (prefs.getBoolean("fav_${entry.id}", false)) "♥ Saved" else "♡ Save", false) {
            prefs.edit().putBoolean("fav_${entry.id}", !prefs.getBoolean("fav_${entry.id}", false)).apply()
            show(section, true)
        })
        add(body, navigator, 2, 10)

        val arabicCard = card()
        // The whole card is highlighted only when the spoken text equals the shown Arabic.
        // Otherwise the separate reference text above carries the highlight.
        if (clipPlaying && !differs) {
            arabicCard.background = shape(Color.rgb(234, 246, 215), 18, gold)
            add(arabicCard, text("● NOW RECITING THIS DUA", 14f, emerald, true), 0, 5)
        }
        add(arabicCard, text(entry.title, 18f, emerald, true), 0, 12)
        add(arabicCard, text(entry.arabic, 28f, ink, false, Gravity.RIGHT).apply {
            textDirection = View.TEXT_DIRECTION_RTL
            setLineSpacing(dp(9).toFloat(), 1f)
        }, 4, 14)
        if (entry.latin.isNotBlank()) add(arabicCard, text(entry.latin, 13f, muted), 6, 12)
        add(arabicCard, text(entry.meaning, 15f, ink), 8, 12)
        add(arabicCard, text("Reference: ${entry.source}", 12f, muted), 2, 10)
        add(body, arabicCard, 0, 10)

        // currentRepeats lives only in memory. Only a finished entry writes done_<id> to the
        // store.
        val count = card()
        add(count, text("My recitations: $currentRepeats / ${entry.repeats}", 17f, forest, true), 0, 0)
        add(count, button("Mark one recitation  ✓", true) {
            // With 3 required repeats, the first two taps raise the count to 1 and 2. The third
            // tap sees 2+1>=3, stores done_<id> as 3 and moves on. An entry needing 1 repeat
            // completes on its first tap.
            if (currentRepeats + 1 >= requiredRepeats) {
                prefs.edit().putInt("done_${entry.id}", requiredRepeats).apply()
                // Moving to another entry stops any clip so the highlight cannot point at an entry
                // no longer shown.
                if (index < items.lastIndex) {
                    stopVoice()
                    index++; currentRepeats = 0
                } else {
                    // On the last entry the counter stays full and the position does not move.
                    currentRepeats = requiredRepeats
                    toast("Collection completed")
                }
            } else currentRepeats++
            show(section, true)
        }, 10, 0)
        add(body, count, 0, 10)

        // Both moves stop audio and zero the counter, and do nothing at the ends of the list.
        val moving = row()
        moving.addView(button("‹ Previous", false) { if (index > 0) { stopVoice(); index--; currentRepeats = 0; show(section, true) } }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { rightMargin = dp(4) })
        moving.addView(button("Next ›", false) { if (index < items.lastIndex) { stopVoice(); index++; currentRepeats = 0; show(section, true) } }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(4) })
        add(body, moving, 0, 10)
        add(body, text("Highlight follows the current complete source-matched recording, never estimated word positions. Exact word-by-word highlighting requires verified per-word audio timings.", 12f, muted), 8, 18)
    }

    /**
     * Hisn library in pages of 30 entries, each opening the continuous reader focused on that
     * entry.
     */
    private fun hisnList(body: LinearLayout) {
        val all = AdhkarLibrary.load(this, "hisn")
        heading(body, "Full Hisn al-Muslim", "267 source-text duas • recorded human voice where available")
        // Ceiling division. 267 entries give (267+29)/30 = 9 pages, the last holding 27.
        val pages = (all.size + 29) / 30
        // coerceAtLeast keeps an empty library at page 0 instead of clamping to -1.
        hisnPage = hisnPage.coerceIn(0, (pages - 1).coerceAtLeast(0))
        // Page 2 drops 60 entries and takes the next 30, or fewer on the last page.
        val pageItems = all.drop(hisnPage * 30).take(30)
        add(body, text("Page ${hisnPage + 1} of $pages • ${all.count { it.audioUrl.isNotBlank() }} recordings", 15f, forest, true), 0, 0)
        pageItems.forEach { entry ->
            val card = card()
            add(card, text(entry.title, 16f, forest, true), 0, 0)
            // Long Arabic is cut to 95 characters with an ellipsis. Shorter text is shown whole
            // without one.
            add(card, text(entry.arabic.take(95) + if (entry.arabic.length > 95) "…" else "", 20f, ink, false, Gravity.RIGHT), 6, 7)
            add(card, text(if (entry.audioUrl.isNotBlank()) "▶ Recorded recitation" else "Read only • source recording missing", 13f, muted), 0, 0)
            // Mode "hisn" with this entry's id. A session on another Hisn entry is stopped by
            // `openContinuous`.
            card.setOnClickListener { openContinuous("hisn", entry.id) }
            add(body, card, 0, 9)
        }
        val moving = row()
        moving.addView(button("‹ Previous 30", false) { if (hisnPage > 0) { hisnPage--; show(section, true) } }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { rightMargin = dp(4) })
        moving.addView(button("Next 30 ›", false) { if (hisnPage + 1 < pages) { hisnPage++; show(section, true) } }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(4) })
        add(body, moving, 11, 18)
    }

    /**
     * Chooses a category from keywords in the lower-cased title. Groups are checked in order and
     * the first hit wins, so "when waking from sleep" is Sleeping & Waking and a title with no
     * keyword is Other Duas.
     */
    private fun duaCategory(entry: AdhkarEntry): String {
        val text = entry.title.lowercase(Locale.ROOT)
        // Order matters: a title with both "travel" and "eat" goes to Travel because that group is
        // checked before Food & Drink.
        return listOf(
            listOf("sleep", "waking", "bed", "dream") to "Sleeping & Waking",
            listOf("travel", "vehicle", "journey") to "Travel",
            listOf("eat", "food", "drink", "meal", "fast") to "Food & Drink",
            listOf("prayer", "mosque", "wudu", "salah") to "Worship & Prayer",
            listOf("home", "house", "bathroom", "clothes", "dress") to "Home & Daily Life",
            listOf("fear", "danger", "protection", "evil", "distress") to "Protection & Safety",
            listOf("family", "marriage", "child", "ill", "sick") to "Family & Wellbeing"
        ).firstOrNull { (keys, _) -> keys.any { text.contains(it) } }?.second ?: "Other Duas"
    }

    /**
     * Dua hub: a play-all button, the category grid and a shortcut to after-salah adhkar.
     */
    private fun duaCategories(body: LinearLayout) {
        heading(body, "Duas for every occasion", "38 offline masnoon supplications with references")
        add(body, button("▶ Play All Masnoon Duas • offline recordings", true) { openContinuous("duas") }, 6, 12)
        // Each tile stores its category name before showing the category list that filters by it.
        grid(body, categories.map { (name, icon) -> Triple(icon, name) { category = name; show("category") } })
        add(body, button("After-Salah Adhkar • 13 entries", true) { show("salah") }, 14, 12)
    }

    /**
     * Joins library duas whose category matches with the Hisn entries for the same category.
     */
    private fun categoryList(body: LinearLayout) {
        val items = AdhkarLibrary.load(this, "duas").filter { AdhkarDuaCollections.categoryOf(it) == category } + AdhkarDuaCollections.hisnForCategory(this, category)
        // distinctBy keeps the first entry with each id, so a library dua wins over a Hisn entry
        // sharing its id.
        val entries = items.distinctBy { it.id }
        heading(body, category, "${entries.size} duas • original recorded Hisn audio")
        add(body, button("▶ Play complete $category collection offline", true) { openContinuous("duas", duaGroup = category) }, 6, 12)
        if (entries.isEmpty()) add(body, text("No duas in this category.", 16f))
        entries.forEach { entry ->
            val card = card()
            add(card, text(entry.title, 17f, forest, true), 0, 0)
            add(card, text(entry.arabic.take(105) + if (entry.arabic.length > 105) "…" else "", 20f, ink, false, Gravity.RIGHT), 8, 0)
            add(card, text(entry.source, 12f, muted), 8, 0)
            // Focus and group are both passed, so the continuous reader opens on this entry within
            // this category's collection.
            card.setOnClickListener { openContinuous("duas", focusId = entry.id, duaGroup = category) }
            add(body, card, 0, 10)
        }
    }

    /**
     * Choosing a dhikr saves it as the tasbih key, so the choice survives restarts, then opens the
     * counter.
     */
    private fun dhikrList(body: LinearLayout) {
        heading(body, "Remember Allah", "Select a dhikr to count with a large tap button")
        dhikr.forEach { (key, arabic, english) ->
            val entry = card()
            add(entry, text(arabic, 24f, emerald, false, Gravity.CENTER), 0, 0)
            add(entry, text(key, 18f, forest, true), 8, 0)
            add(entry, text(english, 13f, muted), 4, 0)
            entry.setOnClickListener { tasbihKey = key; prefs.edit().putString("tasbih_key", key).apply(); show("tasbih") }
            add(body, entry, 0, 10)
        }
    }

    /**
     * Counter for the chosen dhikr, with optional recorded audio, a target goal and a reset.
     */
    private fun tasbih(body: LinearLayout) {
        // An unknown stored key falls back to the first dhikr rather than failing.
        val selected = dhikr.firstOrNull { it.first == tasbihKey } ?: dhikr.first()
        val (key, arabic, english) = selected
        // The count is kept per dhikr key, so switching dhikr keeps each total. The goal defaults
        // to 100 when none is stored.
        val countKey = "count_$key"
        val count = prefs.getInt(countKey, 0)
        val goal = prefs.getInt("goal_$key", 100)
        heading(body, "Digital Tasbih", "Your counts are kept on this device")
        val first = card().apply { gravity = Gravity.CENTER_HORIZONTAL }
        add(first, text("📿", 76f, emerald, false, Gravity.CENTER), 0, 0)
        add(first, text(arabic, 30f, forest, true, Gravity.CENTER), 6, 8)
        add(first, text("$key • $english", 14f, muted, false, Gravity.CENTER), 0, 16)
        add(first, text("$count / $goal", 33f, emerald, true, Gravity.CENTER), 0, 14)

        add(first, text("TAP TO COUNT", 18f, Color.WHITE, true, Gravity.CENTER).apply {
            minimumHeight = dp(135)
            background = shape(emerald, 80)
            setOnClickListener {
                // Reads the stored count again instead of the value shown, so fast taps before a
                // rebuild each add one.
                val newCount = prefs.getInt(countKey, 0) + 1
                // The dated key gets the same running total as the main counter, recording the
                // value reached on that day.
                val todayKey = "today_${key}_${SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())}"
                prefs.edit().putInt(countKey, newCount).putInt(todayKey, newCount).apply()
                // Vibration failure is ignored so the count is still saved.
                try {
                    (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(VibrationEffect.createOneShot(18, VibrationEffect.DEFAULT_AMPLITUDE))
                } catch (_: Exception) {}
                // Fires only when the count lands exactly on the goal. Taps beyond it stay silent.
                if (newCount == goal) toast("Target completed: $goal")
                show("tasbih", true)
            }
        }, 0, 12)

        // Audio controls appear only when a recorded reference exists for this key. Otherwise a
        // notice is shown.
        AdhkarDuaCollections.recordedTasbihReference(this, key)?.let { entry ->
            val original = entry.id.startsWith("hisn_")
            add(first, button(if (original) "▶ Hear original Hisn recitation (full dua)" else "▶ Play this recorded Dhikr", false) {
                // Plays a one-entry list from position 0 with the last flag false, then rebuilds
                // so the screen matches the session.
                AdhkarSession.play(this, if (original) "hisn" else "dhikr", listOf(entry), 0, false)
                show("tasbih", true)
            }, 0, 0)
            add(first, button("Ⅱ Pause / ▶ Resume", false) { AdhkarSession.toggle(this); show("tasbih", true) }, 8, 0)
            add(first, button("■ Stop audio", false) { AdhkarSession.stop(this); show("tasbih", true) }, 8, 0)
            add(first, text(if (original) "The recording contains this dhikr inside a longer Hisn supplication. No synthetic or mislabelled short audio is used." else entry.audioCredit, 12f, muted), 7, 0)
        } ?: add(first, text("No recorded matching Arabic available for this dhikr.", 12f, muted), 0, 0)
        add(body, first, 0, 10)
        add(body, button("▶ Follow recorded Dhikr on a reading page", false) { openContinuous("dhikr", focusId = "dhikr_$key") }, 5, 0)

        add(body, button("Change Dhikr", true) { show("dhikr") }, 5, 0)
        // Items 0 and 1 set 33 or 100 directly. "Custom" opens a numeric field limited to 1
        // through 10000.
        add(body, button("Set Target (33 / 100 / custom)", false) {
            val options = arrayOf("33", "100", "Custom")
            AlertDialog.Builder(this).setTitle("Tasbih target").setItems(options) { _, which ->
                if (which < 2) { prefs.edit().putInt("goal_$key", options[which].toInt()).apply(); show("tasbih", true) }
                else {
                    val input = EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER; hint = "Target 1 to 10000" }
                    AlertDialog.Builder(this).setTitle("Custom target").setView(input).setPositiveButton("Save") { _, _ ->
                        val value = input.text.toString().toIntOrNull()
                        // Non-numeric or out-of-range input keeps the old goal and shows a hint.
                        if (value != null && value in 1..10000) { prefs.edit().putInt("goal_$key", value).apply(); show("tasbih", true) }
                        else toast("Enter 1 to 10000")
                    }.setNegativeButton("Cancel", null).show()
                }
            }.show()
        }, 8, 0)
        // Resets only the main counter. The goal and any dated keys stay.
        add(body, button("Reset this counter", false) {
            AlertDialog.Builder(this).setTitle("Reset $key?")
                .setMessage("This resets the current counter only.")
                .setPositiveButton("Reset") { _, _ -> prefs.edit().putInt(countKey, 0).apply(); show("tasbih", true) }
                .setNegativeButton("Cancel", null).show()
        }, 8, 18)
    }

    /**
     * Gathers all five collections, removes repeated ids and keeps those saved as favourites.
     */
    private fun favorites(body: LinearLayout) {
        val all = (AdhkarLibrary.load(this, "morning") + AdhkarLibrary.load(this, "evening") + AdhkarLibrary.load(this, "duas") + AdhkarLibrary.load(this, "salah") + AdhkarLibrary.load(this, "hisn")).distinctBy { it.id }
        val saved = all.filter { prefs.getBoolean("fav_${it.id}", false) }
        heading(body, "Saved prayers", "${saved.size} favorites")
        saved.forEach { entry ->
            val card = card()
            add(card, text(entry.title, 17f, forest, true), 0, 0)
            add(card, text(entry.arabic.take(90), 21f, ink, false, Gravity.RIGHT), 7, 0)
            // Sets the reader list and index before calling `show` with keepPosition true, because
            // a reset would move the reader back to the first saved entry.
            card.setOnClickListener { stopVoice(); list = saved; index = saved.indexOf(entry); show("reader", true) }
            add(body, card, 0, 9)
        }
        if (saved.isEmpty()) add(body, text("Tap ♡ Save while reading an adhkar to see it here.", 15f, muted))
    }

    /**
     * Lists each dhikr's running count, then how many morning and evening entries have a stored
     * completion at least equal to their required repeats.
     */
    private fun history(body: LinearLayout) {
        heading(body, "Your remembrance", "On-device counters and collection progress")
        dhikr.forEach { (key, _, _) ->
            val entry = card()
            add(entry, text("$key     ${prefs.getInt("count_$key", 0)}", 17f, forest, true), 0, 0)
            add(body, entry, 0, 8)
        }
        val done = (AdhkarLibrary.load(this, "morning") + AdhkarLibrary.load(this, "evening")).count { prefs.getInt("done_${it.id}", 0) >= it.repeats }
        add(body, text("Completed adhkar entries: $done", 15f, muted), 14, 0)
    }

    /**
     * Reminder settings for morning and evening. Every change is saved first and then passed to
     * AdhkarAlarm.schedule with the key.
     */
    private fun settings(body: LinearLayout) {
        heading(body, "Daily audio & reminders", "Opt-in playback • Android alarm and notification settings")
        listOf("morning" to "Morning (after Fajr)", "evening" to "Evening (after Asr)").forEach { (key, label) ->
            val card = card()
            add(card, text(label, 18f, forest, true), 0, 0)
            val enabled = Switch(this).apply {
                text = "Enable scheduled reminder"
                isChecked = prefs.getBoolean("alarm_$key", false)
                // The flag is written before scheduling so AdhkarAlarm can read the new choice.
                setOnCheckedChangeListener { _, checked -> prefs.edit().putBoolean("alarm_$key", checked).apply(); AdhkarAlarm.schedule(this@AdhkarActivity, key) }
            }
            add(card, enabled, 10, 0)
            // Defaults are 06:00 for morning and 16:00 for evening.
            val current = prefs.getString("time_$key", if (key == "morning") "06:00" else "16:00") ?: "06:00"
            add(card, button("Scheduled time: $current  ✎", false) {
                // "06:30" parses to [6, 30]. A malformed part falls back to hour 6 or minute 0.
                val parts = current.split(":").mapNotNull { it.toIntOrNull() }
                // The picker uses 12-hour display. The chosen time is saved zero-padded, so 7 and
                // 5 become "07:05".
                TimePickerDialog(this, { _, hour, minute ->
                    prefs.edit().putString("time_$key", String.format(Locale.US, "%02d:%02d", hour, minute)).apply(); AdhkarAlarm.schedule(this, key); show("settings", true)
                }, parts.getOrElse(0) { 6 }, parts.getOrElse(1) { 0 }, false).show()
            }, 10, 0)
            card.addView(Switch(this).apply {
                text = "Automatically play Arabic audio"
                isChecked = prefs.getBoolean("autoplay_$key", false)
                setOnCheckedChangeListener { _, checked -> prefs.edit().putBoolean("autoplay_$key", checked).apply(); AdhkarAlarm.schedule(this@AdhkarActivity, key) }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })
            add(body, card, 0, 12)
        }
        add(body, button("Request notification permission", false) {
            // Runtime notification permission exists only from API 33. Older versions, or an
            // existing grant, just show a toast. The request code 302 is not handled in this
            // class.
            if (android.os.Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 302)
            else toast("Notifications are already permitted or not required.")
        })
        add(body, text("Times are customizable local clock times; they do not automatically follow Fajr or Asr yet. Android battery settings, notification permission, exact alarm access and Internet/offline MP3 availability affect reliability.", 13f, muted), 13, 16)
        add(body, button("▶ Test Sheikh Alafasy morning recording", true) { startSheikhAudio("morning") })
    }

    /**
     * Resets and then releases the player, each step in its own try so a failure in one still
     * clears the field.
     */
    private fun releasePlayer() {
        sheikhPlayer?.let {
            try { it.reset() } catch (_: Exception) {}
            try { it.release() } catch (_: Exception) {}
        }
        sheikhPlayer = null
    }

    /**
     * Starts clip playback. Single mode plays the chosen entry only. Play-all mode starts at the
     * first entry at or after the chosen one that has a URL.
     */
    private fun playClip(items: List<AdhkarEntry>, selectedIndex: Int, playAll: Boolean) {
        // In play-all mode with index 1 having no URL and index 3 having one, start becomes 3. If
        // none remain, start is -1.
        val start = if (!playAll || selectedIndex !in items.indices) selectedIndex else (selectedIndex until items.size).firstOrNull { items[it].audioUrl.isNotBlank() } ?: -1
        // Refuses when no playable entry was found, leaving any current audio untouched.
        if (start !in items.indices || items[start].audioUrl.isBlank()) {
            toast("This dua has no source-matched recorded recitation. Synthetic voices are disabled.")
            return
        }
        // Stopping first clears the old clip state, which the next line then replaces.
        stopVoice()
        clipItems = items; clipPlayAll = playAll; clipIndex = start; clipRepeat = 0
        beginClip()
    }

    /**
     * Prepares and plays the clip at clipIndex. It is reached from `playClip` and again from the
     * completion callback for each later entry in play-all mode.
     */
    private fun beginClip() {
        val entry = clipItems.getOrNull(clipIndex)
        // A missing entry or blank URL ends playback and refreshes the screen.
        if (entry == null || entry.audioUrl.isBlank()) {
            stopVoice()
            show(section, true)
            return
        }
        releasePlayer()
        // The new generation number is captured by the callbacks below, so any earlier player's
        // late callbacks are ignored.
        val generation = ++clipGeneration
        clipReady = false
        clipPaused = false
        currentClipId = entry.id
        // Marks the current audio as a source-paired clip. `stopVoice` clears it.
        sheikhKind = "paired-source-clip"
        // Keep the reader on the entry being played.
        if (section == "morning" || section == "evening" || section == "salah" || section == "reader") {
            index = clipIndex
            currentRepeats = 0
        }
        val player = MediaPlayer()
        sheikhPlayer = player
        try {
            player.setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).setUsage(AudioAttributes.USAGE_MEDIA).build())
            // Start happens only if this player and generation are still current. A stop during
            // preparation leaves the prepared player unused.
            player.setOnPreparedListener { mp ->
                if (sheikhPlayer === mp && generation == clipGeneration) try {
                    mp.start(); clipReady = true; clipPaused = false; show(section, true)
                } catch (_: Exception) { stopVoice() }
            }
            // Replays the same clip until it has played `repeats` times, then moves on in play-all
            // mode or stops.
            player.setOnCompletionListener { mp ->
                if (sheikhPlayer !== mp || generation != clipGeneration) return@setOnCompletionListener
                val current = clipItems.getOrNull(clipIndex)
                if (current == null) { stopVoice(); return@setOnCompletionListener }
                // With repeats 3 the clip plays three times in total: after the first and second
                // ends clipRepeat is 1 and 2 and it restarts, after the third it is 3 and playback
                // moves on.
                clipRepeat++
                if (clipRepeat < current.repeats) {
                    try { mp.seekTo(0); mp.start() } catch (_: Exception) { stopVoice(); show(section, true) }
                    return@setOnCompletionListener
                }
                if (clipPlayAll) {
                    // Skips later entries without a URL. When none remain the run ends with a
                    // toast.
                    val next = (clipIndex + 1 until clipItems.size).firstOrNull { clipItems[it].audioUrl.isNotBlank() }
                    if (next == null) { stopVoice(); toast("Finished all source-matched recordings"); show(section, true) }
                    else { clipIndex = next; clipRepeat = 0; beginClip() }
                } else { stopVoice(); show(section, true) }
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            player.setOnErrorListener { mp, what, extra ->
                if (sheikhPlayer === mp && generation == clipGeneration) { Log.e("AdhkarClips", "Media error: $what / $extra"); stopVoice(); toast("Recorded audio unavailable. Check the connection."); show(section, true) }
                true
            }
            // The source is the entry's URL as stored. Preparing is asynchronous, so the start
            // happens in the prepared callback.
            player.setDataSource(entry.audioUrl)
            player.prepareAsync()
            // Rebuilds at once so the entry shows the "Loading" state while preparation runs.
            show(section, true)
        } catch (exception: Exception) {
            Log.e("AdhkarClips", "Source-paired audio setup failed", exception)
            stopVoice(); toast("Cannot open recorded audio: ${exception.message ?: "unknown"}"); show(section, true)
        }
    }

    /**
     * Accepts only morning and evening, and passes the whole loaded collection to AdhkarSession
     * starting at entry 0.
     */
    private fun startSheikhAudio(kind: String) {
        if (kind != "morning" && kind != "evening") return
        val started = AdhkarSession.play(this, kind, AdhkarLibrary.load(this, kind), 0, true)
        if (!started) {
            toast("Offline Sheikh Mishary recording could not open.")
            return
        }
        toast("Playing the full Sheikh Mishary recording • notification controls available")
    }

    /**
     * Pauses or resumes the local clip player once its clip has started; otherwise acts on the
     * AdhkarSession.
     */
    private fun toggleSheikhPause() {
        sheikhPlayer?.takeIf { clipReady }?.let { if (clipPaused) it.start() else it.pause(); clipPaused = !clipPaused; show(section, true); return }
        if (!AdhkarSession.active) { toast("Start a recording first"); return }
        AdhkarSession.toggle(this)
    }

    /**
     * Checks whether the session recording's source resolves to an asset through
     * AdhkarOfflineLibrary, and only reports the result.
     */
    private fun downloadSheikhAudio(kind: String) {
        val source = AdhkarSheikhAudio.url(kind)
        if (source != null && AdhkarOfflineLibrary.asset(this, source) != null) {
            toast("The full Sheikh Mishary recording is already included offline in this APK.")
            return
        }
        toast("This offline recording was not packaged; no background streaming is used.")
    }

    /**
     * Stops local clip playback and clears all clip state. Bumping the generation first means
     * callbacks already queued from the old player are ignored.
     */
    private fun stopVoice() {
        clipGeneration++
        releasePlayer()
        sheikhKind = null; currentClipId = null; clipReady = false; clipPaused = false
        clipPlayAll = false; clipItems = emptyList(); clipIndex = 0; clipRepeat = 0
    }

    /**
     * Frees the player when the activity is destroyed.
     */
    override fun onDestroy() { stopVoice(); super.onDestroy() }

    override fun onResume() {
        super.onResume()
        // Rebuild the hub or tasbih screen so it shows the current playback state.
        if (section == "hub" || section == "tasbih") {
            // Posted so the rebuild runs after resume finishes. The check is repeated because the
            // section or finishing state may change before the post runs.
            window.decorView.post { if (!isFinishing && (section == "hub" || section == "tasbih")) show(section, true) }
        }
    }
}

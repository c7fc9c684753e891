/*
 * The continuous reading page of one Adhkar collection. AdhkarActivity, the playback notification
 * and the reminder open it with the extras "mode" (morning, evening, salah, favorites, hisn, duas,
 * dhikr), "focus_id" and "category". It lists the collection's entries, plays them offline through
 * AdhkarSession with the mode and category exactly as received, and follows the session by polling:
 * the entry being recited (currentEntryId) is highlighted and scrolled to. Entries are marked read
 * under done_<id> and saved under fav_<id> in the "adhkar_feature" store that AdhkarActivity reads.
 */
package app.evbeto

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.Locale

class ContinuousAdhkarActivity : Activity() {
    private val forest = Color.rgb(5, 58, 47)
    private val emerald = Color.rgb(15, 109, 78)
    private val ivory = Color.rgb(250, 247, 238)
    private val sand = Color.rgb(233, 222, 191)
    private val gold = Color.rgb(204, 165, 83)
    private val ink = Color.rgb(30, 57, 47)
    private val muted = Color.rgb(104, 118, 108)
    private val glow = Color.rgb(234, 246, 215)

    private val prefs by lazy { getSharedPreferences("adhkar_feature", MODE_PRIVATE) }
    private val handler = Handler(Looper.getMainLooper())

    private var mode = ""
    private var focusId = ""
    private var category = ""
    private var entries = emptyList<AdhkarEntry>()
    private var startIndex = 0

    private var scroll: ScrollView? = null
    private var status: TextView? = null
    private var toggleButton: TextView? = null
    private val cards = mutableMapOf<String, LinearLayout>()
    private var highlighted = ""

    private val poll = object : Runnable {
        override fun run() {
            refresh()
            handler.postDelayed(this, 400)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = forest
        window.navigationBarColor = forest
        open(intent)
    }

    /** The notification reopens this page with SINGLE_TOP, so a new intent reloads it. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        open(intent)
    }

    override fun onResume() {
        super.onResume()
        handler.removeCallbacks(poll)
        handler.post(poll)
    }

    override fun onPause() {
        handler.removeCallbacks(poll)
        super.onPause()
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun shape(color: Int, radius: Int = 18, stroke: Int? = null) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(radius).toFloat(); if (stroke != null) setStroke(dp(1), stroke)
    }

    private fun column(pad: Int = 0) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(pad), dp(pad), dp(pad), dp(pad))
    }

    private fun row() = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    }

    private fun text(value: String, size: Float = 16f, color: Int = ink, bold: Boolean = false, gravityValue: Int = Gravity.START) =
        TextView(this).apply {
            text = value
            textSize = size
            setTextColor(color)
            gravity = gravityValue
            if (bold) typeface = Typeface.create(typeface, Typeface.BOLD)
        }

    private fun add(parent: LinearLayout, child: View, top: Int = 0, bottom: Int = 0) {
        parent.addView(child, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(top); bottomMargin = dp(bottom) })
    }

    private fun card() = column(16).apply { background = shape(Color.WHITE, 18, sand); elevation = dp(2).toFloat() }

    private fun button(label: String, primary: Boolean = true, onClick: () -> Unit) = text(
        label, 15f, if (primary) Color.WHITE else forest, true, Gravity.CENTER
    ).apply {
        background = shape(if (primary) emerald else Color.rgb(238, 242, 232), 15)
        setPadding(dp(8), dp(13), dp(8), dp(13))
        setOnClickListener { onClick() }
        isClickable = true
        minimumHeight = dp(48)
    }

    private fun title() = when (mode) {
        "morning" -> "Morning Adhkar"
        "evening" -> "Evening Adhkar"
        "salah" -> "After-Salah Adhkar"
        "favorites" -> "Saved Adhkar"
        "hisn" -> "Hisn al-Muslim"
        "dhikr" -> "Dhikr & Tasbih"
        "duas" -> category.ifBlank { "Masnoon Duas" }
        else -> "Adhkar"
    }

    /** The entries of each mode, built as AdhkarActivity builds the same lists. */
    private fun load(): List<AdhkarEntry> = when (mode) {
        "morning", "evening", "hisn" -> AdhkarLibrary.load(this, mode)
        "salah" -> AdhkarDuaCollections.afterSalah(this)
        "dhikr" -> AdhkarDuaCollections.dhikrWithReferences(this)
        "duas" -> (AdhkarLibrary.load(this, "duas").filter { category.isBlank() || AdhkarDuaCollections.categoryOf(it) == category } +
            AdhkarDuaCollections.hisnForCategory(this, category)).distinctBy { it.id }
        "favorites" -> (AdhkarLibrary.load(this, "morning") + AdhkarLibrary.load(this, "evening") + AdhkarLibrary.load(this, "duas") +
            AdhkarLibrary.load(this, "salah") + AdhkarLibrary.load(this, "hisn")).distinctBy { it.id }
            .filter { prefs.getBoolean("fav_${it.id}", false) }
        else -> emptyList()
    }

    private fun open(source: Intent) {
        mode = source.getStringExtra("mode") ?: ""
        focusId = source.getStringExtra("focus_id") ?: ""
        category = source.getStringExtra("category") ?: ""
        entries = load()
        // The tasbih page sends "dhikr_<key>"; its recording may be a Hisn entry found by title.
        var focus = entries.indexOfFirst { it.id == focusId }
        if (focus < 0 && focusId.startsWith("dhikr_")) {
            AdhkarDuaCollections.recordedTasbihReference(this, focusId.removePrefix("dhikr_"))?.let { ref ->
                focus = entries.indexOfFirst { it.id == ref.id }
            }
        }
        startIndex = focus.coerceAtLeast(0)
        build()
        if (entries.isNotEmpty()) play(startIndex, false)
    }

    /** Same mode and category as this page, so the running session is this page's. */
    private fun ours() = AdhkarSession.active && AdhkarSession.mode == mode && AdhkarSession.activeCategory == category

    private fun play(index: Int, restart: Boolean) {
        if (!AdhkarSession.play(this, mode, entries, index, true, category, restart)) {
            status?.text = "This offline recording was not packaged; no background streaming is used."
        }
        refresh()
    }

    private fun build() {
        cards.clear()
        highlighted = ""
        val outer = column().apply { setBackgroundColor(ivory) }
        val header = row().apply {
            setPadding(dp(13), dp(13), dp(13), dp(13))
            background = HifzPremium.gradient(this@ContinuousAdhkarActivity, intArrayOf(HifzPremium.deep, HifzPremium.forest), 0)
            addView(HifzPremium.text(this@ContinuousAdhkarActivity, "‹", 33f, gold, true, Gravity.CENTER).apply { setOnClickListener { finish() } }, LinearLayout.LayoutParams(dp(41), dp(50)))
            addView(HifzPremium.text(this@ContinuousAdhkarActivity, title(), 23f, Color.WHITE, true, Gravity.CENTER, true), LinearLayout.LayoutParams(0, -2, 1f))
            addView(View(this@ContinuousAdhkarActivity), LinearLayout.LayoutParams(dp(41), dp(1)))
        }
        outer.addView(header)

        // The player stays above the scrolling entries, so its controls remain at hand while the
        // reading follows the recitation.
        val player = card()
        val fullTrack = mode == "morning" || mode == "evening"
        add(player, text(if (fullTrack) "Sheikh Mishary Rashid Alafasy • full recording" else "Recorded recitation • ${AdhkarOfflineLibrary.count(this, entries)} of ${entries.size} offline", 16f, forest, true), 0, 0)
        status = text("", 14f, muted).also { add(player, it, 6, 0) }
        val controls = row()
        toggleButton = button("Ⅱ Pause", true) {
            if (ours()) AdhkarSession.toggle(this) else play(startIndex, false)
            refresh()
        }
        controls.addView(toggleButton, LinearLayout.LayoutParams(0, -2, 1.4f).apply { rightMargin = dp(3) })
        controls.addView(button("⏪ 10s", false) { if (ours()) AdhkarSession.seekTo(AdhkarSession.positionMs - 10_000) }, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = dp(3) })
        controls.addView(button("10s ⏩", false) { if (ours()) AdhkarSession.seekTo(AdhkarSession.positionMs + 10_000) }, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = dp(3) })
        controls.addView(button("Next ⏭", false) { if (ours()) AdhkarSession.next(); refresh() }, LinearLayout.LayoutParams(0, -2, 1f))
        add(player, controls, 10, 0)
        val second = row()
        second.addView(button("↺ Restart", false) { play(0, true) }, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = dp(4) })
        second.addView(button("■ Stop", false) { AdhkarSession.stop(this); refresh() }, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(4) })
        add(player, second, 8, 0)
        outer.addView(player, LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(10), dp(10), dp(10), dp(4)) })

        val body = column(14)
        if (fullTrack) {
            add(body, text("This whole-session track has no verified timestamp map, so no entry is highlighted while it plays. Mark each entry as you read along.", 12f, muted), 0, 4)
            add(body, text(AdhkarSheikhAudio.CREDIT, 11f, muted), 0, 12)
        }
        if (entries.isEmpty()) {
            add(body, text(if (mode == "favorites") "Tap ♡ Save on an adhkar to see it here." else "The offline collection could not be loaded.", 16f, muted))
        }
        entries.forEachIndexed { position, entry -> add(body, entryCard(position, entry), 0, 10) }

        val scrolling = ScrollView(this).apply { isFillViewport = true; addView(body) }
        scroll = scrolling
        outer.addView(scrolling, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(outer)
        // Opens at the focused entry.
        entries.getOrNull(startIndex)?.takeIf { focusId.isNotBlank() }?.let { entry ->
            scrolling.post { cards[entry.id]?.let { scrolling.smoothScrollTo(0, it.top - dp(8)) } }
        }
    }

    private fun entryCard(position: Int, entry: AdhkarEntry): LinearLayout {
        val card = card()
        add(card, text("${position + 1}. ${entry.title}", 17f, emerald, true), 0, 8)
        add(card, text(entry.arabic, 26f, ink, false, Gravity.RIGHT).apply {
            textDirection = View.TEXT_DIRECTION_RTL
            setLineSpacing(dp(8).toFloat(), 1f)
        }, 0, 8)
        // The recording's own wording is shown when it differs from the text above.
        if (entry.audioArabic.isNotEmpty() && !AdhkarTextMatch.same(entry.arabic, entry.audioArabic)) {
            add(card, text("The recording uses a different/longer source wording:", 12f, muted), 0, 4)
            add(card, text(entry.audioArabic, 21f, ink, false, Gravity.RIGHT).apply { textDirection = View.TEXT_DIRECTION_RTL }, 0, 8)
        }
        if (entry.latin.isNotBlank()) add(card, text(entry.latin, 13f, muted), 0, 6)
        add(card, text(entry.meaning, 15f, ink), 0, 6)
        add(card, text("Reference: ${entry.source} • Recite ${entry.repeats}×", 12f, muted), 0, 4)
        if (entry.audioCredit.isNotBlank()) add(card, text(entry.audioCredit, 11f, muted), 0, 4)
        val actions = row()
        val done = prefs.getInt("done_${entry.id}", 0) >= entry.repeats
        actions.addView(button(if (done) "✓ Read" else "Mark read ✓", !done) {
            prefs.edit().putInt("done_${entry.id}", entry.repeats).apply()
            replaceCard(position, entry)
        }, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = dp(4) })
        val saved = prefs.getBoolean("fav_${entry.id}", false)
        actions.addView(button(if (saved) "♥ Saved" else "♡ Save", false) {
            prefs.edit().putBoolean("fav_${entry.id}", !saved).apply()
            replaceCard(position, entry)
        }, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(4) })
        add(card, actions, 8, 0)
        // Per-entry recordings start at the tapped entry; the full track has no entry positions.
        if (mode != "morning" && mode != "evening") card.setOnClickListener { play(position, true) }
        cards[entry.id] = card
        return card
    }

    private fun replaceCard(position: Int, entry: AdhkarEntry) {
        val old = cards[entry.id] ?: return
        val parent = old.parent as LinearLayout
        val at = parent.indexOfChild(old)
        val params = old.layoutParams
        parent.removeViewAt(at)
        parent.addView(entryCard(position, entry), at, params)
        if (highlighted == entry.id) highlighted = ""
        refresh()
    }

    private fun clock(ms: Long): String = String.format(Locale.US, "%d:%02d", ms / 60_000, ms / 1000 % 60)

    /** Shows the session state and highlights the entry being recited. */
    private fun refresh() {
        val mine = ours()
        val label = status ?: return
        if (mine) {
            val duration = AdhkarSession.player?.duration?.takeIf { it > 0 }
            val state = if (AdhkarSession.playRequested) "▶ Playing" else "Ⅱ Paused"
            val current = entries.indexOfFirst { it.id == AdhkarSession.currentEntryId }
            label.text = buildString {
                append("$state • ${clock(AdhkarSession.positionMs)}")
                if (duration != null) append(" / ${clock(duration)}")
                if (current >= 0) append(" • Reciting ${current + 1} of ${entries.size}")
            }
            toggleButton?.text = if (AdhkarSession.playRequested) "Ⅱ Pause" else "▶ Resume"
        } else {
            if (!label.text.startsWith("This offline")) label.text = "Stopped"
            toggleButton?.text = "▶ Play"
        }
        val now = if (mine) AdhkarSession.currentEntryId else ""
        if (now == highlighted) return
        cards[highlighted]?.background = shape(Color.WHITE, 18, sand)
        highlighted = now
        cards[now]?.let { card ->
            card.background = shape(glow, 18, gold)
            scroll?.let { s -> s.post { s.smoothScrollTo(0, card.top - dp(8)) } }
        }
    }
}

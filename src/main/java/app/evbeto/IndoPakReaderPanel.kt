/*
 * Shows a bundled scanned Quran PDF as one continuously scrolling list of page images, with
 * recitation following, a word view, verse pickers and a shared classroom mode. open() parses the
 * page index, copies the PDF into app storage and creates a PdfRenderer on a single background
 * thread. The adapter then binds cached pages or calls load(), which renders, tints and measures a
 * page off the UI thread and posts the result back. follow() stores the current surah, ayah and
 * word and maps them to a page and a line; followPosition() scrolls the list to keep that line in
 * view and reschedules itself through queueFollow(). Apart from pdf and number, which the
 * background thread also reads, state is used on the UI thread, and close() must be called to stop
 * the work and release the renderer.
 */
package app.evbeto

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.system.ErrnoException
import android.system.Os
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.util.LruCache
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Boolean passed to selectAyah is true when the verse comes from a tap on a page or in the
 * word view, and false when it comes from a selection dialog.
 */
class IndoPakReaderPanel(
    private val activity: Activity,
    private val selectAyah: (Int, Int, Boolean) -> Unit
) : LinearLayout(activity) {

    companion object {
        private const val BUNDLED_PDF = "academy_materials/quran_13_line.pdf"
        /**
         * Expected byte count of the copied PDF. A destination file of any other length is treated
         * as incomplete and is copied again.
         */
        private const val PDF_LENGTH = 46_718_730L

        /**
         * Synchronized on the companion, so concurrent callers from several panels cannot copy the
         * asset at the same time.
         */
        @Synchronized
        @Throws(ErrnoException::class, IOException::class)
        fun bundledPdf(context: Context): File {
            val destination = File(context.filesDir, "teaching_materials/quran_13_line.pdf")
            // Fast path: a complete copy already exists, so no asset is read.
            if (destination.isFile && destination.length() == PDF_LENGTH) return destination
            val directory = requireNotNull(destination.parentFile)
            check(directory.isDirectory || directory.mkdirs())
            // Staging in the destination directory keeps Os.rename on one filesystem, so the
            // destination only ever appears with its full length.
            val staged = File.createTempFile("indo-pak-", ".pdf", directory)
            try {
                context.assets.open(BUNDLED_PDF).use { input -> staged.outputStream().use { input.copyTo(it, 128 * 1024) } }
                // A short copy throws here before the rename, so a truncated file never takes the
                // final name.
                check(staged.length() == PDF_LENGTH)
                Os.rename(staged.path, destination.path)
            } finally {
                // After a successful rename the staged path no longer exists and this delete has
                // no effect; after a failure it removes the partial copy.
                staged.delete()
            }
            return destination
        }
    }

    /**
     * A single thread runs renders, data loading and the final renderer close one after another.
     * This also keeps PdfRenderer to one open page at a time.
     */
    private val work: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * A positive word number goes to onExactWordTap. Word 0 goes to onAyahNumberTap, and
     * selectAyah is called only when that callback is null, because invoke returns Unit.
     */
    private val wordView = IndoWordView(activity) { s, a, w -> if (w > 0) onExactWordTap?.invoke(s, a, w) else onAyahNumberTap?.invoke(s, a) ?: selectAyah(s, a, true) }.apply { visibility = View.GONE }

    private val repo by lazy { QuranRepository(activity) }
    private var wordPages: JSONObject? = null
    private var pageLines: JSONObject? = null
    private var sourceIndex: JSONObject? = null
    private var pdf: PdfRenderer? = null
    /**
     * Page currently centred or shown. It is volatile because load() reads it on the worker thread
     * to skip pages that are too far away.
     */
    @Volatile private var number = 2
    /**
     * Replaced by the renderer's page count once open() succeeds; the adapter reports no items
     * before then.
     */
    private var count = 862
    private var ready = false; private var opening = false; private var dead = false
    /**
     * Generation counter: open() results are dropped if it changed, and close() increments it.
     */
    private var request = 0
    /**
     * lastNonzero keeps the last positive word of the current ayah. requestedWord holds the word
     * last tapped on a board, used for the highlight while lastWord is 0. Both reset when the ayah
     * changes.
     */
    private var lastSurah = 1; private var lastAyah = 1; private var lastWord = 0; private var lastNonzero = 0; private var requestedWord = 0
    var onExactWordTap: ((Int, Int, Int) -> Unit)? = null

    private var followAudio = true
    private var reciting = false
    private var sharedMode = false
    private var allowShare = false
    var onAyahNumberTap: ((Int, Int) -> Unit)? = null
    private var pageChanged: ((Int) -> Unit)? = null
    private var userScroll = false
    private var scrollPending = 0
    /**
     * Uptime in milliseconds until which automatic scrolling is held back; user actions set it
     * 3500 ms ahead.
     */
    private var manualUntil = 0L
    private var scrolling = false
    /**
     * Page mapped from the recitation position; 0 means none. Only the board with this tag gets a
     * highlight.
     */
    private var activePage = 0
    private var lastMappedPage = 0
    private val followButton = Button(activity).apply {
        text = "Follow: ON"; isAllCaps = false; textSize = 11f
        minHeight = 0; minimumHeight = 0; minWidth = 0; minimumWidth = 0
        setTextColor(0xFF075348.toInt())
        background = AcademyVisual.rounded(0xFFE4EFE3.toInt(), 10, context = activity)
        setPadding(dp(5), 0, dp(5), 0)
        setOnClickListener {
            followAudio = !followAudio; text = if (followAudio) "Follow: ON" else "Follow: OFF"
            // Turning following back on replays the stored position through follow(), so the page,
            // highlight and scroll are recomputed.
            if (followAudio) { lastMappedPage = 0; follow(lastSurah, lastAyah, lastWord) }
        }
    }
    /**
     * Starting recitation with following on clears the manual hold and the last key, so
     * followPosition(true) scrolls at once.
     */
    fun setReciting(value: Boolean) { if (reciting != value) { reciting = value; if (value && followAudio) { manualUntil = 0L; lastAutoKey = ""; followPosition(true) } } }
    fun setAutoFollow(value: Boolean) { followAudio = value; followButton.text = if (value) "Follow: ON" else "Follow: OFF"; if (value) { manualUntil = 0L; lastAutoKey = ""; followPosition(true) } }
    private var followCallbackQueued = false
    /**
     * At most one callback is pending at a time. The delay is clamped to 120–3900 ms, and the
     * callback checks its conditions again because they may change while it waits.
     */
    private fun queueFollow(delay: Long) {
        if (followCallbackQueued || dead || !reciting || !followAudio || sharedMode) return
        followCallbackQueued = true
        list.postDelayed({ followCallbackQueued = false; if (!dead && reciting && followAudio && !sharedMode) followPosition(false) }, delay.coerceIn(120L, 3900L))
    }
    /**
     * Classroom mode turns off audio following and hides the controls. pageChanged later reports
     * the teacher's own scrolls.
     */
    fun classroomMode(onPage: (Int) -> Unit) { sharedMode = true; followAudio = false; pageChanged = onPage; followButton.visibility = View.GONE; controlsBar.visibility = View.GONE; note.text = "Scroll up or down · Shared classroom Quran" }
    private var sharedPage = 2; private var sharedMarks = JSONArray()
    /**
     * Before the panel is ready, the shared page becomes the opening page. open() then reads
     * sharedPage itself.
     */
    fun sharedState(page: Int, marks: JSONArray, teacher: Boolean) {
        sharedMode = true; allowShare = teacher; val old = sharedPage; sharedPage = page; sharedMarks = marks
        if (!ready) { number = page; open(); return }
        // A student is moved on every page change. The teacher is not moved when already on that
        // page, for example old 10, page 11, number 11. An empty list always jumps. The scroll is
        // smooth only when the page actually changed.
        if ((page != old && (!teacher || number != page)) || list.childCount == 0) { manualUntil = 0L; jumpTo(page, page != old) }
        // Marks are drawn only on the board for the shared page; other visible boards get an empty
        // array.
        visibleBoards { board -> board.sharedMarks = if (board.pageTag == sharedPage) sharedMarks else JSONArray(); board.invalidate() }
    }
    private fun visibleBoards(block: (ScanBoard) -> Unit) { for (i in 0 until list.childCount) (list.getChildAt(i) as? ScanBoard)?.let(block) }
    /**
     * Only the active page is highlighted; every other board is cleared with zeros. When the
     * spoken word is 0, the tapped word is used instead.
     */
    private fun applyHighlight(board: ScanBoard, p: Int) {
        val word = if (lastWord > 0) lastWord else requestedWord
        val line = lineFor(p, lastSurah, lastAyah, word)
        val current = activePage == p
        board.highlight(if (current) lastSurah else 0, if (current) lastAyah else 0, if (current) word else 0, if (current) line else 0, false)
    }
    private fun refreshHighlights() { visibleBoards { applyHighlight(it, it.pageTag) } }

    // Tints the grey ink of a scanned page with a palette that changes per band of lines.
        private fun colorizeInk(bitmap: Bitmap, page: Int) {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val inks = intArrayOf(0x137769, 0x3558A3, 0x90499D, 0xB04B55, 0x9B6027)
        // One 222-entry table per ink, indexed by brightness. Index 0 gives the full ink colour,
        // and higher indexes fade towards white. Traced red channel for 0x13: index 0 gives 19,
        // and index 221 (alpha 34) gives 255 − 236·34/255 = 224.
        val palettes = inks.map { ink ->
            IntArray(222) { index ->
                val alpha = 255 - index
                val red = 255 - ((255 - Color.red(ink)) * alpha) / 255
                val green = 255 - ((255 - Color.green(ink)) * alpha) / 255
                val blue = 255 - ((255 - Color.blue(ink)) * alpha) / 255
                (red shl 16) or (green shl 8) or blue
            }
        }
        val height = bitmap.height
        for (y in 0 until bitmap.height) {
            // On pages 4–847, the part between 11% and 87% of the height is split into 13 bands,
            // and rows outside it are clamped to the first or last band. Other pages use 7 equal
            // bands. Example: y/height 0.5 gives (0.39·13/0.76) = 6.67, so band 6.
            val segment = if (page in 4..847) ((((y.toFloat() / height) - 0.11f) * 13f / 0.76f).toInt().coerceIn(0, 12)) else ((y * 7) / height).coerceIn(0, 6)
            // Adding the page number shifts the colour sequence, so neighbouring pages start on
            // different inks.
            val palette = palettes[(segment + page) % palettes.size]
            for (x in 0 until bitmap.width) {
            val index = y * bitmap.width + x
            val color = pixels[index]
            val red = Color.red(color); val green = Color.green(color); val blue = Color.blue(color)
            val minimum = minOf(red, green, blue); val maximum = maxOf(red, green, blue)
            // Integer luma with 30/59/11 weights, in the range 0–255.
            val brightness = (red * 30 + green * 59 + blue * 11) / 100
            if (maximum - minimum > 38 || brightness >= palette.size) continue
            pixels[index] = (color and 0xFF000000.toInt()) or palette[brightness]
            }
        }
        bitmap.setPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    }

    /**
     * Holds at most 7 rendered pages, counted by entry.
     */
    private val cached = LruCache<Int, ScanPage>(7)
    /**
     * Pages with a render queued or running; add() failing stops a second request for the same
     * page.
     */
    private val loading = mutableSetOf<Int>()
    private fun load(p: Int) {
        if (dead || !ready || p !in 1..count || cached[p] != null || !loading.add(p)) return
        work.execute {
            val source = pdf
            // Checked when the task runs, not when it is queued. With number 100, a queued request
            // for page 105 is skipped, and because it leaves loading it can be requested again
            // later.
            val rendered = if (source != null && abs(number - p) <= 3) {
                runCatching { renderScan(source, p) }.onFailure { Log.w("IndoPakReader", "Could not render page $p", it) }.getOrNull()
            } else null
            activity.runOnUiThread {
                loading.remove(p)
                // The panel was closed while rendering, so the new bitmap is freed instead of
                // cached.
                if (dead) { rendered?.bitmap?.recycle(); return@runOnUiThread }
                if (rendered != null) {
                    cached.put(p, rendered)
                    visibleBoards { board -> if (board.pageTag == p) { board.bindShared(rendered, p); applyHighlight(board, p) } }
                    // The active page now has measurements, so the key is cleared and following
                    // recomputes the reading position on it.
                    if (activePage == p && followAudio) { lastAutoKey = ""; followPosition(false) }
                } else if (number == p) { pageLabel.text = "Could not display page $p · Tap to retry"; pageLabel.setOnClickListener { load(p) } }
            }
        }
    }

    /**
     * The longest side is scaled to 2100 px; a 600×900 page gives scale 2.333 and a 1400×2100
     * bitmap. The page is closed by use(). On any failure the bitmap is recycled and the error
     * reaches load()'s runCatching.
     */
    private fun renderScan(doc: PdfRenderer, p: Int): ScanPage = doc.openPage(p - 1).use { source ->
        val scale = 2100f / maxOf(source.width, source.height)
        val bitmap = Bitmap.createBitmap((source.width * scale).toInt().coerceAtLeast(1), (source.height * scale).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        try {
            // Renders onto opaque white, so blank areas count as paper in colorizeInk's brightness
            // test.
            bitmap.eraseColor(Color.WHITE)
            source.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            colorizeInk(bitmap, p)
            ScanBoard.measure(bitmap, p)
        } catch (error: Throwable) {
            bitmap.recycle()
            throw error
        }
    }
    private lateinit var wordModeButton: TextView
    private lateinit var controlsBar: LinearLayout
    private lateinit var wordNavigation: LinearLayout
    private var wordMode = false

    private val adapter = object : BaseAdapter() {
        // Zero items until open() finishes. List positions are 0-based and pages are 1-based.
        override fun getCount() = if (ready) this@IndoPakReaderPanel.count else 0
        override fun getItem(position: Int) = position + 1
        override fun getItemId(position: Int) = position.toLong()
        override fun hasStableIds() = true
        override fun getView(position: Int, convert: View?, parent: ViewGroup): View {
            val p = position + 1
            // The tap callback is built once per new board and uses nothing page-specific. Words
            // go to onExactWordTap, word 0 to onAyahNumberTap, and otherwise to selectAyah. In
            // shared mode only the teacher's taps reach these.
            val board = (convert as? ScanBoard) ?: ScanBoard(activity, { s, a, w -> if (!sharedMode || allowShare) if (w > 0 && onExactWordTap != null) onExactWordTap?.invoke(s, a, w) else if (w == 0 && onAyahNumberTap != null) onAyahNumberTap?.invoke(s, a) else selectAyah(s, a, true); requestedWord = w; if (w > 0) refreshHighlights() }, { line -> chooseVerse(line, number) })
            board.continuous = true
            // Reassigned on every bind because recycled boards change page, and the verse list
            // depends on the page.
            board.lineTap = { line -> if (!sharedMode || allowShare) chooseVerse(line, p) }
            board.pageTag = p
            board.sharedMarks = if (sharedMode && p == sharedPage) sharedMarks else JSONArray()
            board.layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT)
            val page = cached[p]
            if (page != null) board.bindShared(page, p)
            else { board.unbind(p); load(p) }
            applyHighlight(board, p)
            return board
        }
    }

    private val pageLabel = StudioUI.text(activity, "Opening original Indo-Pak Quran…", 12f, true, AcademyVisual.forest)
    private val note = StudioUI.text(activity, "", 11f, false, AcademyVisual.muted)
    private val list = ListView(activity).apply {
        divider = null; dividerHeight = 0; cacheColorHint = Color.TRANSPARENT; setBackgroundColor(0xFFF0E7D2.toInt())
        isVerticalScrollBarEnabled = true
        overScrollMode = View.OVER_SCROLL_NEVER
    }
    init {
        orientation = VERTICAL; setBackgroundColor(0xFFF9F3E5.toInt())
        val bar = LinearLayout(activity).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(dp(5), dp(4), dp(5), dp(3)) }
        wordModeButton = tool("Word view") { toggleWordView() }
        listOf(tool("Page #") { jump() }, tool("Verse") { chooseVerse(0) }, tool("Follow verse") { manualUntil = 0L; lastAutoKey = ""; followPosition(true) }, wordModeButton)
            .forEach { view -> bar.addView(view, LayoutParams(0, dp(37), 1f).apply { marginEnd = dp(4) }) }
        controlsBar = bar
        addView(bar)
        val labelBar = LinearLayout(activity).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(dp(8), 0, dp(8), dp(3)) }
        pageLabel.setPadding(0, 0, 0, 0); pageLabel.maxLines = 1
        labelBar.addView(pageLabel, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)); labelBar.addView(followButton, LayoutParams(dp(92), dp(30)))
        addView(labelBar)
        list.adapter = adapter
        list.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, state: Int) {
                scrolling = state != AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                // A finger drag marks the scroll as the user's and holds automatic following back
                // for 3.5 s.
                if (state == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) { userScroll = true; manualUntil = SystemClock.uptimeMillis() + 3500 }
                if (scrolling) return
                // When a user scroll settles, the hold restarts. A teacher in classroom mode then
                // broadcasts the new page.
                if (userScroll) { manualUntil = SystemClock.uptimeMillis() + 3500; if (sharedMode && allowShare && number != sharedPage) pageChanged?.invoke(number); userScroll = false }
                // Preloads both neighbours; load() ignores pages out of range, already cached or
                // too far away.
                load(number + 1); load(number - 1)
                if (followAudio && !sharedMode) queueFollow(180L)
            }
            override fun onScroll(view: AbsListView, first: Int, visible: Int, total: Int) {
                // Ignored while jumpTo() is pending, so intermediate scroll positions do not
                // overwrite the label.
                if (!ready || visible == 0 || scrollPending != 0) return
                // The board crossing the list's vertical centre sets the current page, or else the
                // first visible position.
                val center = list.height / 2
                val board = (0 until list.childCount).mapNotNull { list.getChildAt(it) as? ScanBoard }
                    .firstOrNull { it.top <= center && it.bottom >= center }
                updatePageLabel(board?.pageTag ?: first + 1)
                // first + visible is the position just below the screen; adding 1 turns it into
                // that page's number.
                load((first + visible) + 1)
            }
        })
        addView(list, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(wordView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        val wordNav = LinearLayout(activity).apply { orientation = HORIZONTAL; visibility = View.GONE; setPadding(dp(5), dp(3), dp(5), dp(3)) }
        // Word view paging is clamped to pages 2–848.
        wordNav.addView(tool("‹ Previous page") { show((number - 1).coerceAtLeast(2)) }, LayoutParams(0, dp(37), 1f))
        wordNav.addView(tool("Next page ›") { show((number + 1).coerceAtMost(848)) }, LayoutParams(0, dp(37), 1f))
        wordNavigation = wordNav
        addView(wordNav)
        note.setPadding(dp(7), dp(3), dp(7), dp(3)); note.textSize = 13f; note.maxLines = 1; note.ellipsize = TextUtils.TruncateAt.END
        note.setOnClickListener { chooseVerse(0) }
        addView(note)
    }
    private fun dp(value: Int) = StudioUI.dp(activity, value)
    private fun tool(label: String, click: () -> Unit) = TextView(activity).apply {
        text = label; textSize = 12f; gravity = Gravity.CENTER; setTextColor(0xFF075348.toInt()); setTypeface(null, android.graphics.Typeface.BOLD); background = AcademyVisual.rounded(0xFFE5EEE4.toInt(), 10, context = activity); setOnClickListener { click() }
    }

    private fun toggleWordView() {
        // Word view can be entered only on pages 2–848, but can always be left. It is not
        // available in shared mode.
        if (!ready || sharedMode || (!wordMode && (number < 2 || number >= 849))) return
        wordMode = !wordMode
        wordModeButton.text = if (wordMode) "Scanned page" else "Word view"
        wordView.visibility = if (wordMode) View.VISIBLE else View.GONE
        wordNavigation.visibility = wordView.visibility
        list.visibility = if (wordMode) View.GONE else View.VISIBLE
        manualUntil = SystemClock.uptimeMillis() + 3500
        if (!wordMode) { jumpTo(number, false); return }

        // Word data is loaded once and reused on later toggles.
        wordData?.let { showWordPage(false); return }
        if (!loadingWordData) {
            loadingWordData = true
            wordView.message("Opening Indo-Pak Word view…")
            work.execute {
                val data = runCatching {
                    // Any read, parse or page-count failure becomes null and shows the error
                    // message.
                    JSONObject(activity.assets.open("academy_materials/indo-word-view.json").bufferedReader().use { it.readText() }).also { check(it.getJSONObject("pages").length() == 847) }
                }.getOrNull()
                activity.runOnUiThread {
                    if (dead) return@runOnUiThread
                    loadingWordData = false; wordData = data
                    if (data == null) wordView.message("Word view could not open. Switch to the scanned page and try again.")
                    else if (wordMode) showWordPage(false)
                }
            }
        }
    }

    private var wordData: JSONObject? = null
    private var loadingWordData = false

    private fun showWordPage(scroll: Boolean) {
        val data = wordData ?: return
        wordView.page(data, number)
        // For surah 37 ayah 130, word numbers of 3 and above are capped at 3, as in pageFor() and
        // lineFor().
        val word = if (lastSurah == 37 && lastAyah == 130 && lastWord >= 3) 3 else lastWord
        wordView.focus(lastSurah, lastAyah, word, scroll)
    }

    fun open() {
        if (dead || ready || opening) return
        // The generation taken here lets a later close() or reopen discard this result.
        opening = true; val generation = ++request
        work.execute {
            try {
                val data = JSONObject(activity.assets.open("academy_materials/indo13_index.json").bufferedReader().use { it.readText() })
                check(data.getJSONObject("pages").length() == 847)
                val descriptor = ParcelFileDescriptor.open(bundledPdf(activity), ParcelFileDescriptor.MODE_READ_ONLY)
                // If the renderer cannot be built, the descriptor is closed here; otherwise the
                // renderer owns it.
                val renderer = try { PdfRenderer(descriptor) } catch (error: Throwable) { descriptor.close(); throw error }
                pdf = renderer
                activity.runOnUiThread {
                    if (dead || request != generation) return@runOnUiThread
                    sourceIndex = data; wordPages = data.getJSONObject("word_pages"); pageLines = data.getJSONObject("pages")
                    count = renderer.pageCount; ready = true; opening = false
                    val mappedPage = pageFor(lastSurah, lastAyah, lastWord)
                    // Shared mode opens on the teacher's page with no active highlight. Otherwise
                    // the last followed position picks the page, if it maps to one.
                    if (sharedMode) { number = sharedPage; activePage = 0 } else if (mappedPage > 0) { number = mappedPage; activePage = mappedPage; lastMappedPage = mappedPage }
                    // load() is queued first, then the adapter learns the page count, and only
                    // then can the list scroll to the page.
                    load(number); adapter.notifyDataSetChanged(); jumpTo(number, false); refreshHighlights()
                }
            } catch (error: Exception) {
                Log.w("IndoPakReader", "Could not open the bundled PDF", error)
                // The label becomes a retry button, since opening left ready false and opening
                // false.
                activity.runOnUiThread { if (!dead && request == generation) { opening = false; pageLabel.text = "Could not open Indo-Pak · Tap to retry"; pageLabel.setOnClickListener { open() } } }
            }
        }
    }

    private fun show(p: Int) {
        if (dead || p !in 1..count) return
        // Manual navigation holds automatic following back for 3.5 s.
        manualUntil = SystemClock.uptimeMillis() + 3500; jumpTo(p, false)
    }
    /**
     * scrollPending blocks onScroll label updates until the posted runnable runs after the next
     * layout. The scroll is smooth only within 2 positions; from page 10 to page 12 it animates,
     * while farther targets jump.
     */
    private fun jumpTo(p: Int, smooth: Boolean) { if (!ready) return; if (wordMode) { updatePageLabel(p.coerceIn(2, 848)); showWordPage(false); return }; scrollPending = p; updatePageLabel(p); if (smooth && abs(list.firstVisiblePosition - (p - 1)) <= 2) list.smoothScrollToPositionFromTop(p - 1, 0, 270) else list.setSelectionFromTop(p - 1, 0); list.post { scrollPending = 0; load(p); load(p+1); load(p-1) } }

    private var lastAutoKey = ""
    /**
     * Runs only when a page is active, following is on and the panel is not shared. It also needs
     * recitation or a forced call, and defers during a manual hold or a fling.
     */
    private fun followPosition(forceScroll: Boolean) {
        if (!ready || activePage !in 1..count || !followAudio || sharedMode) return
        if (!reciting && !forceScroll) return
        val now = SystemClock.uptimeMillis()
        // Retries just after the hold ends; 3500 ms left gives a 3570 ms delay.
        if (!forceScroll && now < manualUntil) { queueFollow(manualUntil - now + 70L); return }
        if (!forceScroll && scrolling) { queueFollow(240L); return }
        if (wordMode) {
            if (number != activePage && activePage in 2..848) updatePageLabel(activePage)
            showWordPage(true)
            return
        }
        val line = lineFor(activePage, lastSurah, lastAyah, lastWord)
        // Identifies the reading line. The same key with the line still inside the band means
        // nothing to do.
        val key = "$activePage:$lastSurah:$lastAyah:$line"
        val board = (0 until list.childCount).mapNotNull { list.getChildAt(it) as? ScanBoard }.firstOrNull { it.pageTag == activePage }
        // The active page is not on screen, so the list jumps there and retries after 350 ms, once
        // the board exists.
        if (board == null) { lastAutoKey = ""; jumpTo(activePage, abs(list.firstVisiblePosition - (activePage - 1)) <= 2); queueFollow(350L); return }
        val visibleY = board.top + board.readingY(lastSurah, lastAyah, lastWord, line)
        if (!forceScroll && key == lastAutoKey && visibleY >= list.height * 0.17f && visibleY <= list.height * 0.77f) return
        lastAutoKey = key
        // Scroll only when the reading line leaves the 17%–77% band of the list.
        if (forceScroll || visibleY < list.height * 0.17f || visibleY > list.height * 0.77f) {
            // Puts the reading line at 43% of the height. With height 1000 and visibleY 820, delta
            // is 390 px over 300 ms; moves of 8 px or less are skipped.
            val delta = (visibleY - list.height * 0.43f).toInt()
            if (abs(delta) > 8) { list.smoothScrollBy(delta, 300); queueFollow(430L) }
        }
    }

    /**
     * Looks up "surah:ayah:word" in word_pages, with word 0 treated as 1. It returns 0 when not
     * found or before the index is loaded.
     */
    private fun pageFor(surah: Int, ayah: Int, word: Int): Int { val exact = if (surah == 37 && ayah == 130 && word >= 3) 3 else word.coerceAtLeast(1); return wordPages?.optInt("$surah:$ayah:$exact", 0) ?: 0 }
    // Rows are [line, startSurah, startAyah, startWord, endSurah, endAyah, endWord]; positions are packed as surah·10^7 + ayah·10^3 + word.
    private fun lineFor(page: Int, surah: Int, ayah: Int, word: Int): Int {
        // Returns 0 before the index loads or for pages without rows.
        val groups = pageLines?.optJSONArray(page.toString()) ?: return 0
        val key = surah * 10_000_000L + ayah * 1_000L
        val exact = if (surah == 37 && ayah == 130 && word >= 3) 3 else word
        val position = key + exact
        fun lineKey(row: JSONArray, offset: Int) = row.optInt(offset) * 10_000_000L + row.optInt(offset + 1) * 1_000L + if (row.optInt(offset + 2) == 0) 999 else row.optInt(offset + 2)
        for (i in 0 until groups.length()) {
            val row = groups.optJSONArray(i) ?: continue
            // Word 0 is searched as word 1 of the ayah. The first matching row wins.
            val start = if (word == 0) key + 1 else position
            if (start in lineKey(row, 1)..lineKey(row, 4)) return row.optInt(0)
        }
        return 0
    }
    fun moveToSurah(surah: Int) {
        // Clears the hold so the new surah is followed at once.
        manualUntil = 0L
        val target = pageFor(surah, 1, 0)
        if (ready && target in 1..count) jumpTo(target, false)
        follow(surah, 1, 0)
    }

    private fun updatePageLabel(p: Int) {
        // number follows the label: every label update also changes the page that other methods
        // treat as current.
        number = p
        pageLabel.setOnClickListener(null)
        pageLabel.text = "Indo-Pak · Page $p / $count"
        wordModeButton.isEnabled = wordMode || p in 2..848
    }

    fun follow(surah: Int, ayah: Int, word: Int, spokenWord: String? = null) {
        // A new ayah clears the remembered word and the tapped word.
        if (surah != lastSurah || ayah != lastAyah) { lastNonzero = 0; requestedWord = 0 }
        if (word > 0) lastNonzero = word
        lastSurah = surah; lastAyah = ayah; lastWord = word
        // Pages are mapped with the last nonzero word. After follow(2, 255, 7), a later follow(2,
        // 255, 0) still maps word 7, so the page does not fall back to the ayah's start.
        val exact = if (surah == 37 && ayah == 130 && lastNonzero >= 3) 3 else lastNonzero
        val mapped = pageFor(surah, ayah, exact)
        if (mapped > 0) { if (activePage != mapped) lastAutoKey = ""; activePage = mapped; lastMappedPage = mapped }
        if (wordMode) showWordPage(followAudio && reciting) else refreshHighlights()
        if (ready && reciting && followAudio && !sharedMode) { followPosition(false); queueFollow(390L) }
        val visibleWord = if (word > 0) spokenWord else null
        // "Exact word" is shown in word view or on pages 2–4; otherwise the note says "Synced
        // line".
        val exactVisible = wordMode || activePage in 2..4
        val detail = visibleWord?.let { " · $it" } ?: if (word > 0) " · Word $word" else ""
        val base = "Ayah $ayah$detail · ${if (exactVisible) "Exact word" else "Synced line"}"
        note.text = SpannableString(base).apply {
            // The span starts after "Ayah $ayah · ", the same prefix as base. For ayah 12 that is
            // 10 characters.
            if (visibleWord != null) { val start = "Ayah $ayah · ".length; setSpan(BackgroundColorSpan(0xFFFFDE82.toInt()), start, start + visibleWord.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); setSpan(ForegroundColorSpan(0xFF093D35.toInt()), start, start + visibleWord.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); setSpan(StyleSpan(android.graphics.Typeface.BOLD), start, start + visibleWord.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
        }
    }

    private fun jump() {
        val input = EditText(activity).apply { inputType = InputType.TYPE_CLASS_NUMBER; setText(number.toString()); selectAll() }
        // show() silently ignores numbers outside 1..count.
        AlertDialog.Builder(activity).setTitle("Original PDF page (1–$count)").setView(input)
            .setPositiveButton("Open") { _, _ -> input.text.toString().toIntOrNull()?.let { show(it) } }
            .setNegativeButton("Cancel", null).show()
    }
    /**
     * Lists the distinct verses on a page, or on one line when lineHint is positive, in order of
     * appearance. With no rows or no verses it falls back to the free choice dialog.
     */
    private fun chooseVerse(lineHint: Int, sourcePage: Int = number) {
        val groups = pageLines?.optJSONArray(sourcePage.toString())
        if (groups != null && groups.length() > 0) {
            val items = linkedSetOf<Pair<Int, Int>>()
            for (i in 0 until groups.length()) {
                val group = groups.optJSONArray(i) ?: continue
                if (lineHint > 0 && group.optInt(0) != lineHint) continue
                val sS = group.optInt(1); val sA = group.optInt(2); val eS = group.optInt(4); val eA = group.optInt(5)
                // Rows whose start surah is after their end surah are skipped.
                if (sS > eS) continue
                for (surah in sS..eS) {
                    // A row from (2, 280) to (3, 2) lists 2:280 to the end of surah 2, then 3:1
                    // and 3:2.
                    val from = if (surah == sS) sA else 1; val to = if (surah == eS) eA else repo.ayat(surah).size
                    for (ayah in from..to) items.add(surah to ayah)
                }
            }
            if (items.isNotEmpty()) {
                val entries = items.toList()
                val title = if (lineHint > 0) "Select verse on line $lineHint" else "Select verse on PDF page $sourcePage"
                AlertDialog.Builder(activity).setTitle(title)
                    .setItems(entries.map { (surah, ayah) -> "${repo.title(surah)} · Ayah $ayah" }.toTypedArray()) { _, index ->
                        val (surah, ayah) = entries[index]; selectAyah(surah, ayah, false)
                    }
                    .setNeutralButton("Any surah") { _, _ -> chooseAnyVerse() }
                    .setNegativeButton("Cancel", null).show()
                return
            }
        }
        chooseAnyVerse()
    }

    private fun chooseAnyVerse() {
        val form = LinearLayout(activity).apply { orientation = VERTICAL; setPadding(dp(14), dp(8), dp(14), dp(8)) }
        // The spinner opens on the last followed surah; position 0 is surah 1.
        val surah = Spinner(activity).apply { adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, (1..114).map { "$it · ${repo.title(it)}" }); setSelection(lastSurah - 1) }
        val ayah = EditText(activity).apply { inputType = InputType.TYPE_CLASS_NUMBER; hint = "Ayah number"; setText(lastAyah.toString()) }
        form.addView(surah); form.addView(ayah)
        AlertDialog.Builder(activity).setTitle("Select exact verse").setView(form)
            .setPositiveButton("Select") { _, _ ->
                val selectedSurah = surah.selectedItemPosition + 1; val selectedAyah = ayah.text.toString().toIntOrNull()
                // The ayah must lie within the selected surah's verse count; anything else shows a
                // toast.
                if (selectedAyah != null && selectedAyah in 1..repo.ayat(selectedSurah).size) selectAyah(selectedSurah, selectedAyah, false)
                else Toast.makeText(activity, "Invalid ayah number", Toast.LENGTH_SHORT).show()
            }.setNegativeButton("Cancel", null).show()
    }
    fun close() {
        // dead stops every pending callback, and request++ discards a running open(). The renderer
        // is closed on the worker after any queued render, and shutdown() lets those tasks finish.
        dead = true; request++; work.execute { pdf?.close(); pdf = null }; work.shutdown()
        visibleBoards { it.unbind(0) }; cached.evictAll()
    }
}

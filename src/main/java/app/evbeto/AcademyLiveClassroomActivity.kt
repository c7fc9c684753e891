package app.evbeto

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * The live classroom of one class (extras class_id, class_title), the same screen for the teacher and the students.
 * The teacher leads: the Sheikh recitation, the shared book page with its ink and word marks, all sent to the class
 * over the call's data channel (topic "quran-class-audio"); students follow them and may talk and chat.
 */
class AcademyLiveClassroomActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var callPanel: AcademyCallPanel
    private lateinit var reciter: AcademyClassroomReciter
    private lateinit var book: AcademySharedBook
    private lateinit var ink: ClassroomInkOverlay
    private lateinit var words: AcademyExactWords
    private lateinit var pageFrame: FrameLayout
    private lateinit var pageLabel: TextView
    private lateinit var pageNote: TextView
    private lateinit var classState: TextView
    private lateinit var pageCard: LinearLayout
    private var indo: IndoPakReaderPanel? = null
    private var chat: AcademyTabletChat? = null
    private var classId = ""
    private var classTitle = ""
    private var teacher = false
    private var threadId = ""

    // The shared board: which book, which page, and the marks on it (the annotation format of ScanBoard,
    // ClassroomInkOverlay and AcademyExactWords).
    private var material = "default"
    private var page = 1
    private var marks = JSONArray()

    // Every packet of this run carries this stream id and a rising sequence, so students drop stale ones.
    private val streamId = UUID.randomUUID().toString()
    private var sequence = 0L
    private var shownPage = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        classId = intent.getStringExtra("class_id").orEmpty()
        classTitle = intent.getStringExtra("class_title").orEmpty().ifBlank { "Quran Class" }
        teacher = Academy.prefs(this).getString("role", "") in setOf("teacher", "admin")
        val root = StudioUI.page(this, classTitle, if (teacher) "Live classroom · You lead the lesson" else "Live classroom · Follow your teacher")

        val info = StudioUI.card(this, root)
        classState = StudioUI.text(this, "Loading class…", 14f, true, AcademyVisual.forest)
        info.addView(classState)
        if (teacher) StudioUI.button(this, info, "Mark a Student's Recitation", false) { AcademyMarkingDialog.selectFromLiveClass(this) }
        StudioUI.button(this, info, "Word Guide for This Page", false) { AcademyWordGuide.open(this, if (material == "default") page else 1) }

        callPanel = AcademyCallPanel(this, classId)
        callPanel.mount(root)
        callPanel.setTeacherMode(teacher)
        callPanel.setOnCallConnected { if (teacher) shareState() }

        pageCard = StudioUI.card(this, root)
        pageLabel = StudioUI.text(this, "", 16f, true, AcademyVisual.forest)
        pageCard.addView(pageLabel)
        if (teacher) {
            val tools = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            pageCard.addView(tools)
            fun tool(label: String, action: (Button) -> Unit) = StudioUI.button(this, tools, label, false) {}.apply {
                setOnClickListener { action(this) }
                textSize = 12.5f
                layoutParams = LinearLayout.LayoutParams(0, StudioUI.dp(this@AcademyLiveClassroomActivity, 48), 1f)
                    .apply { marginEnd = StudioUI.dp(this@AcademyLiveClassroomActivity, 4) }
            }
            tool("‹ Page") { turn(-1) }
            tool("Book ▾") { chooseBook() }
            tool("Draw: OFF") { ink.teacherDrawing = !ink.teacherDrawing; it.text = if (ink.teacherDrawing) "Draw: ON" else "Draw: OFF" }
            // The kind of mark, for the ink on the book page and for tapped words (where the pen's is a plain selection).
            tool("Pen") {
                val kinds = listOf("pen", "circle", "underline")
                ink.tool = kinds[(kinds.indexOf(ink.tool) + 1) % kinds.size]
                words.mode = if (ink.tool == "pen") "select" else ink.tool
                it.text = ink.tool.replaceFirstChar { c -> c.uppercase() }
            }
            tool("Page ›") { turn(1) }
        }
        book = AcademySharedBook(this, { ratio ->
            pageFrame.layoutParams.height = (pageFrame.width * ratio).toInt().coerceAtLeast(StudioUI.dp(this, 200))
            pageFrame.requestLayout()
        }, { pageNote.text = it })
        ink = ClassroomInkOverlay(this, { undoMark() }, { clearMarks() }, { x1, y1, x2, y2, kind ->
            marks.put(JSONObject().put("annotation_type", kind).put("coordinates", JSONObject().put("x1", x1).put("y1", y1).put("x2", x2).put("y2", y2)))
            showBoard(); shareBoard()
        })
        ink.tool = "pen"
        ink.onPen = { points ->
            marks.put(JSONObject().put("annotation_type", "stroke").put("coordinates", JSONObject().put("points", points)))
            showBoard(); shareBoard()
        }
        pageFrame = FrameLayout(this).apply {
            addView(book.view, FrameLayout.LayoutParams(-1, -1))
            addView(ink, FrameLayout.LayoutParams(-1, -1))
        }
        pageCard.addView(pageFrame, LinearLayout.LayoutParams(-1, StudioUI.dp(this, 420)))
        pageNote = StudioUI.text(this, "", 12f, false, AcademyVisual.muted)
        pageCard.addView(pageNote)
        words = AcademyExactWords(this, pageCard) { surah, ayah, word, charIndex, type ->
            if (teacher) markWord(surah, ayah, word, charIndex, type)
        }

        reciter = AcademyClassroomReciter(this, root, onClassAudio = { send(it) }, onFollow = { s, a, w -> indo?.follow(s, a, w) })
        reciter.setTeacherControlsEnabled(teacher)
        if (resources.configuration.screenWidthDp >= 700) chat = AcademyTabletChat(this, root)
        else StudioUI.button(this, root, "Open Class Chat", false) {
            if (threadId.isBlank()) AlertDialog.Builder(this).setMessage("No chat yet for this class").setPositiveButton("OK", null).show()
            else AcademyInlineChat.show(this, threadId, classTitle)
        }
        showBoard()
        loadClass()
    }

    /**
     * The class's state and book come from the class list, its chat is the group thread of its batch, and for a
     * student the teacher (whose call identity is their account id) is the contact named as the class's teacher.
     * Live classes may be joined; their teacher may open the call at any time.
     */
    private fun loadClass() {
        val path = if (teacher) "teacher/classes?view=all" else "student/classes"
        val fail: (String) -> Unit = { classState.text = "Cannot load class: $it" }
        Academy.async(this, path, "GET", null, Academy.token(this), fail) { result ->
            val list = result.optJSONArray("classes") ?: JSONArray()
            val item = (0 until list.length()).mapNotNull { list.optJSONObject(it) }.firstOrNull { it.optString("id") == classId }
            if (item == null) {
                classState.text = "This class is not in your classes."
                return@async
            }
            val state = item.optString("state")
            classState.text = when (state) {
                "live" -> "● LIVE · ${item.optString("batch_title").ifBlank { classTitle }}"
                "scheduled" -> "Scheduled · the class has not started yet"
                else -> "Class $state"
            }
            if (teacher) {
                material = when (item.optString("shared_material")) { "indo" -> "indo"; "noorani", "interactive" -> "noorani"; else -> "default" }
                page = if (material == "indo") 2 else 1
                showBoard()
            }
            Academy.async(this, "chat/threads", "GET", null, Academy.token(this), fail) { chats ->
                val threads = chats.optJSONArray("threads") ?: JSONArray()
                threadId = (0 until threads.length()).mapNotNull { threads.optJSONObject(it) }
                    .firstOrNull { it.optString("thread_type") == "group" && it.optString("title") == item.optString("batch_title") }
                    ?.optString("id").orEmpty()
                if (chat != null && threadId.isNotBlank()) poll()
                if (teacher) return@async join(state, "")
                Academy.async(this, "chat/contacts", "GET", null, Academy.token(this), fail) { contacts ->
                    val teachers = (0 until (contacts.optJSONArray("contacts")?.length() ?: 0)).mapNotNull { contacts.optJSONArray("contacts")?.optJSONObject(it) }
                    val lead = teachers.firstOrNull { it.optString("display_name") == item.optString("teacher_name") } ?: teachers.singleOrNull()
                    join(state, lead?.optString("id").orEmpty())
                }
            }
        }
    }

    private fun join(state: String, teacherId: String) {
        callPanel.setQuranAudioReceiver(teacherId, ::receive)
        callPanel.ready(teacher || state == "live")
        if (!teacher) callPanel.autoJoinListenOnly()
    }

    /**
     * Students take recitation and board packets from the teacher (the call panel accepts them only from the
     * class's teacher); the teacher answers a student's request with the current state.
     */
    private fun receive(packet: JSONObject) {
        when {
            teacher -> shareState()
            packet.optString("kind") == "board" -> {
                material = packet.optString("material", material); page = packet.optInt("page", page)
                marks = packet.optJSONArray("marks") ?: JSONArray()
                showBoard()
            }
            else -> reciter.handleSharedAudio(packet)
        }
    }

    private fun poll() {
        chat?.refresh(threadId)
        handler.postDelayed({ if (!isFinishing) poll() }, 4_000)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        callPanel.onPermissionResult(requestCode, grantResults)
    }

    /** Adds what the class needs to order and time a packet and sends it to everyone in the call. */
    private fun send(packet: JSONObject) {
        callPanel.sendQuranAudio(
            packet.put("type", "quran-class-audio-v2").put("session", classId).put("streamId", streamId)
                .put("sequence", ++sequence).put("sentAt", System.currentTimeMillis())
        )
    }

    private fun shareBoard() = send(JSONObject().put("kind", "board").put("material", material).put("page", page).put("marks", JSONArray(marks.toString())))

    private fun shareState() {
        reciter.classAudioSnapshot()?.let { send(it) }
        shareBoard()
    }

    private fun showBoard() {
        val last = when (material) { "indo" -> 848; "noorani" -> 108; else -> 604 }
        page = page.coerceIn(if (material == "indo") 2 else 1, last)
        pageLabel.text = "${bookName(material)} · Page $page"
        val changed = shownPage != "$material:$page"
        if (material == "noorani") {
            pageFrame.visibility = View.VISIBLE
            book.view.visibility = View.VISIBLE
            if (changed) { pageNote.text = ""; book.render("noorani", page) }
            ink.setAnnotations(marks)
        } else {
            book.hide()
            pageFrame.visibility = View.GONE
            reciter.syncPage(page, if (material == "indo") "indo" else "default")
        }
        shownPage = "$material:$page"
        words.view.visibility = if (material == "noorani") View.GONE else View.VISIBLE
        if (material != "noorani") words.load(page, marks, material)
        if (material == "indo") {
            val panel = indo ?: IndoPakReaderPanel(this) { s, a, _ -> reciter.selectVerse(s, a) }.also { panel ->
                indo = panel
                pageCard.addView(panel, pageCard.indexOfChild(pageFrame), LinearLayout.LayoutParams(-1, StudioUI.dp(this, 520)))
                panel.classroomMode { p -> if (teacher && p != page) { page = p; marks = JSONArray(); showBoard(); shareBoard() } }
                panel.onExactWordTap = { s, a, w -> if (teacher) markWord(s, a, w, -1, "select") }
            }
            panel.visibility = View.VISIBLE
            panel.sharedState(page, marks, teacher)
        } else indo?.visibility = View.GONE
    }

    private fun bookName(value: String) = when (value) { "indo" -> "Indo-Pak 13-line Quran"; "noorani" -> "Noorani Qaidah"; else -> "Quran (Madani Mushaf)" }

    private fun turn(delta: Int) {
        page += delta; marks = JSONArray()
        showBoard(); shareBoard()
    }

    private fun chooseBook() {
        val values = listOf("default", "indo", "noorani")
        AlertDialog.Builder(this).setTitle("Book for the class")
            .setSingleChoiceItems(values.map(::bookName).toTypedArray(), values.indexOf(material)) { dialog, which ->
                dialog.dismiss()
                material = values[which]; page = if (material == "indo") 2 else 1; marks = JSONArray()
                showBoard(); shareBoard()
            }.setNegativeButton("Cancel", null).show()
    }

    private fun markWord(surah: Int, ayah: Int, word: Int, charIndex: Int, type: String) {
        marks.put(JSONObject().put("annotation_type", type).put("coordinates",
            JSONObject().put("surah", surah).put("ayah", ayah).put("word", word).put("char_index", charIndex)))
        showBoard(); shareBoard()
    }

    /** A double tap on the page removes the last mark, a triple tap all of them. */
    private fun undoMark() {
        if (marks.length() == 0) return
        marks.remove(marks.length() - 1)
        showBoard(); shareBoard()
    }

    private fun clearMarks() {
        marks = JSONArray()
        showBoard(); shareBoard()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        callPanel.destroy()
        reciter.destroy()
        book.destroy()
        indo?.close()
        super.onDestroy()
    }
}

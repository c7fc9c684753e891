/*
 * Shows one class chat thread and lets the user post to it. The page is built once in onCreate.
 * While the activity is resumed, a self-reposting runnable re-fetches messages every 6 seconds. A
 * fetched list is redrawn only when its last message id differs from the one last drawn, or when a
 * redraw is forced by the Refresh button or a successful send. A single busy flag stops a new
 * fetch, or a send, from starting while a fetch is in flight.
 */
package app.evbeto

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

class AcademyChatThreadActivity : Activity() {
    private val threadId: String by lazy { intent.getStringExtra("thread_id").orEmpty() }
    private val chatTitle: String by lazy { intent.getStringExtra("thread_title") ?: "Quran Class" }
    private lateinit var status: TextView
    private lateinit var messages: LinearLayout
    private lateinit var compose: EditText
    private lateinit var sendButton: Button
    private val handler = Handler(Looper.getMainLooper())
    private var active = false
    private var busy = false
    /**
     * Starts at -1, which an empty list (counted as 0) never matches, so the first successful poll
     * always draws.
     */
    private var lastMessageId = -1L
    /**
     * Keeps rescheduling itself every 6000 ms until onPause clears active and removes it from the
     * handler.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (!active) return
            refresh(false)
            handler.postDelayed(this, 6000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finishing here skips onStart, onResume and onPause, so the lateinit views that render
        // sets up are never touched.
        if (threadId.isBlank() || Academy.token(this) == null) { finish(); return }
        render()
    }

    override fun onResume() {
        super.onResume()
        active = true
        // Removing before posting keeps repeated resumes from stacking a second polling loop.
        handler.removeCallbacks(ticker)
        handler.post(ticker)
    }

    override fun onPause() {
        active = false
        handler.removeCallbacks(ticker)
        super.onPause()
    }

    private fun render() {
        val page = StudioUI.page(this, chatTitle, "Secure class conversation · text messages")

        val header = StudioUI.card(this, page)
        StudioUI.button(this, header, "Back to Academy Messages", false) { finish() }
        header.addView(StudioUI.text(this, "Messages are visible only to members of this class. Do not share student personal information.", 12.5f, false, AcademyVisual.muted))

        val stream = StudioUI.card(this, page)
        messages = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, StudioUI.dp(this@AcademyChatThreadActivity, 4), 0, 0) }
        stream.addView(messages)
        messages.addView(StudioUI.text(this, "Loading messages…", 14f, false, AcademyVisual.muted))

        val composer = StudioUI.card(this, page)
        composer.addView(StudioUI.text(this, "Write a message", 16f, true, AcademyVisual.forest))
        compose = StudioUI.field(this, composer, "Message your teacher or class").apply {
            isSingleLine = false
            maxLines = 4
            minLines = 1
            filters = arrayOf(InputFilter.LengthFilter(2000))
        }
        status = StudioUI.text(this, "", 12f, false, AcademyVisual.muted)
        composer.addView(status)
        sendButton = StudioUI.button(this, composer, "Send Message") { send() }
        StudioUI.button(this, composer, "Refresh", false) { refresh(true) }
    }

    private fun formatTime(value: String): String {
        return try {
            OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd MMM · HH:mm"))
        } catch (e: Exception) {
            // An unparseable value falls back to its text with T replaced by a space, cut to 16
            // characters: a value without an offset, such as YYYY-MM-DDTHH:MM:SS, becomes
            // YYYY-MM-DD HH:MM.
            value.replace('T', ' ').take(16)
        }
    }

    private fun refresh(forceRender: Boolean) {
        // A tick that arrives during a fetch is dropped rather than queued, so it waits for the
        // next 6-second tick.
        if (busy) return
        busy = true
        Academy.async(this, "chat/threads/$threadId/messages", "GET", null, Academy.token(this), { error ->
            busy = false
            status.text = "Unable to refresh messages: $error"
        }, { data ->
            busy = false
            // After onPause, results from a poll are discarded unless the refresh was forced.
            if (!active && !forceRender) return@async
            val list = data.optJSONArray("messages") ?: JSONArray()
            // Change detection looks only at the last element's id; a missing id or an empty list
            // counts as 0.
            val newestId = if (list.length() == 0) 0L else list.optJSONObject(list.length() - 1)?.optLong("id") ?: 0L
            if (newestId == lastMessageId && !forceRender) return@async
            lastMessageId = newestId
            messages.removeAllViews()
            val myId = data.optString("my_id")
            if (list.length() == 0) messages.addView(StudioUI.text(this, "No messages yet. Send the first lesson message.", 14f, false, AcademyVisual.muted))
            for (i in 0 until list.length()) {
                val item = list.optJSONObject(i) ?: continue
                // Ownership is a plain string comparison between the message's sender_id and the
                // response's my_id.
                val mine = item.optString("sender_id") == myId
                val bubble = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(StudioUI.dp(this@AcademyChatThreadActivity, 12), StudioUI.dp(this@AcademyChatThreadActivity, 8), StudioUI.dp(this@AcademyChatThreadActivity, 12), StudioUI.dp(this@AcademyChatThreadActivity, 8))
                    background = AcademyVisual.rounded(if (mine) Color.rgb(224, 240, 228) else Color.rgb(242, 242, 237), 14, if (mine) Color.rgb(189, 219, 197) else Color.rgb(223, 228, 222), 1, this@AcademyChatThreadActivity)
                }
                val label = if (mine) "You" else item.optString("sender_name")
                bubble.addView(StudioUI.text(this, "$label · ${formatTime(item.optString("created_at"))}", 12f, true, AcademyVisual.forest))
                bubble.addView(StudioUI.text(this, item.optString("body"), 15f, false, AcademyVisual.text))
                val rowParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    bottomMargin = StudioUI.dp(this@AcademyChatThreadActivity, 8)
                    // Own bubbles get a 27 dp left margin and others a 27 dp right margin, pushing
                    // the two sides toward opposite edges.
                    if (mine) leftMargin = StudioUI.dp(this@AcademyChatThreadActivity, 27) else rightMargin = StudioUI.dp(this@AcademyChatThreadActivity, 27)
                }
                messages.addView(bubble, rowParams)
            }
            status.text = "Messages refreshed · ${list.length()} shown"
        })
    }

    private fun send() {
        // Send is refused while a fetch is in flight but does not set busy itself. Disabling the
        // button is what blocks a second tap until the request ends.
        if (busy) return
        val body = compose.text.toString().trim()
        // The body is trimmed first, so a message of only spaces gets the toast instead of being
        // posted.
        if (body.isBlank()) { Toast.makeText(this, "Type a message first", Toast.LENGTH_SHORT).show(); return }
        sendButton.isEnabled = false
        status.text = "Sending securely…"
        val payload = JSONObject().put("body", body)
        Academy.async(this, "chat/threads/$threadId/messages", "POST", payload, Academy.token(this), { error ->
            sendButton.isEnabled = true
            status.text = "Message not sent: $error"
        }, {
            sendButton.isEnabled = true
            compose.text.clear()
            status.text = "Sent"
            // Forcing the redraw shows the sent message even when its id alone would not trigger
            // one.
            refresh(true)
        })
    }
}

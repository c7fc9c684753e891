/*
 * Shows a class group chat in a card: a scrolling list of message bubbles, a text box, a status
 * line and a send button. refresh(threadId) stores the thread and fetches its messages through
 * Academy.async. It redraws the list only when the returned JSON differs from what was last drawn.
 * Sending posts the trimmed text to that same thread and, on success, clears the box and calls
 * refresh again. Send does nothing until refresh has been given a non-blank thread id.
 */
package app.evbeto

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

class AcademyTabletChat(private val activity: Activity, parent: LinearLayout) {
    private val card = StudioUI.card(activity, parent)
    private val messages = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val scroller = ScrollView(activity).apply { addView(messages); isFillViewport = true }
    private val status: TextView = StudioUI.text(activity, "Waiting for class messages", 12f, false, AcademyVisual.muted)
    private val input = EditText(activity).apply {
        hint = "Message the class"
        maxLines = 3
        minLines = 1
        textSize = 14f
        setTextColor(AcademyVisual.text)
        background = AcademyVisual.rounded(0xFFF0F5F1.toInt(), 12, context = activity)
        setPadding(StudioUI.dp(activity, 10), StudioUI.dp(activity, 8), StudioUI.dp(activity, 10), StudioUI.dp(activity, 8))
    }
    /**
     * busy and sending each block a second request of their own kind while one is in flight, and
     * both callbacks of each request reset the flag.
     */
    private var busy = false
    private var sending = false
    private var thread = ""
    /**
     * Holds the text of the last drawn messages array, which refresh compares against to skip
     * rebuilding the views.
     */
    private var signature = ""

    init {
        card.addView(StudioUI.text(activity, "Group Chat", 18f, true, AcademyVisual.forest))
        card.addView(StudioUI.text(activity, "Teacher and enrolled students", 12f, false, AcademyVisual.muted))
        card.addView(scroller, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, StudioUI.dp(activity, 230)))
        card.addView(input)
        card.addView(status)
        StudioUI.button(activity, card, "Send Message") {
            val body = input.text.toString().trim()
            // A tap with blank text, with no thread yet, or while a send is pending is ignored,
            // and the typed text stays in the box.
            if (body.isEmpty() || thread.isBlank() || sending) return@button
            sending = true
            Academy.async(activity, "chat/threads/$thread/messages", "POST", JSONObject().put("body", body), Academy.token(activity), { message ->
                sending = false
                status.text = message
            }) {
                sending = false
                // The box is cleared only on success, so a failed send leaves the typed text in
                // place to try again.
                input.text.clear()
                refresh(thread)
            }
        }
    }

    fun refresh(threadId: String) {
        // The thread is stored before the guard, so a call made during a fetch still changes the
        // thread that later sends use, even though its own fetch is skipped.
        thread = threadId
        if (busy || threadId.isBlank() || activity.isFinishing) return
        busy = true
        Academy.async(activity, "chat/threads/$threadId/messages", "GET", null, Academy.token(activity), { message ->
            busy = false
            status.text = message
        }) { response ->
            busy = false
            val items = response.optJSONArray("messages") ?: JSONArray()
            // Serialising the whole array means any change in content or order counts as new. An
            // identical poll gives the same string and leaves the bubbles and scroll position
            // untouched.
            val nextSignature = items.toString()
            // Rebuild the bubbles only when the message list has changed.
            if (nextSignature != signature) {
                signature = nextSignature
                messages.removeAllViews()
                val me = response.optString("my_id")
                for (index in 0 until items.length()) {
                    val item = items.optJSONObject(index) ?: continue
                    val bubble = LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(StudioUI.dp(activity, 9), StudioUI.dp(activity, 7), StudioUI.dp(activity, 9), StudioUI.dp(activity, 7))
                        // Bubbles whose sender_id equals my_id get the green tint and all others
                        // get grey.
                        background = AcademyVisual.rounded(if (item.optString("sender_id") == me) 0xFFE1F1E5.toInt() else 0xFFF2F4F1.toInt(), 10, context = activity)
                    }
                    messages.addView(bubble, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                        bottomMargin = StudioUI.dp(activity, 6)
                    })
                    bubble.addView(StudioUI.text(activity, item.optString("sender_name"), 12f, true, AcademyVisual.forest))
                    bubble.addView(StudioUI.text(activity, item.optString("body"), 14f, false, AcademyVisual.text))
                }
                // The scroll is posted so that it runs after the new bubbles are laid out, when
                // the content height includes them.
                scroller.post { scroller.fullScroll(View.FOCUS_DOWN) }
            }
            // The status updates on every successful fetch, even when the list itself is
            // unchanged.
            status.text = if (items.length() == 0) "No messages yet" else "Class conversation"
        }
    }
}

/*
 * Shows a group chat for thread id inside a dialog, reading messages with GET and sending new ones
 * with POST to the same "chat/threads/$id/messages" path. A main-looper Runnable calls load on
 * each tick and schedules itself again while the dialog is showing, and dismissing the dialog
 * removes the pending tick. load skips a request while another is in flight, and rebuilds the
 * message views only when the returned array text differs from the last one drawn. A successful
 * send clears the input and loads at once, without waiting for the next tick.
 */
package app.evbeto

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONArray
import org.json.JSONObject

object AcademyInlineChat {
    fun show(a: Activity, id: String, title: String) {
        val dialog = Dialog(a)
        val root = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(StudioUI.dp(a, 16), StudioUI.dp(a, 12), StudioUI.dp(a, 16), StudioUI.dp(a, 12)); setBackgroundColor(Color.WHITE) }
        root.addView(StudioUI.text(a, "$title · Group Chat", 19f, true, AcademyVisual.forest))
        val scroll = ScrollView(a)
        val messages = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(messages); root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        val input = EditText(a).apply { hint = "Message your class"; maxLines = 3; setTextColor(AcademyVisual.text) }
        root.addView(input)
        val status = StudioUI.text(a, "Loading conversation…", 12f, false, AcademyVisual.muted); root.addView(status)
        val handler = Handler(Looper.getMainLooper())
        // Set while a GET is pending, so a tick that fires before the response arrives sends no
        // second request; both the success and the error callbacks reset it.
        var loading = false
        // Text of the last drawn array, compared to skip rebuilding when a poll returns identical
        // messages.
        var lastPayload = ""

        fun load() {
            // The dialog check also stops a late send callback from starting a request after
            // dismissal.
            if (loading || !dialog.isShowing) return
            loading = true
            Academy.async(a, "chat/threads/$id/messages", "GET", null, Academy.token(a), { loading = false; status.text = it }) { response ->
                loading = false
                // loading is reset before this check, but views are left alone if the dialog
                // closed while the request was in flight.
                if (!dialog.isShowing) return@async
                val list = response.optJSONArray("messages") ?: JSONArray()
                val payload = list.toString()
                // If two polls both return the same five messages, the strings match, so the
                // second poll keeps the existing views and the scroll position.
                if (payload != lastPayload) {
                    lastPayload = payload
                    messages.removeAllViews()
                    for (index in 0 until list.length()) {
                        // Entries that are not objects are skipped but still counted in the status
                        // text below.
                        val message = list.optJSONObject(index) ?: continue
                        val bubble = StudioUI.card(a, messages)
                        bubble.addView(StudioUI.text(a, message.optString("sender_name"), 12f, true, AcademyVisual.forest))
                        bubble.addView(StudioUI.text(a, message.optString("body"), 15f, false, AcademyVisual.text))
                    }
                    // Posted so the scroll runs after the rebuild and can reach the newly added
                    // last bubble.
                    scroll.post { scroll.fullScroll(ScrollView.FOCUS_DOWN) }
                }
                status.text = if (list.length() == 0) "No messages yet" else "Class messages · ${list.length()}"
            }
        }

        StudioUI.button(a, root, "Send") {
            val body = input.text.toString().trim()
            // Whitespace-only input sends nothing.
            if (body.isBlank()) return@button
            // If a poll is already in flight, this load returns at once and the sent message
            // appears on a later tick.
            Academy.async(a, "chat/threads/$id/messages", "POST", JSONObject().put("body", body), Academy.token(a), { status.text = it }) { input.text.clear(); load() }
        }
        StudioUI.button(a, root, "Back to Lesson", false) { dialog.dismiss() }
        // Polls the thread every 3 seconds while the dialog is open
        val tick = object : Runnable { override fun run() { if (dialog.isShowing) { load(); handler.postDelayed(this, 3000) } } }
        // Removing tick on dismiss ends the repeating chain.
        dialog.setContentView(root); dialog.setOnDismissListener { handler.removeCallbacks(tick) }; dialog.show()
        // Width is 92% of the screen, capped at 650dp; height is 83%. For example, a 1080px-wide
        // screen at density 3 gives 993px, which is under the 1950px cap.
        dialog.window?.setLayout(((a.resources.displayMetrics.widthPixels * .92).toInt()).coerceAtMost(StudioUI.dp(a, 650)), (a.resources.displayMetrics.heightPixels * .83).toInt())
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Starts the first load on the next main-loop pass after the dialog is shown.
        handler.post(tick)
    }
}

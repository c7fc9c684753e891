/*
 * Builds the academy messaging inbox inside a host activity and starts new private or group
 * conversations from it. showInbox draws the page and then fetches "chat/threads" to fill a list
 * of thread buttons. When the stored role is teacher or admin, it also shows buttons that lead to
 * startPrivateChat or startGroup. Both of those first fetch "chat/contacts". The private path
 * posts the chosen student to "chat/direct". The group path gathers the checked students, and
 * createGroup then asks for a name and posts to "chat/groups". Each successful open or create ends
 * in enter, which launches the thread activity.
 */
package app.evbeto

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

class AcademyChatsPanel(private val host: Activity) {
    private fun token() = Academy.token(host)
    /**
     * A missing role falls back to "" and so denies creation; this check only decides which
     * buttons are drawn.
     */
    private fun canCreate() = Academy.prefs(host).getString("role","") in listOf("teacher","admin")
    private fun goBack() { AcademyBottomNavigation.backToOverview(host) }

    /**
     * The thread id and title travel to the thread activity as the extras "thread_id" and
     * "thread_title".
     */
    private fun enter(threadId: String, title: String) {
        host.startActivity(Intent(host, AcademyChatThreadActivity::class.java).apply {
            putExtra("thread_id", threadId)
            putExtra("thread_title", title)
        })
    }

    fun showInbox() {
        // Without a token, the page is never built and the user is sent back to the overview.
        if (token()==null) { goBack(); return }
        val root = StudioUI.page(host, "Academy Messages", "Private Quran learning conversations")
        val controls = StudioUI.card(host, root)
        controls.addView(StudioUI.text(host, "My Conversations", 20f, true, AcademyVisual.forest))
        controls.addView(StudioUI.text(host, "Only enrolled teachers and students can exchange messages. Group members are selected by the teacher.", 13f, false, AcademyVisual.muted))
        if (canCreate()) {
            StudioUI.button(host, controls, "Message an Enrolled Student") { startPrivateChat() }
            StudioUI.button(host, controls, "Create Class Chat Group", false) { startGroup() }
        }
        val listCard = StudioUI.card(host, root)
        listCard.addView(StudioUI.text(host, "Recent Chats", 18f, true, AcademyVisual.forest))
        // Thread rows go into a separate container, so both callbacks can clear and refill it
        // without removing the controls card or the back button.
        val list = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL; listCard.addView(this) }
        list.addView(StudioUI.text(host, "Loading conversations…", 14f, false, AcademyVisual.muted))
        StudioUI.button(host, root, "Back to My Academy", false) { goBack() }

        Academy.async(host, "chat/threads", "GET", null, token(), { message ->
            list.removeAllViews(); list.addView(StudioUI.text(host, "Could not load messages: $message", 14f))
        }, { response ->
            list.removeAllViews()
            // A response with no "threads" array is treated as empty, so it shows the empty-state
            // message instead of failing.
            val threads = response.optJSONArray("threads") ?: JSONArray()
            // The empty-state wording depends on the role: creators are told how to start a chat,
            // and others are told to wait for an invitation.
            if (threads.length()==0) list.addView(StudioUI.text(host, if (canCreate()) "No chats yet. Start by messaging an enrolled student or creating a class group." else "No class chats yet. Your teacher will invite you to a conversation.", 14f, false, AcademyVisual.muted))
            for (i in 0 until threads.length()) {
                // Entries that are not JSON objects are skipped, so the index can run past them.
                val thread = threads.optJSONObject(i) ?: continue
                val type = thread.optString("thread_type")
                val title = thread.optString("title", "Class Conversation")
                val unread = thread.optInt("unread_count")
                val preview = thread.optString("last_message")
                // An unread count of 3 with the title "Evening" gives "✉  Evening  (3)"; a count
                // of 0 adds nothing.
                val badge = if (unread>0) "  ($unread)" else ""
                val label = if(type=="group") "◉  $title$badge" else "✉  $title$badge"
                // Each click lambda captures its own thread object and title, so every button
                // opens the thread it was built from.
                StudioUI.button(host, list, label) { enter(thread.optString("id"), title) }
                list.addView(StudioUI.text(host, "${if(type=="group")"Group" else "Private"} · ${thread.optInt("members")} members${if(unread>0) " · $unread new" else ""}", 12.5f, false, AcademyVisual.muted))
                // The preview is cut to its first 95 characters, and a blank preview adds no row.
                if (preview.isNotBlank()) list.addView(StudioUI.text(host, preview.take(95), 13f, false, AcademyVisual.text))
            }
        })
    }

    private fun startPrivateChat() {
        // This call passes only a success callback, so a failed contacts fetch shows no picker
        // here.
        Academy.async(host, "chat/contacts", "GET", null, token()) { response ->
            val contacts = response.optJSONArray("contacts") ?: JSONArray()
            // return@async leaves the callback when the list is empty, so no picker is shown.
            if (contacts.length()==0) {
                AlertDialog.Builder(host).setTitle("No Active Students")
                    .setMessage("Create and activate a student ID in Teacher Studio before starting private chat.")
                    .setPositiveButton("OK",null).show(); return@async
            }
            // The labels are built in the same order as contacts, so the chosen index "which" maps
            // straight back to the contact.
            val labels = Array<CharSequence>(contacts.length()) {i->val c=contacts.getJSONObject(i); "${c.optString("display_name")} · ${c.optString("username")}"}
            AlertDialog.Builder(host).setTitle("Choose an Enrolled Student").setItems(labels) { _, which ->
                val c=contacts.getJSONObject(which)
                // The contact's id is sent as "student_id", and the returned thread_id and title
                // open the new conversation.
                Academy.async(host, "chat/direct", "POST", JSONObject().put("student_id", c.optString("id")), token()) { created ->
                    enter(created.optString("thread_id"), created.optString("title"))
                }
            }.setNegativeButton("Cancel",null).show()
        }
    }

    private fun startGroup() {
        Academy.async(host, "chat/contacts", "GET", null, token()) { response ->
            val contacts = response.optJSONArray("contacts") ?: JSONArray()
            if (contacts.length()==0) {
                AlertDialog.Builder(host).setTitle("No Active Students").setMessage("Invite and activate student accounts before creating a class chat group.").setPositiveButton("OK",null).show(); return@async
            }
            val labels = Array<CharSequence>(contacts.length()) {i->val c=contacts.getJSONObject(i); "${c.optString("display_name")} · ${c.optString("username")}"}
            // This array starts all false and mirrors each checkbox change, because the listener
            // reports only one toggle at a time.
            val selected = BooleanArray(labels.size)
            AlertDialog.Builder(host).setTitle("Select Group Students")
                .setMultiChoiceItems(labels, selected) { _, which, checked -> selected[which] = checked }
                .setPositiveButton("Continue") { _, _ ->
                    val ids = JSONArray()
                    for (i in selected.indices) if (selected[i]) ids.put(contacts.getJSONObject(i).optString("id"))
                    // If nothing is checked, the toast is shown and no group is created; the
                    // builder's button still closes the dialog, so the user has to start again.
                    if (ids.length()==0) { Toast.makeText(host, "Select at least one student", Toast.LENGTH_LONG).show(); return@setPositiveButton }
                    createGroup(ids)
                }.setNegativeButton("Cancel",null).show()
        }
    }

    private fun createGroup(ids: JSONArray) {
        // The horizontal padding is converted from 18 dp so the field lines up with the dialog
        // text.
        val input = EditText(host).apply { hint = "e.g. Qaida Beginners · Evening"; setSingleLine(true); setPadding(StudioUI.dp(host,18),0,StudioUI.dp(host,18),0) }
        AlertDialog.Builder(host).setTitle("Name Your Quran Class Group").setView(input)
            .setPositiveButton("Create Group") { _, _ ->
                val name = input.text.toString().trim()
                // The name is trimmed first, so "A" or " A " is rejected and "Qa" is accepted.
                if (name.length < 2) { Toast.makeText(host,"Enter a longer group name",Toast.LENGTH_LONG).show(); return@setPositiveButton }
                // The typed name and the picked student ids go in one request.
                Academy.async(host, "chat/groups", "POST", JSONObject().put("title",name).put("student_ids",ids), token()) { created ->
                    enter(created.optString("thread_id"), created.optString("title"))
                }
            }.setNegativeButton("Cancel",null).show()
    }
}

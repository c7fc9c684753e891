/*
 * Builds the student's class page: a card shows a placeholder line, and then student/dashboard is
 * fetched in the background. The result replaces the placeholder with an error, an empty-state
 * message, or one entry per class. Each class button opens AcademyLiveClassroomActivity with that
 * class's ID and title.
 */
package app.evbeto

import android.app.Activity
import android.content.Intent
import android.widget.LinearLayout

import org.json.JSONArray

class AcademyStudentClassesPanel(private val host: Activity) {
    fun load() {
        val root = StudioUI.page(host, "My Quran Classes", "Join lessons invited by your teacher")
        val card = StudioUI.card(host, root)
        card.addView(StudioUI.text(host, "My Scheduled & Live Lessons", 19f, true, AcademyVisual.forest))
        val listContainer = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
        card.addView(listContainer)
        listContainer.addView(StudioUI.text(host, "Checking your teacher invitations…", 14f))
        StudioUI.button(host,root,"Back to Student Profile",false){AcademyBottomNavigation.backToOverview(host)}
        // Both callbacks clear the list first, so the placeholder or an earlier error never stays
        // next to the new content.
        Academy.async(host, "student/dashboard", "GET", null, Academy.token(host), { m ->
            listContainer.removeAllViews()
            listContainer.addView(StudioUI.text(host, "Unable to load classes: $m", 14f))
        }) { doc ->
            listContainer.removeAllViews()
            // A missing "classes" array is treated as empty, so the empty-state message appears.
            val arr = doc.optJSONArray("classes") ?: JSONArray()
            if (arr.length() == 0) {
                listContainer.addView(StudioUI.text(host, "No classes assigned yet. Your teacher will invite you.", 14f, false, AcademyVisual.muted))
            }
            for (i in 0 until arr.length()) {
                // Entries that are not JSON objects are skipped.
                val c = arr.optJSONObject(i) ?: continue
                val title = c.optString("title")
                val state = c.optString("state")
                listContainer.addView(StudioUI.text(host, title, 16f, true, AcademyVisual.forest))
                listContainer.addView(StudioUI.text(host, c.optString("batch_title", "Quran Class"), 13f, false, AcademyVisual.teal))
                // For an ISO timestamp, replacing 'T' with a space and keeping the first 16
                // characters leaves the date plus hours and minutes.
                listContainer.addView(StudioUI.text(host, "${c.optString("content_type").uppercase()} · ${c.optString("start_at").replace('T',' ').take(16)} · $state", 12.5f, false, AcademyVisual.muted))
                // Only the label depends on state being "live". Both labels open the same
                // classroom activity.
                StudioUI.button(host, listContainer, if (state == "live") "Join Live Quran Lesson" else "View Classroom / Wait", false) {
                    host.startActivity(Intent(host, AcademyLiveClassroomActivity::class.java).apply {
                        putExtra("class_id", c.optString("id"))
                        putExtra("class_title", title)
                    })
                }
            }
            // Refresh runs load() again, which rebuilds the whole page and repeats the request.
            StudioUI.button(host, listContainer, "Refresh Invitations", false) { load() }
        }
    }
}

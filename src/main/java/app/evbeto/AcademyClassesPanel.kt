/*
 * Builds the teacher's class screens inside a host Activity: a list of upcoming and recent classes
 * fetched from the teacher/classes endpoint, and a form that schedules a new class. The panel
 * keeps two pieces of state that its dialogs share: the chosen student ids and the chosen start
 * time. chooseStudents and chooseDateTime fill them, and the save button reads them. Every request
 * goes through Academy.async with the stored token; its first lambda handles failure and the
 * second handles the parsed response.
 */
package app.evbeto

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.graphics.Color
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

internal class AcademyClassesPanel(private val host: Activity) {
    /**
     * Holds the student ids picked in the selection dialog. A linked set keeps pick order and
     * drops duplicates, and its size decides individual or group mode when the class is saved.
     */
    private val selected = linkedSetOf<String>()
    /**
     * Start time set by the date and time pickers. It stays null until both pickers finish, and
     * the save check rejects a null time.
     */
    private var chosenTime: ZonedDateTime? = null
    private fun token(): String? = Academy.token(host)
    private fun back() = AcademyBottomNavigation.backToOverview(host)

    fun showClasses() {
        // With no token a request can't be authorised, so the user is sent back to the overview
        // and the page is never built.
        if (token() == null) return back()
        val page = StudioUI.page(host, "Quran Classes", "Manage lessons, students and learning sessions.")
        val actions = StudioUI.card(host, page)
        actions.addView(StudioUI.text(host, "Your Teaching Schedule", 19f, true, AcademyVisual.forest))
        actions.addView(StudioUI.text(host, "Create individual or group Quran, Qaida, Tajweed and Hifz classes.", 13f, false, AcademyVisual.muted))
        StudioUI.button(host, actions, "+ Create Batch & Schedule Class") { AcademyBottomNavigation.navigate(host, AcademyBatchesActivity::class.java) }
        StudioUI.button(host, actions, "Open Quran Teaching", false) { host.startActivity(Intent(host, ReciterStudioActivity::class.java)) }
        StudioUI.button(host, actions, "Open Qaida Teaching", false) { host.startActivity(Intent(host, QaidaActivity::class.java)) }
        val card = StudioUI.card(host, page)
        card.addView(StudioUI.text(host, "Upcoming & Recent Classes", 18f, true, AcademyVisual.forest))
        val list = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
        card.addView(list)
        // Placeholder shown until the request returns. Both callbacks clear the list first, so the
        // placeholder never sits beside results or errors.
        list.addView(StudioUI.text(host, "Loading classes…", 14f, false, AcademyVisual.muted))
        Academy.async(host, "teacher/classes", "GET", null, token(), { list.removeAllViews(); list.addView(StudioUI.text(host, "Unable to load classes: $it", 14f)) }) { response ->
            list.removeAllViews()
            // A missing classes array is treated as empty, which shows the empty-state message.
            val classes = response.optJSONArray("classes") ?: JSONArray()
            if (classes.length() == 0) list.addView(StudioUI.text(host, "No classes scheduled yet. Create your first Quran or Qaida class above.", 14f, false, AcademyVisual.muted))
            for (index in 0 until classes.length()) {
                // Entries that are not JSON objects are skipped instead of failing the whole list.
                val item = classes.optJSONObject(index) ?: continue
                val contentType = item.optString("content_type")
                list.addView(StudioUI.text(host, item.optString("title"), 16f, true, AcademyVisual.forest))
                // Turns an ISO start value of the form yyyy-MM-ddTHH:mm:ss… into yyyy-MM-dd HH:mm
                // by swapping T for a space and keeping 16 characters.
                list.addView(StudioUI.text(host, item.optString("mode") + " · " + contentType.uppercase() + " · " + item.optString("start_at").replace('T', ' ').take(16) + " · " + item.optString("state"), 12.5f, false, AcademyVisual.muted))
                // Only a state of exactly live changes the label. Either way the button opens the
                // same classroom activity with the class id and title.
                StudioUI.button(host, list, if (item.optString("state") == "live") "Enter Live Classroom" else "Open Classroom / Start Lesson", false) {
                    host.startActivity(Intent(host, AcademyLiveClassroomActivity::class.java).putExtra("class_id", item.optString("id")).putExtra("class_title", item.optString("title")))
                }
                StudioUI.button(host, list, "Open Local Quran/Qaida Reader", false) { openMaterial(contentType) }
            }
        }
        StudioUI.button(host, page, "Back to Teacher Studio", false) { back() }
    }

    /**
     * Maps a content type to a local reader. tajweed and makharij open the live teacher screen and
     * qaida opens the Qaida screen. Any other value, including an empty one, falls back to the
     * reciter studio.
     */
    private fun openMaterial(kind: String) {
        when (kind) {
            "tajweed", "makharij" -> host.startActivity(Intent(host, LiveQuranTeacherActivity::class.java))
            "qaida" -> host.startActivity(Intent(host, QaidaActivity::class.java))
            else -> host.startActivity(Intent(host, ReciterStudioActivity::class.java))
        }
    }

    /**
     * Loads the teacher's students and shows a multi-choice dialog with ids already in selected
     * pre-ticked.
     */
    private fun chooseStudents(status: TextView) {
        Academy.async(host, "teacher/students", "GET", null, token(), { status.text = "Unable to load students: $it" }) { response ->
            val students = response.optJSONArray("students") ?: JSONArray()
            if (students.length() == 0) {
                AlertDialog.Builder(host).setTitle("No Students").setMessage("Create a student ID in Teacher Studio first, and send the activation invitation.").setPositiveButton("OK", null).show()
                // Stops after telling the user to create students, leaving the current selection
                // unchanged.
                return@async
            }
            val labels = Array(students.length()) { index ->
                val student = students.getJSONObject(index)
                "${student.optString("display_name")} · ${student.optString("username")}"
            }
            // Labels and ids are built from the same indexes, so a dialog position maps to the
            // matching id.
            val ids = Array(students.length()) { index -> students.getJSONObject(index).optString("id") }
            // Working copy of the tick states. Cancel discards it, so selected changes only on Use
            // Selected.
            val checked = BooleanArray(ids.size) { selected.contains(ids[it]) }
            AlertDialog.Builder(host).setTitle("Select your students")
                .setMultiChoiceItems(labels, checked) { _, index, value -> checked[index] = value }
                .setPositiveButton("Use Selected") { _, _ ->
                    selected.clear(); selected += ids.filterIndexed { index, _ -> checked[index] }
                    // Ticking three students gives "3 students · Group class". Confirming with
                    // nothing ticked clears the selection.
                    status.text = when (selected.size) { 0 -> "No students selected"; 1 -> "1 student · Individual class"; else -> "${selected.size} students · Group class" }
                }
                .setNegativeButton("Cancel", null).show()
        }
    }

    private fun chooseDateTime(status: TextView) {
        // The seed is now plus one day, cut to whole minutes. It sets the date picker's starting
        // day and supplies the device zone for the final time.
        val seed = ZonedDateTime.now().plusDays(1).truncatedTo(ChronoUnit.MINUTES)
        DatePickerDialog(host, { _, year, month, day ->
            TimePickerDialog(host, { _, hour, minute ->
                chosenTime = ZonedDateTime.of(year, month + 1, day, hour, minute, 0, 0, seed.zone)
                // Trims the zoned string to date, hour and minute, dropping the offset and zone
                // id.
                status.text = "Class starts: ${chosenTime.toString().replace('T', ' ').take(16)}"
            }, 17, 0, false).show()
        }, seed.year, seed.monthValue - 1, seed.dayOfMonth).show()
    }

    /**
     * Clears the selection and time so a new form never carries over earlier choices, then builds
     * the scheduling form.
     */
    private fun schedule() {
        selected.clear(); chosenTime = null
        val page = StudioUI.page(host, "Schedule a Class", "Select the lesson, students, date and start time.")
        val card = StudioUI.card(host, page)
        val title = StudioUI.field(host, card, "Class title").apply { setText("Quran Reading & Pronunciation") }
        card.addView(StudioUI.text(host, "Teaching subject", 13f, true, AcademyVisual.forest))
        val subjectLabels = listOf("Quran Reader", "Qaida (Noorani)", "Tajweed", "Qiraat", "Hifz", "Makharij")
        // Matches subjectLabels by index. The spinner position picks the content_type sent to the
        // server, so both lists must stay in the same order.
        val subjectValues = listOf("quran", "qaida", "tajweed", "qiraat", "hifz", "makharij")
        val subject = Spinner(host).apply { adapter = ArrayAdapter(host, android.R.layout.simple_spinner_dropdown_item, subjectLabels) }
        card.addView(subject, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, StudioUI.dp(host, 48)))
        val studentStatus = StudioUI.text(host, "No students selected", 14f, false, AcademyVisual.muted)
        card.addView(studentStatus)
        StudioUI.button(host, card, "Select Students") { chooseStudents(studentStatus) }
        val timeStatus = StudioUI.text(host, "Date and start time not selected", 14f, false, AcademyVisual.muted)
        card.addView(timeStatus)
        StudioUI.button(host, card, "Choose Date & Time", false) { chooseDateTime(timeStatus) }
        card.addView(StudioUI.text(host, "Reminders are saved on Contabo. Push delivery and live video will be activated in the classroom phase.", 12.5f, false, AcademyVisual.muted))
        val status = StudioUI.text(host, "", 13f, false, AcademyVisual.muted)
        card.addView(status)
        StudioUI.button(host, card, "Save Class & Invite Students") {
            val time = chosenTime
            // Rules are checked in order and only the first failing one is shown. A title needs at
            // least two characters after trimming.
            val error = when {
                title.text.toString().trim().length < 2 -> "Enter a class title."
                selected.isEmpty() -> "Select at least one enrolled student."
                time == null -> "Choose the date and time."
                // Past start times are checked against the clock at the moment of saving, not when
                // the time was picked.
                time.isBefore(ZonedDateTime.now()) -> "Class time must be in the future."
                else -> null
            }
            if (error != null) {
                status.text = error
                // Error messages are shown in a fixed dark red.
                status.setTextColor(Color.rgb(165, 62, 52))
                return@button
            }
            // Mode follows the selection count: one id is individual, more is group. end_at is
            // always 45 minutes after start, and both times go out as offset date-times. The !!
            // holds because a null time returned earlier.
            val body = JSONObject().put("title", title.text.toString().trim()).put("mode", if (selected.size == 1) "individual" else "group").put("content_type", subjectValues[subject.selectedItemPosition]).put("start_at", time!!.toOffsetDateTime().toString()).put("end_at", time.plusMinutes(45).toOffsetDateTime().toString()).put("student_ids", JSONArray(selected.toList()))
            status.text = "Saving class to Contabo…"
            // On failure the error text replaces the status in red. On success a dialog reports
            // the student count and can return to the class list.
            Academy.async(host, "teacher/classes", "POST", body, token(), {
                status.text = it
                status.setTextColor(Color.rgb(165, 62, 52))
            }) {
                AlertDialog.Builder(host).setTitle("Class Scheduled").setMessage("Class and invitations saved on Contabo for ${selected.size} student(s).").setPositiveButton("View Classes") { _, _ -> showClasses() }.show()
            }
        }
        StudioUI.button(host, page, "Back to Classes", false) { showClasses() }
    }

}

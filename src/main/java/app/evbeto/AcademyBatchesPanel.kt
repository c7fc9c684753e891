/*
 * Builds the teacher's batch screens inside a host Activity: a list of batch groups, a detail page
 * for one batch, an add-students page and a form to schedule one extra class. Each screen calls
 * root for a new page and adds placeholder text. It then calls Academy.async and swaps the
 * placeholder for the server result or the error message. Screens move between each other by
 * calling the other builder methods directly; for example, detail rebuilds itself after a removal,
 * and a delete leads back to showBatches. Two fields carry state across steps: selected holds the
 * student ids picked in a dialog, and chosenTime holds the picked class time. Each is reset when
 * its page opens.
 */
package app.evbeto

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no views between calls, because every builder rebuilds its page through root. Its only
 * state is the host plus the selected and chosenTime fields.
 */
class AcademyBatchesPanel(private val host: Activity) {
    /**
     * The token is read again for each request rather than kept in a field.
     */
    private fun token() = Academy.token(host)
    private fun root(title: String, subtitle: String): LinearLayout =
        StudioUI.page(host, title, subtitle)

    /**
     * Returns the shown dialog, though every caller here ignores it.
     */
    private fun alert(message: String): AlertDialog =
        AlertDialog.Builder(host).setMessage(message).setPositiveButton("OK", null).show()

    /**
     * A linked set drops duplicate ids and keeps insertion order, which becomes the order of
     * student_ids in addStudents' POST. Only the Use Selected button in chooseStudents fills it,
     * and addStudents clears it.
     */
    private var selected = linkedSetOf<String>()
    /**
     * Stays null until pickDate sets it. schedule resets it so that a time picked on an earlier
     * form is never submitted again.
     */
    private var chosenTime: ZonedDateTime? = null

    private fun back() = AcademyBottomNavigation.backToOverview(host)

    /**
     * Any missing id or title key reaches the classroom as an empty string, because optString
     * returns that instead of failing.
     */
    private fun classRoom(item: JSONObject) {
        host.startActivity(
            Intent(host, AcademyLiveClassroomActivity::class.java)
                .putExtra("class_id", item.optString("id"))
                .putExtra("class_title", item.optString("title"))
        )
    }

    /**
     * Public entry that opens one batch's detail page directly, without going through the list.
     */
    fun showBatch(id: String, name: String) = detail(id, name)

    private fun editBatch(id: String) {
        host.startActivity(Intent(host, AcademyBatchPlannerActivity::class.java).putExtra("batch_id", id))
    }

    /**
     * Parses an ISO timestamp with an offset. If parsing fails it returns at once and leaves the
     * label at its placeholder text.
     */
    private fun timerFor(target: String, label: TextView) {
        val end = runCatching { OffsetDateTime.parse(target).toInstant().toEpochMilli() }.getOrNull() ?: return
        // The first tick runs through label.post, and each later tick is queued on this
        // main-thread handler one second after the previous one.
        val handler = Handler(Looper.getMainLooper())
        // Re-arms itself every second until the label leaves the window or the host finishes.
        label.post(object : Runnable {
            override fun run() {
                if (host.isFinishing || !label.isAttachedToWindow) return
                // With 90061 seconds left this yields days 1, hours 1, minutes 1 and rest 1, shown
                // as "Starts in 1 days · 01:01:01". Past times are clamped to 0 so the label shows
                // the reached message, not negative numbers.
                val seconds = ((end - System.currentTimeMillis()) / 1000).coerceAtLeast(0)
                val days = seconds / 86_400
                val hours = (seconds % 86_400) / 3_600
                val minutes = (seconds % 3_600) / 60
                val rest = seconds % 60
                label.text = if (seconds == 0L) "Class scheduled time reached"
                else if (days > 0) String.format(Locale.US, "Starts in %d days · %02d:%02d:%02d", days, hours, minutes, rest)
                else String.format(Locale.US, "Starts in %02d:%02d:%02d", hours, minutes, rest)
                handler.postDelayed(this, 1_000)
            }
        })
    }

    /**
     * Converts an offset timestamp to the device's time zone for display. Text that does not parse
     * is shown as its first 16 characters instead.
     */
    private fun fmtTime(value: String): String = runCatching {
        OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("EEE, d MMM · h:mm a"))
    }.getOrDefault(value.take(16))

    /**
     * Builds the list page: an intro card with the create button, then a batch card that starts as
     * "Loading batches…" and is filled when the GET returns.
     */
    fun showBatches() {
        val out = root("My Quran Batches", "Create once · Schedule automatically · Manage everything")
        StudioUI.card(host, out).apply {
            addView(StudioUI.text(host, "Manage Batches", 20f, true, AcademyVisual.forest))
            addView(StudioUI.text(host, "Create a group once. Every student sees the same assigned classes after signing in.", 13f, false, AcademyVisual.muted))
            StudioUI.button(host, this, "＋ Create Batch & Timetable") { createBatch() }
        }
        val list = StudioUI.card(host, out)
        list.addView(StudioUI.text(host, "My Batch Groups", 19f, true, AcademyVisual.forest))
        val container = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
        list.addView(container)
        container.addView(StudioUI.text(host, "Loading batches…", 13f))
        StudioUI.button(host, out, "Back to Teacher Studio", false) { back() }

        // Both callbacks clear the container first, so the loading line is always replaced whether
        // the call fails or succeeds.
        Academy.async(host, "teacher/batch-plans", "GET", null, token(), { message ->
            container.removeAllViews()
            container.addView(StudioUI.text(host, "Cannot load batches: $message", 13f))
        }) { result ->
            container.removeAllViews()
            // A missing batches array is treated as empty, which shows the "No batches yet" hint.
            val batches = result.optJSONArray("batches") ?: JSONArray()
            if (batches.length() == 0) container.addView(StudioUI.text(host, "No batches yet. Create your first batch above.", 14f, false, AcademyVisual.muted))
            for (i in 0 until batches.length()) {
                val batch = batches.optJSONObject(i) ?: continue
                val title = batch.optString("title")
                val batchId = batch.optString("id")
                val students = batch.optInt("student_count")
                StudioUI.card(host, container).apply {
                    // Background colours cycle by index through four entries, so the fifth batch
                    // (i = 4) gets the same colour as the first.
                    setBackgroundColor(intArrayOf(0xFFE5F3E9.toInt(), 0xFFE8EFFB.toInt(), 0xFFFFF0D9.toInt(), 0xFFF9E8F4.toInt())[i % 4])
                    addView(StudioUI.text(host, title, 17f, true, AcademyVisual.forest))
                    val months = batch.optInt("duration_months", 0)
                    // Any material key not listed here, including a missing one, shows "No
                    // timetable yet".
                    val materialName = when (batch.optString("material")) {
                        "noorani" -> "Noorani Qaidah"
                        "interactive" -> "Interactive Qaida"
                        "indo" -> "Indo-Pak Quran"
                        "default" -> "Default Quran"
                        else -> "No timetable yet"
                    }
                    // A duration of zero or less, or a missing one, counts as unscheduled.
                    val schedule = if (months > 0) "$months months" else "Unscheduled"
                    addView(StudioUI.text(host, "$students students  ·  ${batch.optInt("class_count")} classes  ·  $schedule", 13f, false, AcademyVisual.muted))
                    addView(StudioUI.text(host, materialName, 13f, true, AcademyVisual.teal))
                    // A JSON null can come back from optString as the text "null", so that text
                    // and blank values both mean there is no next class.
                    val next = batch.optString("next_start_at").takeIf { it.isNotBlank() && it != "null" }
                    if (next != null) {
                        addView(StudioUI.text(host, "Next: " + fmtTime(next), 13f, true, AcademyVisual.forest))
                        val timer = StudioUI.text(host, "Calculating countdown…", 16f, true, AcademyVisual.forest)
                        addView(timer)
                        // Each batch with a next class starts its own one-second countdown loop on
                        // its own label.
                        timerFor(next, timer)
                    }
                    if (batch.optInt("live_count") > 0) addView(StudioUI.text(host, "● LIVE CLASS", 14f, true, 0xFF08764D.toInt()))
                    // The click captures this batch's id and title, so each card opens its own
                    // detail page.
                    StudioUI.button(host, this, "Manage Batch & Classes", false) { detail(batchId, title) }
                }
            }
        }
    }

    /**
     * Opens the planner with no batch_id extra. editBatch opens the same activity but passes
     * batch_id.
     */
    private fun createBatch() {
        host.startActivity(Intent(host, AcademyBatchPlannerActivity::class.java))
    }

    /**
     * Loads the teacher's students and shows a multi-choice list, with ids already in selected
     * pre-checked. Only Use Selected replaces selected; Cancel leaves it as it was. On a load
     * error, the label shows the message.
     */
    private fun chooseStudents(label: TextView, done: () -> Unit = {}) {
        Academy.async(host, "teacher/students", "GET", null, token(), { label.text = "Unable to load: $it" }) { result ->
            val students = result.optJSONArray("students") ?: JSONArray()
            // With no students it shows an alert and opens no dialog.
            if (students.length() == 0) { alert("No students yet. Go to Teacher Studio and create a Student ID first."); return@async }
            // names and ids are parallel arrays by index, so the dialog position maps to an id.
            // Students whose status is invited get an "(invited)" suffix.
            val names = Array(students.length()) { i -> "${students.getJSONObject(i).optString("display_name")} · ${students.getJSONObject(i).optString("username")}" + if (students.getJSONObject(i).optString("status") == "invited") " (invited)" else "" }
            val ids = Array(students.length()) { i -> students.getJSONObject(i).optString("id") }
            // The click listener changes this array, and the positive button reads it to rebuild
            // selected from scratch.
            val checked = BooleanArray(ids.size) { selected.contains(ids[it]) }
            AlertDialog.Builder(host).setTitle("Select Students for This Batch")
                .setMultiChoiceItems(names, checked) { _, which, value -> checked[which] = value }
                .setPositiveButton("Use Selected") { _, _ -> selected.clear(); checked.indices.forEach { if (checked[it]) selected.add(ids[it]) }; label.text = "${selected.size} student(s) selected"; done() }
                .setNegativeButton("Cancel", null).show()
        }
    }

    /**
     * Shows the batch actions first, then loads the batch and fills the content area with the chat
     * button, the plan summary, the roster with Remove buttons and up to 14 classes.
     */
    private fun detail(batchId: String, batchName: String) {
        val page = root(batchName, "Batch students, lessons and private chat")
        StudioUI.card(host, page).apply {
            addView(StudioUI.text(host, "Your Batch", 20f, true, AcademyVisual.forest))
            StudioUI.button(host, this, "Edit Batch & Timetable") { editBatch(batchId) }
            StudioUI.button(host, this, "+ Schedule One Extra Class", false) { schedule(batchId, batchName) }
            StudioUI.button(host, this, "Add More Students", false) { addStudents(batchId, batchName) }
            // Asks for confirmation before the DELETE. On success it goes back to the batch list;
            // on error it shows an alert.
            StudioUI.button(host, this, "Delete Batch", false) {
                AlertDialog.Builder(host)
                    .setTitle("Delete this batch?")
                    .setMessage("Cancels future classes and closes its group chat. Student accounts and lesson history are preserved.")
                    .setPositiveButton("Delete") { _, _ ->
                        Academy.async(host, "teacher/batch-plans/$batchId", "DELETE", null, token(), { alert(it) }) { showBatches() }
                    }.setNegativeButton("Cancel", null).show()
            }
        }
        val panel = StudioUI.card(host, page)
        val content = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
        panel.addView(content)
        content.addView(StudioUI.text(host, "Loading roster…", 14f))
        StudioUI.button(host, page, "Back to Batches", false) { showBatches() }
        // On failure the raw error message replaces the loading line.
        Academy.async(host, "teacher/batch-plans/$batchId", "GET", null, token(), { content.removeAllViews(); content.addView(StudioUI.text(host, it, 13f)) }) { result ->
            content.removeAllViews()
            // As with next_start_at, the text "null" is treated as missing. An empty chatId makes
            // the chat button show an alert instead of opening a thread.
            val chatId = result.optString("chat_thread_id").takeIf { it != "null" }.orEmpty()
            StudioUI.button(host, content, "Open Batch Group Chat") {
                if (chatId.isBlank()) alert("No chat yet for this batch")
                else host.startActivity(Intent(host, AcademyChatThreadActivity::class.java).putExtra("thread_id", chatId).putExtra("thread_title", batchName))
            }
            // The timetable summary appears only when the response contains a plan object.
            result.optJSONObject("plan")?.let { plan ->
                content.addView(StudioUI.text(host, "Teaching timetable", 18f, true, AcademyVisual.forest))
                content.addView(StudioUI.text(host, "${plan.optInt("duration_months")} months  ·  ${plan.optString("start_date")} to ${plan.optString("end_date")}\n${plan.optString("material")} · ${plan.optString("start_time")} (${plan.optString("timezone")})", 13f, false, AcademyVisual.muted))
            }
            val students = result.optJSONArray("students") ?: JSONArray()
            content.addView(StudioUI.text(host, "Students (${students.length()})", 18f, true, AcademyVisual.forest))
            for (i in 0 until students.length()) {
                val item = students.optJSONObject(i) ?: continue
                val line = LinearLayout(host).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
                content.addView(line)
                // Weight 1 with zero width lets the name fill the row, so the Remove button keeps
                // its fixed 96 by 44 dp size.
                line.addView(StudioUI.text(host, item.optString("display_name") + " · " + if (item.optString("status") == "active") "Active" else "Awaiting activation", 13.5f, false, AcademyVisual.muted), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                Button(host).apply {
                    text = "Remove"; isAllCaps = false; textSize = 11f
                    // After a confirmed removal succeeds, detail runs again so the roster reloads.
                    setOnClickListener { AlertDialog.Builder(host).setTitle("Remove student from this batch?").setMessage("Only removes this batch's future classes and chat membership. Their account and completed grades remain.").setPositiveButton("Remove") { _, _ -> Academy.async(host, "teacher/batch-plans/$batchId/students/${item.optString("id")}", "DELETE", null, token(), { alert(it) }) { detail(batchId, batchName) } }.setNegativeButton("Cancel", null).show() }
                }.also { line.addView(it, LinearLayout.LayoutParams(StudioUI.dp(host, 96), StudioUI.dp(host, 44))) }
            }
            val classes = result.optJSONArray("classes") ?: JSONArray()
            content.addView(StudioUI.text(host, "Batch Lessons (${classes.length()})", 18f, true, AcademyVisual.forest))
            if (classes.length() == 0) content.addView(StudioUI.text(host, "No classes yet. Schedule a lesson above.", 13f, false, AcademyVisual.muted))
            // Shows at most 14 classes. When there are more, the button below opens the full class
            // list.
            for (i in 0 until minOf(14, classes.length())) {
                val item = classes.optJSONObject(i) ?: continue
                content.addView(StudioUI.text(host, "${item.optString("title")} · ${item.optString("state")}", 14.5f, true, AcademyVisual.forest))
                // Falls back to the text "default" when a class has no shared_material key.
                content.addView(StudioUI.text(host, "${fmtTime(item.optString("start_at"))} · ${item.optString("shared_material", "default")}", 12f, false, AcademyVisual.muted))
                StudioUI.button(host, content, if (item.optString("state") == "live") "Enter Live Class" else "Open Classroom", false) { classRoom(item) }
                // Scheduled classes can be edited or cancelled, and live ones extended. Other
                // states get only the open button. Both dialogs call detail afterwards to refresh.
                if (item.optString("state") == "scheduled") StudioUI.button(host, content, "Edit / Cancel This Class", false) { AcademyLessonEditDialog.show(host, item) { detail(batchId, batchName) } }
                else if (item.optString("state") == "live") StudioUI.button(host, content, "Extend Class by 15 Minutes", false) { AcademyLessonEditDialog.extend(host, item) { detail(batchId, batchName) } }
            }
            if (classes.length() > 14) StudioUI.button(host, content, "View All Scheduled Classes", false) { host.startActivity(Intent(host, AcademyClassesActivity::class.java)) }
        }
    }

    /**
     * Clears selected so that choices made for another batch are not carried over.
     */
    private fun addStudents(batchId: String, batchName: String) {
        selected.clear()
        val page = root("Add Students", "Add enrolled learners to $batchName")
        val card = StudioUI.card(host, page)
        val status = StudioUI.text(host, "No students selected", 14f, false, AcademyVisual.muted)
        card.addView(status)
        StudioUI.button(host, card, "Choose Students") { chooseStudents(status) }
        StudioUI.button(host, card, "Add to Batch") {
            // Stops before any request when nothing is chosen.
            if (selected.isEmpty()) { status.text = "Choose students first."; return@button }
            // Sends the selected ids as a JSON array. An error message goes to the status label;
            // on success the batch detail page reloads.
            Academy.async(host, "teacher/batch-plans/$batchId/students", "POST", JSONObject().put("student_ids", JSONArray(selected.toList())), token(), { status.text = it }) { detail(batchId, batchName) }
        }
        StudioUI.button(host, page, "Cancel", false) { detail(batchId, batchName) }
    }

    /**
     * The date picker opens at tomorrow in the system zone, and the time picker then opens at
     * 17:00 in 12-hour mode. Both must be confirmed before chosenTime is set.
     */
    private fun pickDate(label: TextView) {
        val defaultTime = ZonedDateTime.now().plusDays(1).truncatedTo(ChronoUnit.MINUTES)
        DatePickerDialog(host, { _, y, m, d ->
            TimePickerDialog(host, { _, h, min ->
                val value = ZonedDateTime.of(y, m + 1, d, h, min, 0, 0, defaultTime.zone)
                // The picker's month is zero-based, hence m + 1 above. The label shows the ISO
                // text cut to "yyyy-MM-dd HH:mm".
                chosenTime = value
                label.text = "Class: " + value.toString().replace('T', ' ').take(16)
            }, 17, 0, false).show()
        }, defaultTime.year, defaultTime.monthValue - 1, defaultTime.dayOfMonth).show()
    }

    private fun schedule(batchId: String, batchName: String) {
        chosenTime = null
        val page = root("Schedule Quran Class", "$batchName · All enrolled students")
        val card = StudioUI.card(host, page)
        val title = StudioUI.field(host, card, "Lesson Title")
        title.setText("Quran Reading & Pronunciation")
        card.addView(StudioUI.text(host, "Lesson Type", 14f, true, AcademyVisual.forest))
        // kinds is matched to the spinner labels by position, so the two lists must be reordered
        // together.
        val kinds = listOf("quran","qaida","tajweed","qiraat","hifz","makharij")
        val type = Spinner(host).apply { adapter = ArrayAdapter(host, android.R.layout.simple_spinner_dropdown_item, listOf("Quran Reader", "Qaida", "Tajweed", "Qiraat", "Hifz", "Makharij")) }
        card.addView(type, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, StudioUI.dp(host, 48)))
        val label = StudioUI.text(host, "Date and time not chosen", 14f, false, AcademyVisual.muted)
        card.addView(label)
        StudioUI.button(host, card, "Choose Date & Time") { pickDate(label) }
        card.addView(StudioUI.text(host, "Class plan", 14f, true, AcademyVisual.forest))
        // The order of these entries drives the repeat_days and weekdays_only values built below.
        val plan = Spinner(host).apply { adapter = ArrayAdapter(host, android.R.layout.simple_spinner_dropdown_item, listOf("One lesson", "1 month · daily", "3 months · daily", "1 month · weekdays", "3 months · weekdays")) }
        card.addView(plan, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, StudioUI.dp(host, 48)))
        val status = StudioUI.text(host, "", 13f, false, AcademyVisual.muted)
        card.addView(status)
        StudioUI.button(host, card, "Schedule for This Batch") {
            // repeat_days is 1 for "One lesson". Otherwise it is the day count from the start date
            // to the same day one or three months later. For example, a start in a 31-day month
            // under "1 month · daily" sends 31, while "3 months · weekdays" sends the three-month
            // count with weekdays_only true.
            val value = chosenTime
            val lessonTitle = title.text.toString().trim()
            if (lessonTitle.length < 2) { status.text = "Enter a lesson title."; return@button }
            // A missing time or one already in the past is rejected before the request is built.
            if (value == null || value.isBefore(ZonedDateTime.now())) { status.text = "Choose a future class date."; return@button }
            // Odd plan positions span one month, even ones three; position 3 and up skip weekends.
            val body = JSONObject()
                .put("title", lessonTitle)
                .put("content_type", kinds[type.selectedItemPosition])
                .put("start_at", value.toOffsetDateTime().toString())
                .put("duration_minutes", 45)
                .put("repeat_days", if (plan.selectedItemPosition == 0) 1 else ChronoUnit.DAYS.between(value.toLocalDate(), value.plusMonths(if (plan.selectedItemPosition % 2 == 1) 1L else 3L).toLocalDate()).toInt())
                .put("weekdays_only", plan.selectedItemPosition >= 3)
            // The status line changes before the POST, and the error callback later overwrites it
            // with the message.
            status.text = "Saving lesson and invitations…"
            // The result dialog falls back to one lesson when class_count is absent. View Batch
            // returns to the detail page.
            Academy.async(host, "teacher/batches/$batchId/classes", "POST", body, token(), { status.text = it }) {
                AlertDialog.Builder(host)
                    .setTitle("Class Scheduled")
                    .setMessage("${it.optInt("class_count", 1)} lesson(s) assigned to ${it.optInt("student_count")} student(s). They will see it under My Classes when they sign in.")
                    .setPositiveButton("View Batch") { _, _ -> detail(batchId, batchName) }
                    .show()
            }
        }
        card.addView(StudioUI.text(host, "Student dashboards update automatically. Phone push notifications are a separate upcoming feature.", 12f, false, AcademyVisual.muted))
        // Returns to the detail page without saving anything.
        StudioUI.button(host, page, "Back to Batch", false) { detail(batchId, batchName) }
    }
}

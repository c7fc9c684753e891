/*
 * Builds a form for creating or editing a teaching batch: its name, book, duration, first date,
 * weekdays, start time, class length, time zone and, on create only, its students. onCreate lays
 * the form out as cards, and when the intent carries a non-blank batch_id, fetchPlan fills the
 * widgets from the server. savePlan checks the input, then sends a POST to create or a PUT to
 * update. The pickers and dialogs write into firstDate, lessonTime, days and students, which
 * savePlan later reads. The fixed lists turn spinner positions into sent values, so their order
 * must match the spinner labels.
 */
package app.evbeto

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

// One screen for Hifz Quran, Noorani Qaida and Interactive Qaida.
class AcademyBatchPlannerActivity : Activity() {
    private val forest = AcademyVisual.forest
    private val gold = AcademyVisual.gold
    private val tintGreen = 0xFFE3F5E9.toInt()
    private val tintGold = 0xFFFFF2D8.toInt()
    private val tintBlue = 0xFFE6F0FD.toInt()
    private val tintPink = 0xFFFBE8F3.toInt()
    /**
     * This is lazy so the intent is read only on first use. A missing or blank batch_id gives
     * null, which means create mode, and that value picks the titles, the HTTP method and the
     * endpoint.
     */
    private val editableId: String? by lazy { intent.getStringExtra("batch_id")?.takeIf { it.isNotBlank() } }

    private lateinit var batchName: EditText
    private lateinit var material: Spinner
    private lateinit var duration: Spinner
    private lateinit var customMonths: EditText
    private lateinit var minutes: Spinner
    private lateinit var chosenTimezone: Spinner
    private lateinit var save: Button
    private lateinit var status: TextView
    private lateinit var chosenDate: TextView
    private lateinit var chosenTime: TextView
    private lateinit var chosenStudents: TextView
    /**
     * Tomorrow and 17:00 are the defaults. The 17:00 matches the fixed "05:00 PM" label that the
     * time row starts with.
     */
    private var firstDate: LocalDate = LocalDate.now().plusDays(1)
    private var lessonTime: LocalTime = LocalTime.of(17, 0)
    /**
     * The values are indices 0..6 into the Mon..Sun button row. Tapping a day button adds or
     * removes its index, and savePlan sends the indices sorted.
     */
    private val days = linkedSetOf(0, 2, 4) // Monday, Wednesday, Friday
    private val buttons = mutableListOf<Button>()
    private val students = LinkedHashSet<String>()
    /**
     * This list runs parallel to the duration spinner labels. The trailing 0 fills the Custom slot
     * at position 5, and savePlan reads customMonths for that slot instead of this value.
     */
    private val durationChoices = listOf(1, 2, 3, 6, 12, 0)
    /**
     * This list runs parallel to the minutes spinner. onCreate selects index 1, so a new batch
     * defaults to 45 minutes.
     */
    private val times = listOf(30, 45, 60, 90, 120)
    /**
     * These material codes follow the same order as the four teaching-book labels in the material
     * spinner.
     */
    private val materials = listOf("default", "indo", "noorani", "interactive")
    /**
     * distinct() drops the device zone when it is already listed. On a device set to UTC, for
     * example, the list has four entries. The same index serves both the spinner and the saved
     * value.
     */
    private val timezones = listOf("Asia/Riyadh", "Asia/Karachi", "Europe/London", "UTC", ZoneId.systemDefault().id).distinct()

    private fun dp(v: Int) = StudioUI.dp(this, v)
    private fun text(s: String, size: Float = 14f, bold: Boolean = false, color: Int = forest) =
        StudioUI.text(this, s, size, bold, color)

    private fun spinner(options: List<String>) = Spinner(this).apply {
        adapter = ArrayAdapter(this@AcademyBatchPlannerActivity, android.R.layout.simple_spinner_dropdown_item, options)
        minimumHeight = dp(48)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a token the screen closes before any view is built.
        if (Academy.token(this) == null) { finish(); return }
        val root = StudioUI.page(this, if (editableId == null) "Create Teaching Batch" else "Edit Teaching Batch",
            "One batch · Automatic class timetable · Every enrolled student")
        StudioUI.card(this, root, forest).apply {
            addView(text("✦  PLAN YOUR CLASSES", 12f, true, 0xFFFFDF8B.toInt()))
            addView(text("Batch & Timetable", 23f, true, Color.WHITE))
            addView(text("Choose once. The Academy generates future classes, lessons and reminders.", 13f, false, 0xFFD9E8DF.toInt()))
        }

        StudioUI.card(this, root, tintGreen).apply {
            addView(text("01  Batch details", 20f, true))
            batchName = StudioUI.field(this@AcademyBatchPlannerActivity, this, "Batch name · e.g. Hifz Group A")
            addView(text("Teaching book", 14f, true))
            material = spinner(listOf(
                "Default Quran",
                "Indo-Pak 13-line Quran",
                "Noorani Qaidah",
                "Interactive Qaida",
            ))
            addView(material)
        }

        StudioUI.card(this, root, tintGold).apply {
            addView(text("02  Duration & start date", 20f, true))
            duration = spinner(listOf("1 month", "2 months", "3 months", "6 months", "12 months", "Custom (1–12 months)"))
            addView(duration)
            customMonths = EditText(this@AcademyBatchPlannerActivity).apply {
                hint = "Custom number of months (1–12)"
                inputType = InputType.TYPE_CLASS_NUMBER
                setText("4")
                visibility = View.GONE
            }
            addView(customMonths)
            duration.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                    // Position 5 is "Custom", the only choice that needs the months field.
                    customMonths.visibility = if (pos == 5) View.VISIBLE else View.GONE
                }
                override fun onNothingSelected(p: AdapterView<*>?) {}
            }
            addView(text("First date", 14f, true))
            chosenDate = text("$firstDate   ▾", 16f, true).also {
                it.setPadding(dp(12), dp(12), dp(12), dp(12))
                it.background = AcademyVisual.rounded(Color.WHITE, 12, context = this@AcademyBatchPlannerActivity)
                addView(it)
                it.setOnClickListener {
                    // DatePickerDialog counts months from 0, so the handler adds 1 and the initial
                    // value subtracts 1.
                    DatePickerDialog(this@AcademyBatchPlannerActivity, { _, y, m, day ->
                        firstDate = LocalDate.of(y, m + 1, day); chosenDate.text = "$firstDate   ▾"
                    }, firstDate.year, firstDate.monthValue - 1, firstDate.dayOfMonth).show()
                }
            }
        }

        StudioUI.card(this, root, tintBlue).apply {
            addView(text("03  Teaching days & times", 20f, true))
            addView(note("Tap each day to turn it on or off."))
            val dayNames = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
            val row = LinearLayout(this@AcademyBatchPlannerActivity); row.orientation = LinearLayout.HORIZONTAL
            addView(row)
            repeat(7) { d ->
                buttons += Button(this@AcademyBatchPlannerActivity).apply {
                    text = dayNames[d]; isAllCaps = false; textSize = 10.5f; minWidth = 0; minimumWidth = 0; minHeight = 0; minimumHeight = 0; setPadding(0, 0, 0, 0)
                    // remove() returns false when the day was off, and then the day is added
                    // instead. Each tap therefore flips the day, and refreshDays repaints the row.
                    setOnClickListener { if (!days.remove(d)) days.add(d); refreshDays() }
                }.also { row.addView(it, LinearLayout.LayoutParams(0, dp(44), 1f).apply { rightMargin = dp(3) }) }
            }
            // This paints the initial Monday, Wednesday and Friday selection.
            refreshDays()
            addView(text("Class start time", 14f, true))
            chosenTime = text("05:00 PM   ▾", 16f, true).also {
                it.setPadding(dp(12), dp(12), dp(12), dp(12)); it.background = AcademyVisual.rounded(Color.WHITE, 12, context = this@AcademyBatchPlannerActivity); addView(it)
                it.setOnClickListener {
                    // The final false asks for a 12-hour picker, which matches showTime's AM/PM
                    // label.
                    TimePickerDialog(this@AcademyBatchPlannerActivity, { _, h, m -> lessonTime = LocalTime.of(h, m); showTime() },
                        lessonTime.hour, lessonTime.minute, false).show()
                }
            }
            addView(text("Length of each class", 14f, true))
            minutes = spinner(times.map { "$it minutes" }).also { it.setSelection(1); addView(it) }
            addView(text("Teaching time zone", 14f, true))
            chosenTimezone = spinner(timezones).also {
                // This preselects the device's own zone. coerceAtLeast(0) falls back to the first
                // entry if indexOf finds nothing.
                it.setSelection(timezones.indexOf(ZoneId.systemDefault().id).coerceAtLeast(0)); addView(it)
            }
        }

        val studentsCard = StudioUI.card(this, root, tintPink).apply {
            addView(text("04  Students", 20f, true))
            chosenStudents = note("No students selected yet. You can add students later.")
            addView(chosenStudents)
            StudioUI.button(this@AcademyBatchPlannerActivity, this, "Choose Existing Students", false) { chooseStudents() }
        }

        status = note("Saving creates this batch's group chat and future class calendar.")
        root.addView(status)
        save = StudioUI.button(this, root, if (editableId == null) "Create Batch & Schedule Classes" else "Save Changes & Reschedule Future Classes") { savePlan() }
        // In edit mode the students card is hidden, and savePlan leaves student_ids out of the PUT
        // body.
        editableId?.let { id ->
            studentsCard.visibility = View.GONE
            status.text = "Completed and live classes are never deleted. Future auto-scheduled classes will be updated."
            fetchPlan(id) }
        StudioUI.button(this, root, "Back to My Batches", false) { openBatches() }
    }

    private fun note(label: String, color: Int = AcademyVisual.muted) = text(label, 12.5f, color = color)
    private fun refreshDays() = buttons.forEachIndexed { i, b ->
        b.background = AcademyVisual.rounded(if (i in days) forest else Color.WHITE, 11, context = this); b.setTextColor(if (i in days) Color.WHITE else forest)
    }
    /**
     * Converts to a 12-hour label: hour 0 becomes 12 AM and hour 12 stays 12 PM. For example,
     * 13:30 shows as "01:30 PM   ▾" and 00:05 as "12:05 AM   ▾".
     */
    private fun showTime() { val h = ((lessonTime.hour % 12).let { if (it == 0) 12 else it }); chosenTime.text = String.format("%02d:%02d %s   ▾", h, lessonTime.minute, if (lessonTime.hour >= 12) "PM" else "AM") }

    private fun chooseStudents() {
        // Error messages go to the status line. The success block gets the parsed response.
        Academy.async(this, "teacher/students", "GET", null, Academy.token(this), { status.text = it }) { data ->
            val list = data.optJSONArray("students") ?: JSONArray()
            if (list.length() == 0) status.text = "Create student accounts in Teacher Studio first, or add them later."
            else {
                // ids, labels and selected share one index, so a checked row maps straight to its
                // id. Boxes start checked for students already in the set.
                val ids = Array(list.length()) { list.getJSONObject(it).optString("id") }
                val labels = Array<CharSequence>(list.length()) { val o = list.getJSONObject(it); "${o.optString("display_name")} · ${o.optString("username")}" }
                val selected = BooleanArray(ids.size) { ids[it] in students }
                AlertDialog.Builder(this).setTitle("Choose students for this batch")
                    .setMultiChoiceItems(labels, selected) { _, index, checked -> selected[index] = checked }
                    .setPositiveButton("Use Selection") { _, _ ->
                        students.clear(); ids.indices.forEach { if (selected[it]) students += ids[it] }
                        chosenStudents.text = if (students.isEmpty()) "No students selected · Add later" else "${students.size} students selected"
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            }
        }
    }

    private fun fetchPlan(id: String) {
        Academy.async(this, "teacher/batch-plans/$id", "GET", null, Academy.token(this), { status.text = it }) { data ->
            val batch = data.optJSONObject("batch"); val plan = data.optJSONObject("plan")
            batchName.setText(batch?.optString("title").orEmpty())
            plan?.let {
                // A month count not among the presets picks Custom and copies the number into the
                // field. For example, 4 gives indexOf −1, so position 5 is selected with the text
                // "4".
                val months = it.optInt("duration_months", 1)
                val position = durationChoices.indexOf(months)
                duration.setSelection(if (position >= 0) position else 5)
                if (position < 0) customMonths.setText(months.toString())
                // take(10) keeps the yyyy-MM-dd part of a longer timestamp. If parsing fails,
                // runCatching keeps the previous date.
                runCatching { firstDate = LocalDate.parse(it.optString("start_date").take(10)) }
                chosenDate.text = "$firstDate   ▾"
                runCatching { lessonTime = LocalTime.parse(it.optString("start_time")) }
                showTime()
                // The stored weekdays replace the current set and are used as button indices, so
                // they must use the same 0..6 numbering.
                val old = it.optJSONArray("weekdays") ?: JSONArray(); days.clear()
                repeat(old.length()) { index -> days += old.optInt(index) }
                refreshDays()
                // Values not found in the lists fall back to the first option. A stored 50
                // minutes, for example, selects 30.
                minutes.setSelection(times.indexOf(it.optInt("duration_minutes", 45)).coerceAtLeast(0))
                material.setSelection(materials.indexOf(it.optString("material", "default")).coerceAtLeast(0))
                chosenTimezone.setSelection(timezones.indexOf(it.optString("timezone")).coerceAtLeast(0))
            } ?: run { status.text = "Older batch: set its timetable here to generate future lessons." }
        }
    }

    private fun savePlan() {
        val title = batchName.text.toString().trim()
        // months is null when the custom text is not a whole number, and the range check below
        // then rejects it.
        val months = if (duration.selectedItemPosition == 5) customMonths.text.toString().toIntOrNull() else durationChoices[duration.selectedItemPosition]
        // The checks run in order, and the first one that fails writes its message to status and
        // stops the save.
        if (title.length < 2) { status.text = "Enter a batch name."; return }
        if (months == null || months !in 1..12) { status.text = "Choose a duration of 1–12 months."; return }
        if (days.isEmpty()) { status.text = "Choose at least one teaching day."; return }
        val body = JSONObject()
            .put("title", title)
            .put("start_date", firstDate.toString())
            .put("duration_months", months)
            .put("weekdays", JSONArray(days.sorted()))
            .put("start_time", "$lessonTime:00")
            .put("duration_minutes", times[minutes.selectedItemPosition])
            .put("timezone", timezones[chosenTimezone.selectedItemPosition])
            .put("material", materials[material.selectedItemPosition])
        if (editableId == null) body.put("student_ids", JSONArray(students.toList()))
        // Save stays disabled while the request runs, which blocks a second submit. Both the error
        // and success callbacks turn it back on.
        save.isEnabled = false; status.text = "Saving batch and future class timetable…"
        Academy.async(this,
            if (editableId == null) "teacher/batch-plans" else "teacher/batch-plans/$editableId",
            if (editableId == null) "POST" else "PUT", body, Academy.token(this),
            { save.isEnabled = true; status.text = it }) { result ->
            save.isEnabled = true
            // The dialog cannot be dismissed, so leaving goes through "View Batch". That button
            // uses the returned batch_id, or the edited id if none comes back.
            AlertDialog.Builder(this).setTitle(if (editableId == null) "Batch created" else "Batch updated")
                .setMessage("${result.optInt("class_count")} future classes scheduled. Students will see their assigned sessions after signing in.")
                .setPositiveButton("View Batch") { _, _ -> openBatches(result.optString("batch_id", editableId.orEmpty()), title) }
                .setCancelable(false).show()
        }
    }

    /**
     * The batch id and title are added only for a non-blank id. This screen then finishes so Back
     * does not return to the form.
     */
    private fun openBatches(id: String = "", name: String = "") {
        startActivity(Intent(this, AcademyBatchesActivity::class.java).apply {
            if (id.isNotBlank()) { putExtra("batch_id", id); putExtra("batch_title", name) } })
        finish()
    }
}

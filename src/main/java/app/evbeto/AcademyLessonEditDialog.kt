/*
 * Builds two teacher dialogs for one scheduled class held as a JSON item: an edit form for its
 * title, start, duration and material, and a confirmation that extends a live class. The edit form
 * seeds its fields from the item, keeps the chosen start in a local variable that the pickers
 * overwrite, and checks it on save. Each request goes through Academy.async with the teacher
 * token; the first callback receives a message string, and the second dismisses the dialog and
 * runs the caller's finished callback.
 */
package app.evbeto

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.graphics.Color
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import java.time.Duration
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONObject

object AcademyLessonEditDialog {
    /**
     * Save maps each spinner position back into these lists, so the label list for materials must
     * keep the same order as materials.
     */
    private val durations = listOf(30, 45, 60, 90, 120)
    private val materials = listOf("default", "indo", "noorani", "interactive")

    fun show(host: Activity, item: JSONObject, finished: () -> Unit) {
        // Without an id there is no lesson path to call, so no dialog is shown.
        val id = item.optString("id").ifBlank { return }
        val padding = StudioUI.dp(host, 14)
        // A missing or unparseable start_at falls back to now plus one day. It is a var because
        // the pickers replace it.
        var start = runCatching { OffsetDateTime.parse(item.optString("start_at")).atZoneSameInstant(ZoneId.systemDefault()) }.getOrDefault(ZonedDateTime.now().plusDays(1))
        val end = runCatching { OffsetDateTime.parse(item.optString("end_at")).atZoneSameInstant(ZoneId.systemDefault()) }.getOrNull()
        // Duration comes from end minus start, for example 10:00 to 11:30 gives 90. A missing end
        // gives 45.
        val duration = if (end == null) 45 else Duration.between(start, end).toMinutes().toInt()
        val form = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        val view = ScrollView(host).apply { addView(form) }
        val title = EditText(host).apply {
            setSingleLine(true)
            setText(item.optString("title"))
            textSize = 16f
            hint = "Lesson name"
        }
        form.addView(StudioUI.text(host, "Lesson name", 14f, true, AcademyVisual.forest))
        form.addView(title)
        val preview = StudioUI.text(host, "", 15f, true, AcademyVisual.forest)
        form.addView(StudioUI.text(host, "Scheduled start", 14f, true, AcademyVisual.forest))
        form.addView(preview)
        fun showWhen() { preview.text = start.format(DateTimeFormatter.ofPattern("EEE, dd MMM yyyy · h:mm a z")) }
        showWhen()
        StudioUI.button(host, form, "Choose Date and Time", false) {
            // The date picker uses zero-based months, so it opens with monthValue - 1 and the
            // result adds 1. The time picker opens only after a date is picked, and seconds are
            // zeroed in the device zone.
            DatePickerDialog(host, { _, year, month, day ->
                TimePickerDialog(host, { _, hour, minute ->
                    start = ZonedDateTime.of(year, month + 1, day, hour, minute, 0, 0, ZoneId.systemDefault())
                    showWhen()
                }, start.hour, start.minute, false).show()
            }, start.year, start.monthValue - 1, start.dayOfMonth).show()
        }
        form.addView(StudioUI.text(host, "Class duration", 14f, true, AcademyVisual.forest))
        val length = Spinner(host).apply {
            adapter = ArrayAdapter(host, android.R.layout.simple_spinner_dropdown_item, durations.map { "$it minutes" })
            // A length not in durations, such as 50, gives -1 and is coerced to index 0, which is
            // 30 minutes.
            setSelection(durations.indexOf(duration).coerceAtLeast(0))
        }
        form.addView(length)
        form.addView(StudioUI.text(host, "Teaching material", 14f, true, AcademyVisual.forest))
        val material = Spinner(host).apply {
            adapter = ArrayAdapter(host, android.R.layout.simple_spinner_dropdown_item, listOf("Default Quran", "Indo-Pak Quran", "Noorani Qaidah", "Interactive Qaida"))
            // An unknown shared_material value also falls back to index 0, "default".
            setSelection(materials.indexOf(item.optString("shared_material", "default")).coerceAtLeast(0))
        }
        form.addView(material)
        val message = StudioUI.text(host, "Changes affect only this class, not the rest of the batch.", 12f, false, AcademyVisual.muted)
        form.addView(message)
        val dialog = AlertDialog.Builder(host).setTitle("Edit Scheduled Class").setView(view).setNegativeButton("Close", null).create()
        // lateinit lets the click lambda refer to the button returned by the same call.
        lateinit var saveButton: Button
        saveButton = StudioUI.button(host, form, "Save This Class") {
            val lessonTitle = title.text.toString().trim()
            if (lessonTitle.length < 2) { message.text = "Enter a lesson title."; return@button }
            if (!start.isAfter(ZonedDateTime.now())) { message.text = "Choose a future start time."; return@button }
            // start_at is sent as an ISO offset string. Duration and material come from the
            // spinner positions.
            val body = JSONObject().put("title", lessonTitle).put("start_at", start.toOffsetDateTime().toString()).put("duration_minutes", durations[length.selectedItemPosition]).put("material", materials[material.selectedItemPosition])
            // The button stays disabled until the error callback re-enables it, so repeated taps
            // cannot send duplicate PUTs.
            saveButton.isEnabled = false
            message.text = "Updating this class…"
            Academy.async(host, "teacher/lesson-times/$id", "PUT", body, Academy.token(host), { saveButton.isEnabled = true; message.text = it }) { dialog.dismiss(); finished() }
        }
        // This is confirmed in a second dialog before the DELETE. Failures only write to message,
        // and this button is never disabled.
        StudioUI.button(host, form, "Cancel This Class", false) {
            AlertDialog.Builder(host).setTitle("Cancel only this class?").setMessage("This removes the class from teacher and student calendars. The batch and completed attendance or marks remain saved.")
                .setPositiveButton("Cancel Class") { _, _ -> Academy.async(host, "teacher/lesson-times/$id", "DELETE", null, Academy.token(host), { message.text = it }) { dialog.dismiss(); finished() } }
                .setNegativeButton("Keep Class", null).show()
        }.setTextColor(Color.rgb(0xaf, 0x24, 0x33))
        dialog.show()
        // Width is 94% of the screen, for example 1080 px gives 1015. It is applied after show()
        // on the created window.
        dialog.window?.setLayout((host.resources.displayMetrics.widthPixels * 0.94f).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Posts a fixed 15 minutes. With no form here, an error appears in its own alert, and finished
     * runs only on success.
     */
    fun extend(host: Activity, item: JSONObject, finished: () -> Unit) {
        AlertDialog.Builder(host).setTitle("Extend Live Class")
            .setMessage("Give students another 15 minutes to finish the lesson?")
            .setPositiveButton("Extend 15 Minutes") { _, _ ->
                Academy.async(host, "teacher/lesson-times/${item.optString("id")}/extend", "POST", JSONObject().put("minutes", 15), Academy.token(host), { AlertDialog.Builder(host).setMessage(it).setPositiveButton("OK", null).show() }) { finished() }
            }
            .setNegativeButton("Cancel", null).show()
    }
}

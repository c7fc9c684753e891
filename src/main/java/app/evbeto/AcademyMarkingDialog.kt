/*
 * Lets a teacher pick an ungraded assignment and enter recitation marks for it.
 * selectFromLiveClass fetches assignments, drops reviewed ones and lists the rest. Tapping one
 * opens grade, which builds a scrollable form of four score fields plus feedback, checks each
 * score against fixed maxima of 40, 30, 20 and 10, and posts them to the assignment's grade
 * endpoint. A failure is shown in the form's status line, and a success closes the dialog and runs
 * onSaved.
 */
package app.evbeto

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.text.InputType
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONArray
import org.json.JSONObject

object AcademyMarkingDialog {
    fun selectFromLiveClass(a: Activity) {
        Academy.async(a, "teacher/academy-assignments", "GET", null, Academy.token(a), { msg -> AlertDialog.Builder(a).setMessage(msg).setPositiveButton("OK", null).show() }) { data ->
            val arr = data.optJSONArray("assignments") ?: JSONArray(); val list = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.filter { it.optString("status") != "reviewed" }
            if (list.isEmpty()) { AlertDialog.Builder(a).setMessage("No ungraded assignments. Create an assignment from Teacher Studio first.").setPositiveButton("OK", null).show(); return@async }
            // Labels are mapped from the same list, so the tapped index picks the matching
            // assignment; the empty onSaved means nothing refreshes here after saving.
            AlertDialog.Builder(a).setTitle("Choose a student to assess").setItems(list.map { "${it.optString("display_name")} · ${it.optString("title")} (${it.optString("status")})" }.toTypedArray()) { _, which -> grade(a, list[which]) {} }.setNegativeButton("Close", null).show()
        }
    }

    fun grade(a: Activity, item: JSONObject, onSaved: () -> Unit) {
        // Without an id there is no grade URL to post to, so the form is never shown.
        val id = item.optString("id"); if (id.isBlank()) return
        val padding = StudioUI.dp(a, 14); val sheet = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(padding, padding, padding, padding) }
        // Adds a criterion label followed by its numeric score input.
        fun field(labelText: String, max: Int, value: Int): EditText = EditText(a).also { sheet.addView(StudioUI.text(a, "$labelText / $max", 13f, true, AcademyVisual.forest)); it.inputType = InputType.TYPE_CLASS_NUMBER; it.isSingleLine = true; it.setText(value.toString()); it.textSize = 17f; sheet.addView(it) }
        sheet.addView(StudioUI.text(a, item.optString("display_name", "Student"), 19f, true, AcademyVisual.forest))
        sheet.addView(StudioUI.text(a, item.optString("title", "Recitation Test"), 14f, false, AcademyVisual.muted))
        // Fields are prefilled from any existing marks, defaulting to 0, so reopening a graded
        // item shows its earlier scores.
        val accuracy = field("Correct Words & Verses", 40, item.optInt("accuracy", 0)); val tajweed = field("Tajweed & Pronunciation", 30, item.optInt("tajweed", 0)); val fluency = field("Fluency", 20, item.optInt("fluency", 0)); val memorization = field("Memorization", 10, item.optInt("memorization", 0))
        sheet.addView(StudioUI.text(a, "Teacher's feedback", 13f, true, AcademyVisual.forest))
        val feedback = EditText(a).apply { minLines = 2; maxLines = 4; setText(item.optString("teacher_feedback", "")); hint = "What was correct and what needs practice?" }
        sheet.addView(feedback)
        val status = StudioUI.text(a, "Enter your marks for the recitation you heard.", 12f, false, AcademyVisual.muted)
        sheet.addView(status)
        val scroll = ScrollView(a).apply { addView(sheet) }
        val dialog = AlertDialog.Builder(a).setTitle("Mark Recitation Test").setView(scroll).setNegativeButton("Close", null).create()
        // The click handler disables and re-enables its own button, so the variable is declared
        // lateinit before the assignment that creates it.
        lateinit var saveButton: Button; saveButton = StudioUI.button(a, sheet, "Save Marks & Feedback") {
            val accuracyScore = accuracy.text.toString().toIntOrNull(); val tajweedScore = tajweed.text.toString().toIntOrNull(); val fluencyScore = fluency.text.toString().toIntOrNull(); val memorizationScore = memorization.text.toString().toIntOrNull()
            val values = listOf(accuracyScore, tajweedScore, fluencyScore, memorizationScore); val maxima = listOf(40, 30, 20, 10)
            // Every score must parse and lie between 0 and its maximum; for example, an accuracy
            // of 45 against 40 is rejected and nothing is sent.
            if (values.any { it == null } || values.filterNotNull().indices.any { values[it]!! < 0 || values[it]!! > maxima[it] }) { status.text = "Scores must be within each criterion's maximum."; status.setTextColor(Color.RED); return@button }
            saveButton.isEnabled = false; status.text = "Saving marks to student progress…"
            val body = JSONObject().put("accuracy", accuracyScore).put("tajweed", tajweedScore).put("fluency", fluencyScore).put("memorization", memorizationScore).put("feedback", feedback.text.toString())
            // On failure the button is enabled again and the message replaces the status text; on
            // success the dialog closes before onSaved runs.
            Academy.async(a, "teacher/academy-assignments/$id/grade", "POST", body, Academy.token(a), { m -> saveButton.isEnabled = true; status.text = m }) { dialog.dismiss(); onSaved() }
        }
        // The width is applied after show, once the window exists; on a 1080 px wide screen it
        // becomes 1015 px.
        dialog.show(); dialog.window?.setLayout((a.resources.displayMetrics.widthPixels * .94f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}

/*
 * Builds a teacher-facing screen that lists student accounts fetched from the "teacher/students"
 * endpoint and offers actions on each one: edit, remove, issue a new activation code, or reset the
 * password. showStudents draws the static page first, then fills a list panel when the
 * asynchronous GET returns. Every action that changes an account goes through confirmation dialogs
 * to a server call, and its success callback calls showStudents again, so the whole page is
 * rebuilt from fresh server data. Password resets flow from the chooser and the confirm dialog, or
 * from the chosen-password form, into applyReset, which shows the returned temporary password
 * once.
 */
package app.evbeto

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only the hosting Activity; all views, dialogs and preferences are created against it, so
 * the panel keeps no account state between refreshes.
 */
class AcademyStudentsPanel(private val host: Activity) {
    /**
     * Reads the token again on each call, so every request uses whatever token is stored at that
     * moment rather than one captured when the panel was built.
     */
    private fun token() = Academy.token(host)

    /**
     * Rebuilds the entire page each time it is called; the callbacks after create, edit, remove,
     * code generation and reset all call it to refresh.
     */
    fun showStudents() {
        val root = StudioUI.page(host, "Student Accounts", "Logins · Activation · Password recovery")
        val creation = StudioUI.card(host, root)
        creation.addView(StudioUI.text(host, "Student Accounts", 20f, true, AcademyVisual.forest))
        creation.addView(
            StudioUI.text(
                host,
                "Invite with a username, email or phone. Hana can reset any student's password without knowing their old password.",
                13.5f,
                false,
                AcademyVisual.muted
            )
        )
        StudioUI.button(host, creation, "+ Create Student") { createStudent() }

        val listCard = StudioUI.card(host, root)
        listCard.addView(StudioUI.text(host, "My Enrolled Students", 18f, true, AcademyVisual.forest))
        // A separate panel inside the list card lets both request callbacks clear and refill only
        // the list, leaving the headings and buttons in place.
        val listPanel = LinearLayout(host)
        listPanel.orientation = LinearLayout.VERTICAL
        listCard.addView(listPanel)
        listPanel.addView(
            StudioUI.text(
                host,
                "Loading student accounts…",
                13f,
                false,
                AcademyVisual.muted
            )
        )

        StudioUI.button(host, root, "Back to Teacher Studio", false) {
            AcademyBottomNavigation.backToOverview(
                host
            )
        }

        // The first lambda handles failure and the trailing lambda handles success; both start by
        // clearing the "Loading…" placeholder.
        Academy.async(host, "teacher/students", "GET", null, token(), { error ->
            listPanel.removeAllViews()
            listPanel.addView(StudioUI.text(host, "Unable to load students: $error", 14f))
        }) { response ->
            listPanel.removeAllViews()
            // A missing "students" key is treated as an empty array, so the empty-state message is
            // shown instead of failing.
            val students = response.optJSONArray("students") ?: JSONArray()
            if (students.length() == 0) {
                listPanel.addView(
                    StudioUI.text(
                        host,
                        "No students yet. Tap Create Student ID above.",
                        14f,
                        false,
                        AcademyVisual.muted
                    )
                )
            }
            // Counts only entries whose status is exactly "invited"; the total is shown once the
            // loop ends.
            var pending = 0
            for (index in 0 until students.length()) {
                // Non-object entries are skipped without a card and are not counted.
                val student = students.optJSONObject(index) ?: continue
                // Falls back to "Student" when the key is absent, so the card title and dialog
                // titles always have a name.
                val name = student.optString("display_name", "Student")
                val username = student.optString("username", "")
                val status = student.optString("status")
                val card = StudioUI.card(host, listPanel)
                card.addView(StudioUI.text(host, name, 17f, true, AcademyVisual.forest))
                val usernameLine = StudioUI.text(host, "Username: $username", 14f, false, AcademyVisual.text)
                // Selectable so the teacher can copy the username to share it with the student.
                usernameLine.setTextIsSelectable(true)
                card.addView(usernameLine)
                // optString turns a JSON null into the text "null"
                val email = student.optString("email").takeIf { it != "null" }.orEmpty()
                val phone = student.optString("phone").takeIf { it != "null" }.orEmpty()
                if (email.isNotBlank()) card.addView(
                    StudioUI.text(
                        host,
                        "Email: $email",
                        13f,
                        false,
                        AcademyVisual.muted
                    )
                )
                if (phone.isNotBlank()) card.addView(
                    StudioUI.text(
                        host,
                        "Phone: $phone",
                        13f,
                        false,
                        AcademyVisual.muted
                    )
                )

                // The edit screen gets the raw student object and the per-student path; if "id" is
                // missing, optString yields an empty segment, giving "teacher/students/".
                StudioUI.button(host, card, "Edit Student Account", false) {
                    AcademyAccountEditUI.open(
                        host,
                        student,
                        "teacher/students/${student.optString("id")}"
                    ) { showStudents() }
                }

                // Removal needs a confirm dialog before the DELETE is sent; an error is shown in a
                // plain OK dialog, and success reloads the list.
                StudioUI.button(host, card, "Remove Student", false) {
                    AlertDialog.Builder(host).setTitle("Remove $name?")
                        .setMessage("Removes this student's access to your batches, future lessons and chats. Their account and history are retained.")
                        .setPositiveButton("Remove") { _, _ ->
                            Academy.async(
                                host,
                                "teacher/students/${student.optString("id")}",
                                "DELETE",
                                null,
                                token(),
                                { error -> AlertDialog.Builder(host).setMessage(error).setPositiveButton("OK", null).show() }
                            ) { showStudents() }
                        }.setNegativeButton("Cancel", null).show()
                }

                // Any status other than "invited", including a missing one, falls into the
                // activated branch below.
                if (status == "invited") {
                    pending++
                    card.addView(
                        StudioUI.text(
                            host,
                            "● Pending Activation · Student needs an invitation code",
                            13.2f,
                            true,
                            AcademyVisual.muted
                        )
                    )
                    // Generating needs a confirm dialog; the POST sends an empty JSON body, and
                    // the returned invite object is handed to AcademyInvitationUI, whose
                    // completion callback reloads the list.
                    StudioUI.button(host, card, "Generate & Share Activation Code", false) {
                        AlertDialog.Builder(host).setTitle("New Activation Code")
                            .setMessage("Generate a NEW one-time code for $name? The old code will stop working. Only someone with the new code can activate this Student ID.")
                            .setPositiveButton("Generate") { _, _ ->
                                Academy.async(
                                    host,
                                    "teacher/students/${student.optString("id")}/new-activation-code",
                                    "POST",
                                    JSONObject(),
                                    token(),
                                    { error -> AlertDialog.Builder(host).setTitle("Couldn't generate code").setMessage(error).setPositiveButton("OK", null).show() }
                                ) { invite -> AcademyInvitationUI.show(host, invite, false) { showStudents() } }
                            }.setNegativeButton("Cancel", null).show()
                    }
                } else {
                    card.addView(
                        StudioUI.text(
                            host,
                            "● Activated · Student can sign in with ID and password",
                            13f,
                            true,
                            AcademyVisual.teal
                        )
                    )
                    // The role is read from stored preferences while each card is drawn, so an
                    // "admin" role gets the two-option chooser and any other role, including none,
                    // goes straight to the random reset.
                    val isAdmin = Academy.prefs(host).getString("role", "") == "admin"
                    StudioUI.button(
                        host,
                        card,
                        if (isAdmin) "Set / Reset Student Password" else "Reset Student Password",
                        false
                    ) {
                        if (isAdmin) showAdminPasswordOptions(student) else confirmRandomReset(
                            student
                        )
                    }
                }
            }
            // Added after the loop so the count covers every student; for example, three entries
            // with two "invited" show "Students awaiting activation: 2".
            creation.addView(
                StudioUI.text(
                    host,
                    "Students awaiting activation: $pending",
                    13.5f,
                    true,
                    AcademyVisual.forest
                )
            )
        }
    }

    private fun createStudent() {
        AcademyAccountCreateUI.open(host, false) { showStudents() }
    }

    /**
     * List item positions map to choices: index 0 is the generated password, and index 1 opens the
     * form to type one.
     */
    private fun showAdminPasswordOptions(student: JSONObject) {
        val name = student.optString("display_name", "Student")
        AlertDialog.Builder(host)
            // A dialog shows either a message or a list, so the explanation goes in the title above the choices.
            .setCustomTitle(StudioUI.text(host, "Password Control · $name\n\nHana can create a new password for this student and share it privately. The old password cannot be viewed. Changing it signs out existing sessions and asks the student to choose their own password at next login.", 15f).apply { setPadding(StudioUI.dp(host, 22), StudioUI.dp(host, 18), StudioUI.dp(host, 22), StudioUI.dp(host, 6)) })
            .setItems(arrayOf("Generate Secure Temporary Password", "Choose a Temporary Password")) { _, choice ->
                when (choice) {
                    0 -> confirmRandomReset(student)
                    1 -> showChosenPasswordForm(student)
                }
            }.setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Passes null to applyReset, so no password is put in the request.
     */
    private fun confirmRandomReset(student: JSONObject) {
        val name = student.optString("display_name", "Student")
        AlertDialog.Builder(host).setTitle("Reset $name's password?")
            .setMessage("A NEW temporary password will be shown to you once. Existing sessions will be signed out; class records remain unchanged.")
            .setPositiveButton("Generate & Reset") { _, _ -> applyReset(student, null) }
            .setNegativeButton("Cancel", null).show()
    }

    /**
     * Both fields are created with true as the last argument, and the empty error text view is
     * filled in place when validation fails.
     */
    private fun showChosenPasswordForm(student: JSONObject) {
        val layout = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL; setPadding(StudioUI.dp(host, 16), StudioUI.dp(host, 8), StudioUI.dp(host, 16), StudioUI.dp(host, 8))
        }
        layout.addView(
            StudioUI.text(
                host,
                "Choose a private temporary password (12+ characters). The student must replace it on next sign-in.",
                13f,
                false,
                AcademyVisual.muted
            )
        )
        val first = StudioUI.field(host, layout, "Temporary password", true)
        val second = StudioUI.field(host, layout, "Confirm temporary password", true)
        val error = StudioUI.text(host, "", 13f, false, AcademyVisual.muted)
        layout.addView(error)
        // A null positive listener is used here; the real handler is attached once the dialog is
        // shown.
        val dialog = AlertDialog.Builder(host)
            .setTitle("Set Student Password")
            .setView(ScrollView(host).apply { addView(layout) })
            .setPositiveButton("Set Password", null)
            .setNegativeButton("Cancel", null)
            .create()
        // Validate before closing: the default positive handler would dismiss the dialog
        dialog.setOnShowListener {
            // The button only exists after show, which is why the listener is set inside the show
            // listener.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val value = first.text.toString()
                // Accepts lengths from 12 to 128 inclusive; an 11-character entry sets the message
                // and the dialog stays open.
                if (value.length < 12 || value.length > 128) {
                    error.text = "Use a password between 12 and 128 characters."
                    return@setOnClickListener
                }
                // Checked only after the length passes, so a short password reports the length
                // error even when the two fields differ.
                if (value != second.text.toString()) {
                    error.text = "The passwords don't match."
                    return@setOnClickListener
                }
                // Dismissed before the request is sent; a failure then appears in its own
                // "Password not changed" dialog, and the typed values are gone.
                dialog.dismiss()
                applyReset(student, value)
            }
        }
        dialog.show()
    }

    private fun applyReset(student: JSONObject, chosenPassword: String?) {
        // With a chosen password the body is {"new_password": value}; with null it is an empty
        // object, and the server's reply must supply the temporary password.
        val payload = JSONObject().apply { chosenPassword?.let { put("new_password", it) } }
        Academy.async(
            host,
            "teacher/students/${student.optString("id")}/reset-password",
            "POST",
            payload,
            token(),
            { error -> AlertDialog.Builder(host).setTitle("Password not changed").setMessage(error).setPositiveButton("OK", null).show() }
        ) { response ->
            val username = response.optString("username")
            // optString returns an empty string for a missing key, which the blank check below
            // catches.
            val temporaryPassword = response.optString("temporary_password")
            // Both values must be present to show the one-time secret; its completion callback
            // reloads the list.
            if (username.isNotBlank() && temporaryPassword.isNotBlank()) {
                AcademyOneTimeSecret.show(
                    host,
                    username,
                    temporaryPassword,
                    "New Student Password · Share Once"
                ) { showStudents() }
            } else {
                // This branch does not reload the list.
                AlertDialog.Builder(host).setMessage("Reset succeeded but the one-time password was not returned. Please reset again.").setPositiveButton("OK", null).show()
            }
        }
    }
}

/*
 * Builds the Academy home screen for a signed-in account. On creation, intent extras pick
 * sign-out, the password screen, the teachers panel or the dashboard. The dashboard reads role,
 * name and a change flag from Academy.prefs, then shows a forced password prompt, the
 * teacher/admin panel or the student panel. Server calls go through Academy.async with the stored
 * token. Sign-out and a successful password change both call Academy.clear and then open
 * AcademyGateActivity; Back buttons return by calling showDashboard again rather than finishing.
 */
package app.evbeto

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ScrollView
import org.json.JSONArray
import org.json.JSONObject

class AcademyDashboardActivity : Activity() {
    /**
     * A getter, not a stored field: it reads Academy.token on every access instead of holding a
     * value captured at creation.
     */
    private val token get() = Academy.token(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Extras are checked in a fixed order, so sign-out beats the password screen, which beats
        // the teachers section; each branch returns, so only one screen is built.
        if (intent.getBooleanExtra("academy_sign_out", false)) {
            logout()
            return
        }
        if (intent.getBooleanExtra("academy_open_password", false)) {
            changePassword()
            return
        }
        if (intent.getStringExtra("academy_section") == "teachers") {
            AcademyAdminAccountsPanel(this).showTeachers()
            return
        }
        showDashboard()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // In a subsection, back goes to this activity through AcademyBottomNavigation instead of
        // closing it; otherwise the default behavior runs.
        if (AcademyBottomNavigation.inSubsection(this)) AcademyBottomNavigation.navigate(this, AcademyDashboardActivity::class.java) else super.onBackPressed()
    }

    internal fun logout() {
        val currentToken = Academy.token(this)
        val localDeviceId = AcademyBiometric.deviceId(this)
        // Revocation is tried only with a token and a non-blank device id. Both callbacks are
        // empty, so the result is ignored and local sign-out does not wait for it.
        if (currentToken != null && localDeviceId.isNotBlank()) {
            Academy.async(
                this,
                "auth/device-sessions/revoke",
                "POST",
                JSONObject().put("session_id", localDeviceId),
                currentToken,
                {},
                {}
            )
        }
        // The token was already copied into currentToken, so clearing here does not affect the
        // revoke request just queued.
        Academy.clear(this)
        startActivity(Intent(this, AcademyGateActivity::class.java))
        finish()
    }

    internal fun openPasswordSettings() = changePassword()

    internal fun showDashboard() {
        if (token == null) {
            // With no token, logout skips the revoke call because its token is null, and goes
            // straight to the gate.
            logout()
            return
        }
        // A missing role defaults to student, and any role other than admin or teacher also ends
        // in the student branch.
        val role = Academy.prefs(this).getString("role", "student") ?: "student"
        val name = Academy.prefs(this).getString("name", "").orEmpty()
        // The change flag outranks role: while it is set, teachers and admins see only the
        // password prompt and sign-out.
        if (Academy.prefs(this).getBoolean("change", false)) {
            val content = StudioUI.page(this, "Secure Your Account", "Choose your own private password")
            val card = StudioUI.card(this, content)
            card.addView(StudioUI.text(this, "Please change your temporary password first.", 16f, true))
            StudioUI.button(this, card, "Change Password") { changePassword() }
            StudioUI.button(this, card, "Sign Out", false) { logout() }
        } else if (role == "admin" || role == "teacher") {
            // admin is true only for role "admin". Both create callbacks rebuild the dashboard
            // once account creation finishes.
            AcademyHomePanels.teacher(
                this,
                name,
                admin = role == "admin",
                createTeacher = { create("admin/teachers", true) },
                createStudent = { create("teacher/students", false) },
                students = { AcademyBottomNavigation.navigate(this, AcademyStudentsActivity::class.java) },
                logout = { logout() }
            )
        } else {
            AcademyHomePanels.student(
                this,
                name,
                homework = { listData("student/dashboard", "dashboard") },
                logout = { logout() }
            )
        }
    }

    private fun changePassword() {
        val content = StudioUI.page(this, "Secure your account", "Choose a new private password to unlock the Academy.")
        val card = StudioUI.card(this, content)
        card.addView(StudioUI.text(this, "First login security", 19f, true, AcademyVisual.forest))
        card.addView(StudioUI.text(this, "Your temporary password is only for activation. Enter it once, then create a new password with at least 12 characters.", 13f, false, AcademyVisual.muted))
        val current = StudioUI.field(this, card, "Current temporary password", true)
        val next = StudioUI.field(this, card, "New password · minimum 12 characters", true)
        val confirm = StudioUI.field(this, card, "Confirm new password", true)
        confirm.imeOptions = EditorInfo.IME_ACTION_DONE
        // On Done, this hides the keyboard and clears focus. After 180 ms it scrolls the parent
        // ScrollView, if there is one, to the card's bottom so the status and buttons show. It
        // returns true to consume Done and false for other actions.
        confirm.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                manager.hideSoftInputFromWindow(confirm.windowToken, 0)
                confirm.clearFocus()
                (content.parent as? ScrollView)?.postDelayed({ (content.parent as? ScrollView)?.smoothScrollTo(0, card.bottom) }, 180)
                true
            } else false
        }
        val status = StudioUI.text(this, "Your new password should be unique and not previously shared.", 13f, false, AcademyVisual.muted)
        card.addView(status)
        // Rules run in order and only the first failure is shown: a 10-character new password that
        // also differs from the confirmation reports just the length error. The request is sent
        // only when all four rules pass.
        val action = {
            val currentPassword = current.text.toString()
            val newPassword = next.text.toString()
            val confirmation = confirm.text.toString()
            val validationError = when {
                currentPassword.isEmpty() -> "Enter your temporary password from Contabo."
                newPassword.length < 12 -> "New password must contain at least 12 characters."
                newPassword != confirmation -> "New password and confirmation do not match."
                currentPassword == newPassword -> "Your new password must be different from the temporary password."
                else -> null
            }
            if (validationError != null) {
                status.text = validationError
                status.setTextColor(Color.rgb(167, 61, 48))
            } else {
                status.text = "Verifying and updating securely…"
                status.setTextColor(AcademyVisual.teal)
                // The error callback replaces any message containing "Wrong current" (any case)
                // with guidance; other errors are shown as received.
                Academy.async(
                    this, "auth/change-password", "POST",
                    JSONObject().put("old_password", currentPassword).put("new_password", newPassword),
                    token,
                    { error ->
                        status.text = if (error.contains("Wrong current", ignoreCase = true)) {
                            "Current password is incorrect. Use the latest temporary password issued for this account."
                        } else error
                        status.setTextColor(Color.rgb(167, 61, 48))
                    },
                    {
                        // The stored session is cleared before the dialog, so the user must sign
                        // in again. The dialog cannot be cancelled, so Sign In is the only way
                        // out, and CLEAR_TOP reuses an existing gate activity.
                        Academy.clear(this)
                        AlertDialog.Builder(this)
                            .setTitle("Password updated")
                            .setMessage("Your account is secure. Sign in with your new password to open Teacher Studio.")
                            .setCancelable(false)
                            .setPositiveButton("Sign In") { _, _ ->
                                startActivity(Intent(this, AcademyGateActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                                finish()
                            }
                            .show()
                    }
                )
            }
        }
        StudioUI.button(this, card, "Save New Password") { action() }
        StudioUI.button(this, card, "Back to Account", false) { showDashboard() }
    }

    private fun create(endpoint: String, isTeacher: Boolean) {
        // isTeacher picks the account kind; the callback redraws the dashboard afterwards.
        AcademyAccountCreateUI.open(this, isTeacher) { showDashboard() }
    }

    private fun listData(endpoint: String, which: String) {
        // The page title comes from which: "dashboard" gives My Learning, "students" gives My
        // Students, and anything else gives My Classes.
        val page = StudioUI.page(this, if (which == "dashboard") "My Learning" else if (which == "students") "My Students" else "My Classes", "Live data from Hifz Academy")
        val card = StudioUI.card(this, page)
        card.addView(StudioUI.text(this, "Loading…"))
        Academy.async(this, endpoint, "GET", null, token) { json ->
            card.removeAllViews()
            // A dashboard response fills three sections; any other which reads one array of that
            // name. A missing or non-array key counts as empty and shows "Nothing assigned yet."
            val keys = if (which == "dashboard") listOf("classes", "assignments", "progress") else listOf(which)
            for (key in keys) {
                card.addView(StudioUI.text(this, key.replaceFirstChar { it.uppercase() }, 18f, true))
                val values = json.optJSONArray(key) ?: JSONArray()
                if (values.length() == 0) card.addView(StudioUI.text(this, "Nothing assigned yet.", 14f))
                for (i in 0 until values.length()) {
                    // Entries that are not JSON objects are skipped.
                    val item = values.optJSONObject(i) ?: continue
                    // Each line falls back title → display_name → content_key, then username →
                    // start_at → status, with an empty string last. For example,
                    // {"display_name":"Ana","username":"ana1"} prints "Ana  ana1".
                    val title = item.optString("title", item.optString("display_name", item.optString("content_key")))
                    val status = item.optString("username", item.optString("start_at", item.optString("status")))
                    card.addView(StudioUI.text(this, "$title  $status", 14f))
                }
            }
            // The back button is added only after data arrives, below the listed sections.
            StudioUI.button(this, card, "Back to Dashboard", false) { showDashboard() }
        }
    }

}

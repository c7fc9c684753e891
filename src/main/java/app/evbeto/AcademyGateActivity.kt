/*
 * Decides which entry screen the app shows at launch and takes the user through sign-in into the
 * Academy dashboard. onCreate sends the user to biometric unlock, straight to the dashboard, or to
 * the home choice; home leads to the guest Quran screen or to login, and login can lead to
 * invitation activation. Each successful sign-in stores the server's JSON with Academy.save and
 * then calls goDashboard, which finishes this activity. Login writes the remember, remember_id and
 * remember_role preferences, and the biometric and login screens read them back.
 */
package app.evbeto

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject

class AcademyGateActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Biometric enrollment is checked before the stored token, so an enrolled device always
        // shows the unlock screen even if a session token is already saved.
        if (AcademyBiometric.enrolled(this)) showBiometricUnlock()
        else if (Academy.token(this) != null) goDashboard() else home()
    }

    private fun showBiometricUnlock() {
        val prefs = Academy.prefs(this)
        val remembered = prefs.getString("remember_id", "").orEmpty()
        // A missing remember_role defaults to "student", so the fallback password screen opens as
        // the student login unless "teacher" was saved.
        val student = prefs.getString("remember_role", "student") == "student"
        val page = StudioUI.page(
            this,
            "Welcome Back",
            "Secure Hifz Al Quran Academy Login"
        )
        val card = StudioUI.card(this, page)
        card.addView(
            StudioUI.text(
                this,
                "Assalamu Alaikum",
                20f,
                true,
                AcademyVisual.forest
            )
        )
        card.addView(StudioUI.text(this, if (remembered.isNotBlank()) "Saved ID: $remembered" else "Biometric Sign In", 15f, true, AcademyVisual.forest))
        card.addView(
            StudioUI.text(
                this,
                "Confirm your fingerprint or supported face unlock. Your password is not saved on the phone.",
                13f,
                false,
                AcademyVisual.muted
            )
        )
        val status = StudioUI.text(this, "Ready to unlock securely", 13f, false, AcademyVisual.muted)
        card.addView(status)
        StudioUI.button(this, card, "Unlock With Fingerprint / Face") {
            showBiometricUnlockPrompt(student, status, card)
        }
        StudioUI.button(this, card, "Use Student / Teacher Password", false) {
            login(student)
        }
        StudioUI.button(this, card, "Switch Academy Account", false) { home() }
        // Posting the prompt opens it once the page is queued for layout, with no tap needed; the
        // isFinishing check skips it if the activity is already closing.
        page.post {
            if (!isFinishing) showBiometricUnlockPrompt(student, status, card)
        }
    }

    private fun showBiometricUnlockPrompt(student: Boolean, status: TextView, card: LinearLayout) {
        // Enrollment can be cleared between showing the screen and tapping unlock, for example
        // after a failed refresh calls forget, so this falls back to the password login.
        if (!AcademyBiometric.enrolled(this)) {
            login(student)
            return
        }
        status.text = "Waiting for your fingerprint or face…"
        // The biometric unlock releases a stored refresh token, which is exchanged for a new session.
        AcademyBiometric.unlock(this, { token ->
            status.text = "Signing you into the Academy…"
            // If the refresh fails, the biometric enrollment is dropped and a password button is
            // added under the error. The next unlock attempt therefore goes straight to login
            // instead of retrying the same token.
            Academy.async(
                this,
                "auth/device-refresh",
                "POST",
                JSONObject().put("refresh_token", token),
                onError = { error ->
                    AcademyBiometric.forget(this)
                    status.text = error
                    StudioUI.button(this, card, "Sign In With Password") {
                        login(student)
                    }
                }
            ) { json ->
                Academy.save(this, json)
                // The new session is saved before navigating, so the dashboard can read it.
                goDashboard()
            }
        }, { error -> status.text = error })
    }

    private fun goDashboard() {
        startActivity(Intent(this, AcademyDashboardActivity::class.java))
        // Finishing removes the gate from the back stack, so pressing Back in the dashboard does
        // not return here.
        finish()
    }

    private fun home() {
        val p = StudioUI.page(this, "Learn · Teach · Grow", "Quran learning and live classes, in one peaceful place.")
        StudioUI.card(this, p).apply {
            addView(StudioUI.text(this@AcademyGateActivity, "📖  Continue as Guest", 20f, true, AcademyVisual.forest))
            addView(StudioUI.text(this@AcademyGateActivity, "All existing Quran, Qaida, Hifz, Qiraat and prayer features remain available.", 14f))
            StudioUI.button(this@AcademyGateActivity, this, "Open Quran & Qaida") { startActivity(Intent(this@AcademyGateActivity, MainActivity::class.java)); finish() }
        }
        StudioUI.card(this, p).apply {
            addView(StudioUI.text(this@AcademyGateActivity, "🎓  Hifz Online Academy", 20f, true, AcademyVisual.forest))
            addView(StudioUI.text(this@AcademyGateActivity, "Private classes, tests, invitations and progress.", 14f))
            StudioUI.button(this@AcademyGateActivity, this, "Teacher / Admin Login") { login(false) }
            StudioUI.button(this@AcademyGateActivity, this, "Student Login", false) { login(true) }
        }
        p.addView(StudioUI.text(this, "Teachers create student IDs and send activation invitations.", 12f))
    }

    private fun login(student: Boolean) {
        val p = StudioUI.page(this, if (student) "Welcome, Student" else "Welcome, Teacher", "Secure access to your Quran learning profile.")
        val c = StudioUI.card(this, p)
        val user = StudioUI.field(this, c, "Username, email or phone")
        val prefs = Academy.prefs(this)
        // The saved ID is prefilled only when remembering is on and the saved role matches this
        // screen. For example, an ID saved from the teacher login stays hidden on the student
        // login.
        if (prefs.getBoolean("remember", false) && prefs.getString("remember_role", "") == (if (student) "student" else "teacher")) {
            user.setText(prefs.getString("remember_id", ""))
        }
        val pass = StudioUI.field(this, c, "Password", true)
        val remember = CheckBox(this).apply {
            // When no remember preference exists yet, the box starts checked.
            text = "Remember my login"; isChecked = prefs.getBoolean("remember", true); setTextColor(AcademyVisual.forest)
        }
        c.addView(remember)
        c.addView(StudioUI.text(this, "Manage fingerprint and face sign-in later from the Academy side menu under Security.", 12.5f, false, AcademyVisual.muted))
        StudioUI.button(this, c, "Sign In") {
            val username = user.text.toString().trim()
            val password = pass.text.toString()
            // The password field is cleared on every tap, even before validation, so each attempt
            // starts from an empty field. The error dialog's hint relies on this.
            pass.text.clear()
            if (username.isBlank() || password.isBlank()) {
                Toast.makeText(this, "Enter your username and password", Toast.LENGTH_SHORT).show()
                return@button
            }
            val body = JSONObject().put("username", username).put("password", password)
            Academy.async(this, "auth/login", "POST", body, onError = { error ->
                AlertDialog.Builder(this)
                    .setTitle("Sign in failed")
                    .setMessage(
                        if (error.contains("Invalid username or password", true))
                            "The password field has been cleared. Enter your current password once, without adding it to a previous attempt."
                        else error
                    )
                    .setPositiveButton("Try Again") { _, _ -> pass.requestFocus() }
                    .show()
            }) {
                val role = it.optString("role")
                // The teacher login accepts both "admin" and "teacher" roles, while the student
                // login accepts only "student". A mismatch returns before Academy.save, so that
                // session is never stored.
                if ((student && role != "student") || (!student && role != "admin" && role != "teacher")) {
                    AlertDialog.Builder(this).setMessage("Please use the correct login type.").setPositiveButton("OK", null).show()
                    return@async
                }
                Academy.save(this, it)
                val editor = Academy.prefs(this).edit()
                if (remember.isChecked) {
                    editor.putBoolean("remember", true)
                        .putString("remember_id", username)
                        .putString("remember_role", if (student) "student" else "teacher")
                        .apply()
                } else {
                    editor.remove("remember").remove("remember_id").remove("remember_role").apply()
                    // Turning off remembering also removes biometric enrollment, since the
                    // biometric screen depends on the remembered identity.
                    AcademyBiometric.forget(this)
                }
                goDashboard()
            }
        }
        StudioUI.button(this, c, "Clear Password", false) {
            pass.text.clear()
            pass.requestFocus()
        }
        // Only the student login offers activation, because activation is for student invitations.
        if (student) StudioUI.button(this, c, "Activate Student Invitation", false) { activate() }
        StudioUI.button(this, c, "Back", false) { home() }
    }

    private fun activate() {
        val p = StudioUI.page(this, "Activate Student Account", "First login: username/email/phone + activation code")
        val c = StudioUI.card(this, p)
        c.addView(StudioUI.text(this, "Your teacher provides a username or email/phone and one-time activation code. Set a private password only once.", 13.5f, false, AcademyVisual.muted))
        val user = StudioUI.field(this, c, "Username, email or phone")
        val invite = StudioUI.field(this, c, "Invitation code")
        val pass = StudioUI.field(this, c, "New password (12+ characters)", true)
        StudioUI.button(this, c, "Activate Account") {
            // The length is checked on the untrimmed password, so spaces count toward the 12
            // characters. The username and code are trimmed before sending, but the password is
            // sent exactly as typed.
            if (pass.text.length < 12) {
                Toast.makeText(this, "Use at least 12 characters", Toast.LENGTH_SHORT).show(); return@button
            }
            val body = JSONObject().put("username", user.text.toString().trim()).put("invite_code", invite.text.toString().trim()).put("new_password", pass.text.toString())
            Academy.async(this, "auth/activate-student", "POST", body) {
                // Activation does not sign the user in or save a session. The user is sent back to
                // the student login to sign in with the new password.
                AlertDialog.Builder(this).setMessage("Student activated. Sign in with your new password.").setPositiveButton("Sign In") { _, _ -> login(true) }.show()
            }
        }
        StudioUI.button(this, c, "Back", false) { login(true) }
    }
}

/*
 * Shows one dialog chosen by the current sign-in state: no Academy token asks the user to sign in,
 * an existing biometric enrollment offers to disable it, a device without support explains the
 * password fallback, and otherwise it offers to enable biometric sign-in. Disabling revokes the
 * server device session before forgetting the local enrollment. Enabling runs three steps in
 * order: it checks the account, saves the remembered ID and role in prefs, then requests a device
 * session and passes its refresh token and device ID to AcademyBiometric.enroll.
 */
package app.evbeto

import android.app.Activity
import android.app.AlertDialog
import android.widget.Toast

import org.json.JSONObject

/** Explicit account management for Android fingerprint/strong-biometric sign-in. */
object AcademySignInSettings {
    fun show(a: Activity) {
        val token = Academy.token(a)
        // Every server call below needs this token, so without it the method only shows a message
        // and stops.
        if (token == null) {
            AlertDialog.Builder(a).setMessage("Sign in to the Academy first.").setPositiveButton("OK", null).show()
            return
        }
        // This check comes before the support check, so an enrolled account can still be disabled
        // after the device loses biometric support.
        if (AcademyBiometric.enrolled(a)) {
            AlertDialog.Builder(a).setTitle("Biometric Sign-In Enabled")
                .setMessage("Your account can be unlocked using a fingerprint or supported face. Do you want to turn this off on the phone?")
                .setPositiveButton("Disable") { _, _ ->
                    val sessionId = AcademyBiometric.deviceId(a)
                    // A blank device ID leaves no server session to revoke, so only the local
                    // enrollment is cleared and no message is shown.
                    if (sessionId.isBlank()) {
                        AcademyBiometric.forget(a)
                        return@setPositiveButton
                    }
                    // The local enrollment is forgotten only in the success callback, so a failed
                    // revoke leaves biometric sign-in active and the user can try again.
                    Academy.async(a, "auth/device-sessions/revoke", "POST", JSONObject().put("session_id", sessionId), token, { _ ->
                        Toast.makeText(a, "Server revoke failed; retry when connected.", Toast.LENGTH_LONG).show()
                    }) {
                        AcademyBiometric.forget(a)
                        Toast.makeText(a, "Biometric sign-in disabled.", Toast.LENGTH_LONG).show()
                    }
                }
                .setNegativeButton("Keep Enabled", null)
                .show()
            return
        }
        if (!AcademyBiometric.supported(a)) {
            AlertDialog.Builder(a).setTitle("Biometric Sign-In")
                .setMessage("No supported fingerprint/strong biometric is enrolled on this device. Enroll a fingerprint in Android Settings > Security, then return to enable it. You can still sign in using your saved Student or Teacher ID and password.")
                .setPositiveButton("OK", null)
                .show()
            return
        }
        AlertDialog.Builder(a).setTitle("Enable Fingerprint / Face Login?")
            .setMessage("Next time, the Academy will ask for your biometric to sign in. Only your ID and an encrypted sign-in credential are kept on this device. Your password is not saved. Biometric access expires after 30 days.")
            .setPositiveButton("Enable") { _, _ ->
                Academy.async(a, "auth/account", "GET", null, token, { m ->
                    Toast.makeText(a, "Cannot verify account: $m", Toast.LENGTH_LONG).show()
                }) { account ->
                    val username = account.optString("username")
                    // The check stops the flow before anything is written to prefs. After it
                    // passes, any role other than "student" is stored as "teacher".
                    if (username.isBlank()) {
                        Toast.makeText(a, "Account ID unavailable.", Toast.LENGTH_LONG).show()
                        return@async
                    }
                    // Remember the account ID for the next sign-in; no password is stored.
                    Academy.prefs(a).edit()
                        .putBoolean("remember", true)
                        .putString("remember_id", username)
                        .putString("remember_role", if (account.optString("role") == "student") "student" else "teacher")
                        .apply()
                    // This call starts only after the prefs are saved, so if it fails the
                    // remembered ID and role stay in place.
                    Academy.async(a, "auth/device-session", "POST", JSONObject(), token, { m ->
                        Toast.makeText(a, "Biometric setup unavailable: $m", Toast.LENGTH_LONG).show()
                    }) { res ->
                        val refreshToken = res.optString("refresh_token")
                        // If no refresh token comes back, nothing is enrolled and no message is
                        // shown.
                        if (refreshToken.isNotEmpty()) {
                            val sessionId = res.optString("device_id")
                            // The first callback runs when enrollment succeeds and the second when
                            // the user cancels.
                            AcademyBiometric.enroll(a, refreshToken, sessionId, {
                                Toast.makeText(a, "Biometric sign-in enabled for next time.", Toast.LENGTH_LONG).show()
                            }) {
                                Toast.makeText(a, "Biometric setup canceled. Password sign-in still works.", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
            }
            .setNegativeButton("Not Now", null)
            .show()
    }
}

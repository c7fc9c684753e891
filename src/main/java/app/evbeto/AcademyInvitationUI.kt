/*
 * Shows the one-time login details for a newly issued teacher or student account, taken from a
 * server JSON body. The teacher flag picks which secret field is read, which labels appear and
 * which instructions go into the shared text. If the username or the secret is blank, an error
 * dialog appears instead. Otherwise a non-cancelable dialog shows the selectable values and offers
 * sharing through a chooser, copying to the clipboard, or closing. Each of those buttons, and each
 * way out of the error dialog, ends by calling onClose.
 */
package app.evbeto

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PersistableBundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import org.json.JSONObject

object AcademyInvitationUI {
    fun show(a: Activity, body: JSONObject, teacher: Boolean, onClose: () -> Unit = {}) {
        val username = body.optString("username")
        // Teachers get "temporary_password" and students get "activation_code".
        val code = body.optString(if (teacher) "temporary_password" else "activation_code")
        // optString gives an empty string for a missing key, so this catches a response that lacks
        // either value.
        if (username.isBlank() || code.isBlank()) {
            AlertDialog.Builder(a)
                .setTitle("Invitation problem")
                .setMessage("The server did not return the full invitation. Please request a new code from My Students.")
                .setPositiveButton("OK") { _, _ -> onClose() }
                .setOnCancelListener { onClose() }
                .show()
            // Nothing else is built; onClose is left to the error dialog's button or cancel
            // listener.
            return
        }
        // One text is built here and shared by both the share and copy actions.
        val shareText = buildString {
            appendLine("Hifz Al Quran Academy")
            appendLine()
            appendLine(if (teacher) "Teacher username: $username" else "Student login: $username")
            appendLine(if (teacher) "Temporary Password: $code" else "Activation Code: $code")
            appendLine()
            if (teacher) {
                appendLine("Open Teacher / Admin Login using your username, email or phone, then change your temporary password.")
                appendLine()
                // The final line uses append, so the text ends without a trailing newline.
                append("Temporary password: change at first login.")
            } else {
                appendLine("Open Student Login > Activate Student Invitation. Enter your username, email or phone and this code, then choose a private password (12+ characters).")
                appendLine()
                append("Activation code expires after 7 days. Use it only once.")
            }
        }
        val content = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(StudioUI.dp(a, 18), StudioUI.dp(a, 12), StudioUI.dp(a, 18), StudioUI.dp(a, 8)) }
        content.addView(StudioUI.text(a, "Academy login", 12f, false, AcademyVisual.muted))
        // Selectable, so the user can copy each value on its own.
        content.addView(StudioUI.text(a, username, 19f, true, AcademyVisual.forest).apply { setTextIsSelectable(true) })
        content.addView(StudioUI.text(a, if (teacher) "Temporary password" else "One-time activation code", 12.5f, false, AcademyVisual.muted))
        content.addView(StudioUI.text(a, code, 21f, true, AcademyVisual.teal).apply {
            setTextIsSelectable(true); setPadding(0, StudioUI.dp(a, 5), 0, StudioUI.dp(a, 12))
        })
        content.addView(StudioUI.text(a, "Tap Share Privately or Copy Details to send this invitation securely. After closing, the original code cannot be retrieved; My Students can issue a replacement.", 13f, false, AcademyVisual.muted))
        AlertDialog.Builder(a)
            .setTitle(if (teacher) "Teacher Account Ready" else "Student Invitation Ready")
            .setView(ScrollView(a).apply { addView(content) })
            .setPositiveButton("Share Privately") { _, _ ->
                val intent = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, shareText) }
                // onClose runs as soon as the chooser is started, without waiting for the share to
                // finish.
                a.startActivity(Intent.createChooser(intent, "Share Invitation Privately"))
                onClose()
            }
            .setNeutralButton("Copy Details") { _, _ ->
                val manager = a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("Hifz Academy Invitation", shareText)
                // EXTRA_IS_SENSITIVE exists from API 33. It lets the system hide the copied text
                // in clipboard previews. Older versions copy the clip without the flag.
                if (Build.VERSION.SDK_INT >= 33) {
                    clip.description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
                }
                manager.setPrimaryClip(clip)
                Toast.makeText(a, "Invitation copied. Share privately.", Toast.LENGTH_LONG).show()
                onClose()
            }
            .setNegativeButton("Close") { _, _ -> onClose() }
            .setCancelable(false)
            .show()
    }
}

/*
 * Shows a newly issued username and temporary password once, in a dialog that back presses and
 * outside taps cannot dismiss. The teacher must either share the text through the system chooser
 * or copy it to the clipboard, and both paths call onClose afterwards.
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

object AcademyOneTimeSecret {
    fun show(a: Activity, username: String, password: String, heading: String, onClose: () -> Unit) {
        val text = "Hifz Al Quran Academy\nSign-in: $username\nTemporary password: $password\nSign in and replace this password immediately. It cannot be displayed again."
        val body = StudioUI.text(a, text, 16f, true, AcademyVisual.forest).apply { setPadding(StudioUI.dp(a, 18), StudioUI.dp(a, 18), StudioUI.dp(a, 18), StudioUI.dp(a, 18)); setTextIsSelectable(true) }
        AlertDialog.Builder(a).setTitle(heading).setView(body)
            .setPositiveButton("Share Privately") { _, _ ->
                a.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text) }, "Share New Password")); onClose()
            }
            .setNeutralButton("Copy Privately") { _, _ ->
                val clip = ClipData.newPlainText("Temporary Academy Sign-In", text)
                // On API 33 and above the clip is flagged as sensitive, so the system clipboard
                // preview hides its content.
                if (Build.VERSION.SDK_INT >= 33) clip.description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
                (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(clip); onClose()
            }.setCancelable(false).show()
    }
}

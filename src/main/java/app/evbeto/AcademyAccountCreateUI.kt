/*
 * The form that creates an Academy account: a teacher (admin only, at admin/teachers) or a
 * student (at teacher/students). The server's answer is the invitation, shown by
 * AcademyInvitationUI: a temporary password for a teacher, a one-time activation code for a
 * student.
 */
package app.evbeto

import android.app.Activity
import android.widget.Toast
import org.json.JSONObject

object AcademyAccountCreateUI {
    fun open(a: Activity, teacher: Boolean, onDone: () -> Unit) {
        val kind = if (teacher) "Teacher" else "Student"
        val page = StudioUI.page(a, "Create $kind Account", if (teacher) "Teacher ID · temporary password" else "Student ID · one-time activation code")
        val card = StudioUI.card(a, page)
        card.addView(StudioUI.text(a, "New $kind", 20f, true, AcademyVisual.forest))
        card.addView(StudioUI.text(a, if (teacher) "The teacher signs in with the temporary password and then chooses a private one." else "The student activates the ID with the one-time code and chooses a private password.", 13f, false, AcademyVisual.muted))
        val name = StudioUI.field(a, card, "Full name")
        val username = StudioUI.field(a, card, "Username")
        val email = StudioUI.field(a, card, "Email (optional)")
        val phone = StudioUI.field(a, card, "Phone (optional)")
        StudioUI.button(a, card, "Create $kind") {
            if (name.text.isBlank() || username.text.isBlank()) {
                Toast.makeText(a, "Enter a name and a username", Toast.LENGTH_SHORT).show()
                return@button
            }
            val body = JSONObject()
                .put("display_name", name.text.toString().trim())
                .put("username", username.text.toString().trim())
                .put("email", email.text.toString().trim())
                .put("phone", phone.text.toString().trim())
            Academy.async(a, if (teacher) "admin/teachers" else "teacher/students", "POST", body, Academy.token(a)) { invite ->
                AcademyInvitationUI.show(a, invite, teacher, onDone)
            }
        }
        StudioUI.button(a, card, "Back", false) { onDone() }
    }
}

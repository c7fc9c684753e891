/*
 * The form that edits an Academy account's name, username, email and phone, prefilled from the
 * account and saved with PUT to the account's own path (teacher/students/{id} or admin/teachers/{id}).
 */
package app.evbeto

import android.app.Activity
import android.widget.Toast
import org.json.JSONObject

object AcademyAccountEditUI {
    fun open(a: Activity, account: JSONObject, path: String, onDone: () -> Unit) {
        val page = StudioUI.page(a, "Edit Account", "Name · Username · Contact")
        val card = StudioUI.card(a, page)
        card.addView(StudioUI.text(a, account.optString("display_name", "Account"), 20f, true, AcademyVisual.forest))
        fun field(hint: String, key: String) = StudioUI.field(a, card, hint).apply {
            setText(account.optString(key).takeIf { it != "null" }.orEmpty())
        }
        val name = field("Full name", "display_name")
        val username = field("Username", "username")
        val email = field("Email (optional)", "email")
        val phone = field("Phone (optional)", "phone")
        StudioUI.button(a, card, "Save Changes") {
            val body = JSONObject()
                .put("display_name", name.text.toString().trim())
                .put("username", username.text.toString().trim())
                .put("email", email.text.toString().trim())
                .put("phone", phone.text.toString().trim())
            Academy.async(a, path, "PUT", body, Academy.token(a)) {
                Toast.makeText(a, "Account updated", Toast.LENGTH_SHORT).show()
                onDone()
            }
        }
        StudioUI.button(a, card, "Cancel", false) { onDone() }
    }
}

/*
 * The admin's teacher accounts: the list from admin/teachers with, per teacher, edit and a
 * password reset whose temporary password is shown once, plus the form for a new teacher.
 */
package app.evbeto

import android.app.Activity
import android.app.AlertDialog
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

class AcademyAdminAccountsPanel(private val host: Activity) {
    fun showTeachers() {
        val root = StudioUI.page(host, "Teacher Accounts", "Admin · Teacher logins · Password reset")
        val top = StudioUI.card(host, root)
        top.addView(StudioUI.text(host, "Teacher Accounts", 20f, true, AcademyVisual.forest))
        StudioUI.button(host, top, "+ Create Teacher") { AcademyAccountCreateUI.open(host, true) { showTeachers() } }
        val list = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
        root.addView(list)
        list.addView(StudioUI.text(host, "Loading teacher accounts…", 13f, false, AcademyVisual.muted))
        StudioUI.button(host, root, "Back to Dashboard", false) { AcademyBottomNavigation.backToOverview(host) }
        Academy.async(host, "admin/teachers", "GET", null, Academy.token(host), { error ->
            list.removeAllViews()
            list.addView(StudioUI.text(host, "Unable to load teachers: $error", 14f))
        }) { response ->
            list.removeAllViews()
            val teachers = response.optJSONArray("teachers") ?: JSONArray()
            if (teachers.length() == 0) list.addView(StudioUI.text(host, "No teacher accounts yet.", 14f, false, AcademyVisual.muted))
            for (i in 0 until teachers.length()) {
                val teacher = teachers.optJSONObject(i) ?: continue
                val name = teacher.optString("display_name", "Teacher")
                val card = StudioUI.card(host, list)
                card.addView(StudioUI.text(host, name, 17f, true, AcademyVisual.forest))
                card.addView(StudioUI.text(host, "Username: ${teacher.optString("username")}", 14f).apply { setTextIsSelectable(true) })
                for (key in listOf("email", "phone")) {
                    val value = teacher.optString(key).takeIf { it != "null" }.orEmpty()
                    if (value.isNotBlank()) card.addView(StudioUI.text(host, "${key.replaceFirstChar { it.uppercase() }}: $value", 13f, false, AcademyVisual.muted))
                }
                card.addView(StudioUI.text(host, "● ${teacher.optString("status", "active").replaceFirstChar { it.uppercase() }}", 13f, true, AcademyVisual.teal))
                StudioUI.button(host, card, "Edit Teacher Account", false) {
                    AcademyAccountEditUI.open(host, teacher, "admin/teachers/${teacher.optString("id")}") { showTeachers() }
                }
                StudioUI.button(host, card, "Reset Teacher Password", false) {
                    AlertDialog.Builder(host).setTitle("Reset $name's password?")
                        .setMessage("A NEW temporary password will be shown to you once. The teacher's sessions are signed out and a new password must be chosen at next sign-in.")
                        .setPositiveButton("Generate & Reset") { _, _ -> reset(teacher) }
                        .setNegativeButton("Cancel", null).show()
                }
            }
        }
    }

    private fun reset(teacher: JSONObject) {
        Academy.async(host, "admin/teachers/${teacher.optString("id")}/reset-password", "POST", JSONObject(), Academy.token(host), { error ->
            AlertDialog.Builder(host).setTitle("Password not changed").setMessage(error).setPositiveButton("OK", null).show()
        }) { response ->
            AcademyOneTimeSecret.show(host, response.optString("username"), response.optString("temporary_password"), "New Teacher Password · Share Once") { showTeachers() }
        }
    }
}

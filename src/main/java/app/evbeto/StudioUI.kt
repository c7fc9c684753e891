/*
 * Gathers AcademyVisual's page, card, button, field and text builders under one object so studio
 * screens reach them through StudioUI. Each method passes its arguments through unchanged and
 * returns whatever AcademyVisual returns, so any change in behaviour belongs in AcademyVisual.
 */
package app.evbeto

import android.app.Activity
import android.graphics.Color
import android.widget.LinearLayout

object StudioUI {
    // Thin helpers that delegate every studio screen to the shared AcademyVisual components.
    fun dp(activity: Activity, value: Int) = AcademyVisual.dp(activity, value)
    /**
     * When callers omit them, size falls back to 16f, bold to false and color to
     * AcademyVisual.text.
     */
    fun text(activity: Activity, value: String, size: Float = 16f, bold: Boolean = false, color: Int = AcademyVisual.text) =
        AcademyVisual.txt(activity, value, size, bold, color)
    fun page(activity: Activity, title: String, sub: String) = AcademyVisual.createPage(activity, title, sub)
    /**
     * The white default is passed through unchanged to AcademyVisual.card.
     */
    fun card(activity: Activity, parent: LinearLayout, color: Int = Color.WHITE) = AcademyVisual.card(activity, parent, color)
    fun button(activity: Activity, parent: LinearLayout, label: String, primary: Boolean = true, onClick: () -> Unit) =
        AcademyVisual.button(activity, parent, label, primary, onClick)
    /**
     * secret defaults to false, and AcademyVisual.field alone decides how it is applied.
     */
    fun field(activity: Activity, parent: LinearLayout, hint: String, secret: Boolean = false) =
        AcademyVisual.field(activity, parent, hint, secret)
}

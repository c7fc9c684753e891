/*
 * The shared look of the guest screens (MainActivity, AdhkarActivity, QaidaActivity and the
 * Academy profile card): a palette, rounded and gradient backgrounds, text, bottom-bar buttons,
 * pills, icon cards and the Adhkar category art. Views are built in code; sizes are in dp.
 */
package app.evbeto

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

object HifzPremium {
    val deep = Color.rgb(3, 40, 32)
    val forest = Color.rgb(5, 58, 47)
    val emerald = Color.rgb(15, 109, 78)
    val gold = Color.rgb(204, 165, 83)
    val ink = Color.rgb(30, 57, 47)
    val line = Color.rgb(233, 222, 191)
    val muted = Color.rgb(101, 118, 106)
    val paper = Color.rgb(250, 247, 238)

    private fun dp(c: Context, v: Int) = (v * c.resources.displayMetrics.density + .5f).toInt()

    /** Top-to-bottom gradient; a stroke colour adds a 1 dp border. */
    fun gradient(c: Context, colors: IntArray, radiusDp: Int, stroke: Int? = null): Drawable =
        GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors).apply {
            cornerRadius = dp(c, radiusDp).toFloat()
            if (stroke != null) setStroke(dp(c, 1), stroke)
        }

    /** Solid rounded rectangle; a stroke colour adds a 1 dp border. */
    fun rounded(c: Context, color: Int, radiusDp: Int, stroke: Int? = null): Drawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(c, radiusDp).toFloat()
            if (stroke != null) setStroke(dp(c, 1), stroke)
        }

    /** Text in sp; flag marks display text (titles, Arabic headings), set in a serif face. */
    fun text(
        c: Context,
        value: String,
        size: Float,
        color: Int,
        bold: Boolean,
        gravity: Int = Gravity.START,
        flag: Boolean = false,
    ): TextView = TextView(c).apply {
        text = value
        textSize = size
        setTextColor(color)
        this.gravity = gravity
        val face = if (flag) Typeface.SERIF else Typeface.DEFAULT
        setTypeface(face, if (bold) Typeface.BOLD else Typeface.NORMAL)
        includeFontPadding = true
    }

    /** Bottom-bar button: child 0 is the icon, child 1 the label. */
    fun navButton(a: Activity, icon: String, label: String, selected: Boolean, onClick: () -> Unit): LinearLayout =
        LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            isClickable = true
            isFocusable = true
            contentDescription = label
            addView(text(a, icon, 18f, Color.WHITE, false, Gravity.CENTER), LinearLayout.LayoutParams(-1, -2))
            addView(text(a, label, 11f, Color.WHITE, true, Gravity.CENTER).apply { maxLines = 1 },
                LinearLayout.LayoutParams(-1, -2))
            setOnClickListener { onClick() }
            selectNav(a, this, selected)
        }

    /** The selected button gets a gold-tinted pill and a gold label; the others are plain. */
    fun selectNav(a: Activity, item: LinearLayout, selected: Boolean) {
        item.isSelected = selected
        item.background = if (selected) rounded(a, Color.argb(60, 204, 165, 83), 14, gold) else null
        (item.getChildAt(1) as? TextView)?.setTextColor(if (selected) gold else Color.rgb(214, 226, 219))
    }

    /** Full-width rounded action line. */
    fun pill(a: Activity, label: String, onClick: () -> Unit): View =
        text(a, label, 15f, forest, true, Gravity.CENTER).apply {
            background = rounded(a, Color.WHITE, 22, line)
            setPadding(dp(a, 16), dp(a, 13), dp(a, 16), dp(a, 13))
            elevation = dp(a, 2).toFloat()
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        }

    /** Home grid card: large icon over a label; a highlighted card is filled green with gold text. */
    fun iconCard(a: Activity, icon: String, label: String, highlighted: Boolean, onClick: () -> Unit): View =
        LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(a, 6), dp(a, 8), dp(a, 6), dp(a, 8))
            background = if (highlighted) gradient(a, intArrayOf(emerald, forest), 18, gold)
                else gradient(a, intArrayOf(Color.WHITE, paper), 18, line)
            elevation = dp(a, 2).toFloat()
            isClickable = true
            isFocusable = true
            contentDescription = label
            addView(text(a, icon, 30f, ink, false, Gravity.CENTER), LinearLayout.LayoutParams(-1, -2))
            addView(text(a, label, 13f, if (highlighted) gold else ink, true, Gravity.CENTER),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(a, 6) })
            setOnClickListener { onClick() }
        }

    /** Placeholder art for an Adhkar category: one solid shape in the key's own colour. */
    fun art(a: Activity, key: String, widthDp: Int, heightDp: Int): View = View(a).apply {
        val color = when (key) {
            "morning" -> Color.rgb(240, 178, 60)
            "evening" -> Color.rgb(72, 78, 150)
            "hisn" -> Color.rgb(15, 109, 78)
            "masnoon" -> Color.rgb(176, 92, 60)
            "worship" -> Color.rgb(120, 70, 140)
            "salah" -> Color.rgb(40, 120, 170)
            "dhikr" -> Color.rgb(150, 130, 60)
            else -> muted
        }
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
        }
        contentDescription = key
        layoutParams = LinearLayout.LayoutParams(dp(a, widthDp), dp(a, heightDp))
    }
}

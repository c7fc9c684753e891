/*
 * Builds the Academy screens' views in code: a shared palette, a dp converter, rounded
 * backgrounds, and helpers that make text, cards, buttons and labelled input fields. createPage
 * runs first: it sets the window's input mode and bar colors, makes a scroll view the content (or
 * passes it to AcademyBottomNavigation.mount), adds the header card and returns the padded column.
 * The other helpers take that column, or a card built on it, as parent and append themselves, so
 * the order on screen follows the order of calls. Sizes are given in dp and converted with dp
 * against the activity's display density.
 */
package app.evbeto

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.InputFilter
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.max

object AcademyVisual {
    /**
     * Palette shared by every helper; Color.rgb packs each value as a fully opaque ARGB int.
     */
    val forest = Color.rgb(8, 61, 53)
    val deep = Color.rgb(6, 46, 43)
    val teal = Color.rgb(20, 105, 86)
    val gold = Color.rgb(191, 147, 64)
    val cream = Color.rgb(244, 247, 245)
    val text = Color.rgb(35, 61, 53)
    val muted = Color.rgb(104, 118, 111)

    /**
     * Rounds to the nearest pixel by adding .5 before truncating; for example, 17 dp at density
     * 2.625 gives 44.625 + .5 = 45.125, which becomes 45 px.
     */
    fun dp(a: Activity, v: Int): Int =
        (v * a.resources.displayMetrics.density + .5f).toInt()

    /**
     * With a null activity, r and strokeWidth are raw pixels; with an activity they are treated as
     * dp. Every caller in this file passes an activity, so their radii are in dp.
     */
    fun rounded(
        color: Int,
        r: Int = 17,
        stroke: Int? = null,
        strokeWidth: Int = 1,
        context: Activity? = null,
    ): GradientDrawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = if (context == null) r.toFloat() else dp(context, r).toFloat()
        // A border is drawn only when a stroke color is given; strokeWidth alone has no effect.
        if (stroke != null) {
            setStroke(if (context == null) strokeWidth else dp(context, strokeWidth), stroke)
        }
    }

    /**
     * Returns a TextView that is not attached to any parent; the textSize setter uses sp, and bold
     * passes a null typeface so the default family is used in bold style.
     */
    fun txt(
        a: Activity,
        value: String,
        size: Float = 15f,
        bold: Boolean = false,
        color: Int = text,
    ): TextView = TextView(a).apply {
        text = value
        textSize = size
        setTextColor(color)
        includeFontPadding = true
        if (bold) setTypeface(null, Typeface.BOLD)
        setPadding(0, dp(a, 3), 0, dp(a, 3))
    }

    /**
     * Builds the shared Academy page: a scroll view holding a padded column that
     * starts with the header card. On API 30+ the column's bottom padding grows
     * with the soft keyboard and the focused view is scrolled back into sight.
     */
    fun createPage(
        a: Activity,
        title: String,
        subtitle: String,
    ): LinearLayout {
        // ADJUST_RESIZE shrinks the window when the keyboard opens, so the scroll view can bring
        // fields into view; on API 30+ the inset listener below also adds bottom padding.
        a.window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
        )

        a.window.statusBarColor = deep
        a.window.navigationBarColor = deep

        // isFillViewport stretches the content to at least the visible height; with clipToPadding
        // off, children can also draw inside the padding area.
        val scroll = ScrollView(a).apply {
            isFillViewport = true
            clipToPadding = false
            setBackgroundColor(cream)
            isVerticalScrollBarEnabled = false
        }

        // This column is the value returned to callers. The inset listener re-applies the same
        // 17/16/17 dp sides, so those values must match in both places.
        val column = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(a, 17), dp(a, 16), dp(a, 17), dp(a, 24))
        }
        // Wrapper keeps the column at the top, centered horizontally.
        val centeredContent = FrameLayout(a).apply {
            addView(
                column,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP or Gravity.CENTER_HORIZONTAL,
                ),
            )
        }
        scroll.addView(centeredContent)

        if (Build.VERSION.SDK_INT >= 30) {
            // Example: an IME bottom inset of 900 px over a 126 px navigation bar gives 774 px,
            // plus 24 dp of base padding. When the keyboard hides, the padding returns to 24 dp.
            // The inequality check skips padding changes when identical insets arrive again, and
            // the insets are returned unchanged.
            scroll.setOnApplyWindowInsetsListener { _, insets ->
                val imeType = WindowInsets.Type.ime()
                val keyboardVisible = insets.isVisible(imeType)
                val imeBottom = insets.getInsets(imeType).bottom
                val navBottom = insets.getInsets(
                    WindowInsets.Type.navigationBars(),
                ).bottom
                // Reserve room for the keyboard above the navigation bar.
                val keyboardSpace = if (keyboardVisible) {
                    // max keeps the space from going negative when the IME inset is smaller than
                    // the navigation bar.
                    max(0, imeBottom - navBottom)
                } else {
                    0
                }
                val extraBottom = dp(a, 24) + keyboardSpace
                if (column.paddingBottom != extraBottom) {
                    column.setPadding(
                        dp(a, 17), dp(a, 16), dp(a, 17), extraBottom,
                    )
                    // Keep the focused input visible after the padding changes.
                    column.post {
                        val focused = column.findFocus()
                        if (focused != null) {
                            focused.requestRectangleOnScreen(
                                Rect(
                                    0,
                                    -dp(a, 44),
                                    focused.width,
                                    focused.height + dp(a, 110),
                                ),
                                true,
                            )
                        }
                    }
                }
                insets
            }
        }

        // Mount the shared Academy bottom navigation when the activity uses it;
        // otherwise the scroll view becomes the content view.
        if (AcademyBottomNavigation.forActivity(a)) {
            AcademyBottomNavigation.mount(a, scroll)
            AcademyBottomNavigation.setTitle(a, title)
        } else {
            a.setContentView(scroll)
        }

        // The gradient runs from the top-left to the bottom-right through deep, forest and teal;
        // clipToOutline clips the artwork to the rounded corners.
        val header = FrameLayout(a).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(deep, forest, teal),
            ).apply {
                cornerRadius = dp(a, 25).toFloat()
                setStroke(dp(a, 1), Color.rgb(30, 118, 98))
            }
            clipToOutline = true
            elevation = dp(a, 3).toFloat()
        }
        val withNavigation = AcademyBottomNavigation.forActivity(a)
        // Header height in dp: 116 with bottom navigation, 158 when the title exactly equals
        // "Secure your account" (case-sensitive), and 208 otherwise.
        val headerHeight = if (withNavigation) 116 else if (title == "Secure your account") 158 else 208
        column.addView(
            header,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, headerHeight)).apply {
                bottomMargin = dp(a, 14)
            },
        )
        // The artwork is 260 dp wide, aligned right and as tall as the header. It is added before
        // brand, so the text draws on top of it.
        header.addView(
            MosqueArtwork(a),
            FrameLayout.LayoutParams(dp(a, 260), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT or Gravity.CENTER_VERTICAL),
        )
        val brand = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(a, 18), dp(a, 17), dp(a, 18), dp(a, 18))
            // The later setPadding call replaces the earlier one, so the effective padding is
            // 20/12/20/12 dp.
            setPadding(dp(a, 20), dp(a, 12), dp(a, 20), dp(a, 12))
        }
        header.addView(
            brand,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
        brand.addView(
            txt(
                a,
                "\u2726  HIFZ AL QURAN",
                13f,
                true,
                Color.rgb(242, 207, 128),
            ).apply { letterSpacing = .06f },
        )
        // This extra line appears only without bottom navigation, which matches the taller header
        // chosen above.
        if (!withNavigation) {
            brand.addView(
                txt(
                    a,
                    "\u0627\u0644\u0652\u0642\u064f\u0631\u0652\u0622\u0646\u064f \u0627\u0644\u0652\u0643\u064e\u0631\u0650\u064a\u0645\u064f",
                    22f,
                    true,
                    Color.WHITE,
                ),
            )
        }
        // A zero-height spacer with weight 1 takes the leftover vertical space, pushing the title
        // and subtitle to the bottom of the header.
        brand.addView(
            View(a),
            LinearLayout.LayoutParams(
                1,
                0,
                1f,
            ),
        )
        brand.addView(
            txt(
                a,
                title,
                23f,
                true,
                Color.WHITE,
            ),
        )
        brand.addView(
            txt(
                a,
                subtitle,
                12.8f,
                false,
                Color.rgb(229, 239, 231),
            ),
        )
        return column
    }

    /**
     * The card attaches itself to parent as soon as it is created, at full width with wrapped
     * height and a 13 dp bottom margin; callers then fill the returned column.
     */
    fun card(
        a: Activity,
        parent: LinearLayout,
        background: Int = Color.WHITE,
    ): LinearLayout = LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(a, 16), dp(a, 16), dp(a, 16), dp(a, 16))
        this.background = rounded(
            background,
            18,
            Color.rgb(222, 231, 225),
            1,
            a,
        )
        elevation = dp(a, 1).toFloat()
        parent.addView(
            this,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(a, 13)
            },
        )
    }

    /**
     * The button is fixed at 52 dp tall with a 10 dp top margin. Primary buttons have a forest
     * fill and white text; secondary ones have a light fill and forest text. action runs on every
     * click.
     */
    fun button(
        a: Activity,
        parent: LinearLayout,
        label: String,
        primary: Boolean = true,
        action: () -> Unit,
    ): Button = Button(a).apply {
        text = label
        isAllCaps = false
        textSize = 14.5f
        letterSpacing = .01f
        setTypeface(null, Typeface.BOLD)
        setTextColor(if (primary) Color.WHITE else forest)
        background = rounded(
            if (primary) forest else Color.rgb(239, 244, 237),
            14,
            if (primary) forest else Color.rgb(211, 225, 216),
            1,
            a,
        )
        isHapticFeedbackEnabled = true
        setOnClickListener { action() }
        minHeight = dp(a, 52)
        parent.addView(
            this,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 52)).apply {
                topMargin = dp(a, 10)
            },
        )
    }

    /**
     * Appends a bold label and then a bordered 54 dp row; the row holds the EditText, which takes
     * the remaining width, and for secret fields also a Show/Hide toggle. The EditText is returned
     * so callers can read its text.
     */
    fun field(
        a: Activity,
        parent: LinearLayout,
        label: String,
        secret: Boolean = false,
    ): EditText {
        val lab = txt(
            a,
            label,
            13f,
            true,
            forest,
        )
        parent.addView(
            lab,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(a, 11)
            },
        )
        val row = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background = rounded(
                Color.rgb(251, 252, 249),
                13,
                Color.rgb(211, 222, 210),
                1,
                a,
            )
        }
        parent.addView(
            row,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 54)).apply {
                topMargin = dp(a, 4)
            },
        )
        val edit = EditText(a).apply {
            hint = label
            textSize = 15f
            setTextColor(AcademyVisual.text)
            setHintTextColor(Color.rgb(143, 150, 143))
            isSingleLine = true
            background = null
            // Secret fields use the password variation, which starts masked; other fields use the
            // email-address variation.
            inputType = if (secret) {
                InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_PASSWORD
            } else {
                InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            }
            if (secret) {
                // Passwords are capped at 128 characters.
                filters = arrayOf(InputFilter.LengthFilter(128))
                setSelectAllOnFocus(true)
            }
            imeOptions = EditorInfo.IME_ACTION_NEXT
            setPadding(dp(a, 14), 0, dp(a, 8), 0)
        }
        row.addView(
            edit,
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f),
        )
        edit.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                // After gaining focus, waits 250 ms and then asks ancestors to reveal the field
                // plus 40 dp above and 115 dp below it.
                v.postDelayed({
                    v.requestRectangleOnScreen(
                        Rect(
                            0,
                            -dp(a, 40),
                            v.width,
                            v.height + dp(a, 115),
                        ),
                        true,
                    )
                }, 250)
            }
        }
        if (secret) {
            val toggle = TextView(a).apply {
                text = "Show"
                textSize = 13f
                setTextColor(teal)
                gravity = Gravity.CENTER
                setPadding(dp(a, 10), 0, dp(a, 13), 0)
                // A null transformationMethod means the text is visible, so a tap masks it and
                // shows "Show"; otherwise the mask is removed and "Hide" is shown. The cursor is
                // saved first and restored clamped to the text length; coerceAtLeast(0) covers
                // selectionStart being -1 when there is no selection.
                setOnClickListener {
                    val cursor = edit.selectionStart.coerceAtLeast(0)
                    val hidden = edit.transformationMethod == null
                    edit.transformationMethod =
                        if (hidden) {
                            PasswordTransformationMethod
                                .getInstance()
                        } else {
                            null
                        }
                    text = if (edit.transformationMethod == null) "Hide" else "Show"
                    edit.setSelection(
                        cursor.coerceAtMost(
                            edit.length(),
                        ),
                    )
                }
            }
            row.addView(
                toggle,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                ),
            )
        }
        return edit
    }

    /**
     * The title is drawn at 19 sp bold in forest. A subtitle view is added only when subtitle is
     * non-null, so an empty string still adds an empty line.
     */
    fun sectionTitle(
        a: Activity,
        parent: LinearLayout,
        title: String,
        subtitle: String? = null,
    ) {
        parent.addView(
            txt(
                a,
                title,
                19f,
                true,
                forest,
            ),
        )
        if (subtitle != null) {
            parent.addView(
                txt(
                    a,
                    subtitle,
                    12.5f,
                    false,
                    muted,
                ),
            )
        }
    }

    /**
     * Adds a full-width line with an 8 dp top margin, shown in teal when positive and in muted
     * otherwise.
     */
    fun note(
        a: Activity,
        parent: LinearLayout,
        words: String,
        positive: Boolean = false,
    ) {
        parent.addView(
            txt(
                a,
                words,
                13f,
                false,
                if (positive) teal else muted,
            ),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(a, 8) },
        )
    }
}

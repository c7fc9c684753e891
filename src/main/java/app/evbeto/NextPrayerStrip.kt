/*
 * Shows the next prayer's name and a live countdown, computed by PrayerTimeEngine from latitude
 * and longitude strings stored in the qibla_location preferences. While attached to a window, it
 * refreshes every second on the main looper and also on any preference change. Detaching stops
 * both, and the constructor fills the text once so the strip shows content before attachment.
 */
package app.evbeto

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

class NextPrayerStrip(context: Context) : LinearLayout(context), SharedPreferences.OnSharedPreferenceChangeListener {
    private val green = Color.rgb(4, 58, 47)
    private val gold = Color.rgb(210, 173, 94)
    private val prefs = context.getSharedPreferences("qibla_location", Context.MODE_PRIVATE)
    private val name = TextView(context)
    private val timer = TextView(context)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 1000 ms. The chain continues until onDetachedFromWindow removes it.
     */
    private val tick = object : Runnable {
        override fun run() {
            updateCountdown()
            handler.postDelayed(this, 1000)
        }
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // Converts dp to pixels. At density 2.0 the padding is 32 by 22 px and the corner radius
        // is 36 px.
        val density = resources.displayMetrics.density
        val padH = (16 * density).toInt()
        val padV = (11 * density).toInt()
        setPadding(padH, padV, padH, padV)
        background = GradientDrawable().apply { setColor(green); cornerRadius = 18 * density; setStroke((1 * density).toInt(), gold) }
        name.setTextColor(Color.WHITE)
        name.textSize = 13f
        name.setTypeface(null, android.graphics.Typeface.BOLD)
        timer.setTextColor(gold)
        timer.textSize = 15f
        timer.setTypeface(null, android.graphics.Typeface.BOLD)
        timer.gravity = Gravity.END
        // A zero width with weight 1 gives the name all leftover space, which pushes the timer to
        // the end.
        addView(name, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(timer, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        updateCountdown()
    }

    fun updateCountdown() {
        // A value that is missing or not numeric becomes null, so the strip shows the location
        // prompt.
        val lat = prefs.getString("lat", null)?.toDoubleOrNull()
        val lon = prefs.getString("lon", null)?.toDoubleOrNull()
        if (lat == null || lon == null) {
            name.text = "☪ Next prayer • Choose location"
            timer.text = "Open Prayers"
            return
        }
        // Any exception from the engine shows the fallback text instead of crashing. The next tick
        // tries again.
        try {
            val next = PrayerTimeEngine.upcoming(context, lat, lon)
            name.text = "☪ Next • ${next.prayer.name}"
            timer.text = PrayerTimeEngine.countdown(next.remainingMs)
        } catch (_: Exception) {
            name.text = "Prayer schedule unavailable"
            timer.text = "—"
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        prefs.registerOnSharedPreferenceChangeListener(this)
        handler.post(tick)
    }

    override fun onDetachedFromWindow() {
        handler.removeCallbacks(tick)
        prefs.unregisterOnSharedPreferenceChangeListener(this)
        super.onDetachedFromWindow()
    }

    /**
     * A change to any key triggers a refresh, not only lat or lon.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) { updateCountdown() }
}

/*
 * The body of MainActivity's "Prayer Times & Qibla" tab: the next prayer with a live countdown,
 * today's five times for the place kept in "qibla_location", the calculation method, Hanafi Asr
 * and the Adhan settings (kept in "prayer_settings"), and the QiblaPanel, which finds or takes the
 * place. A new place written by the panel recomputes the times and the Adhan alarm.
 */
package app.evbeto

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Listens only to the place preferences; setting changes go through change(), which redraws
 * directly.
 */
class PrayerDashboard(private val activity: Activity) : LinearLayout(activity), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Written here through change() and read back through PrayerTimeEngine and AdhanScheduler.
     */
    private val settings = activity.getSharedPreferences("prayer_settings", Context.MODE_PRIVATE)
    /**
     * Read here; written by the QiblaPanel.
     */
    private val place = activity.getSharedPreferences("qibla_location", Context.MODE_PRIVATE)
    /**
     * A tile shows as chosen only when its label equals the string PrayerTimeEngine.method
     * returns.
     */
    private val methods = listOf("Umm Al-Qura", "Muslim World League", "Egyptian", "Karachi")
    private val placeLabel = HifzPremium.text(activity, "", 12f, Color.rgb(239, 213, 158), false, Gravity.CENTER)
    private val nextLabel = HifzPremium.text(activity, "", 17f, Color.WHITE, true, Gravity.CENTER)
    private val countdownLabel = HifzPremium.text(activity, "", 30f, HifzPremium.gold, true, Gravity.CENTER)
    private val times = column()
    private val options = column()
    private val qibla = QiblaPanel(activity)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every second; it starts in onAttachedToWindow and is removed in
     * onDetachedFromWindow.
     */
    private val tick = object : Runnable {
        override fun run() { updateCountdown(); handler.postDelayed(this, 1000) }
    }

    init {
        orientation = VERTICAL
        val head = column().apply {
            setPadding(dp(14), dp(12), dp(14), dp(12))
            background = HifzPremium.gradient(activity, intArrayOf(HifzPremium.deep, HifzPremium.forest), 19, HifzPremium.gold)
            addView(placeLabel); addView(nextLabel); addView(countdownLabel)
        }
        // The header comes first with no top margin, and each later section is spaced 10 dp below
        // the one before.
        add(head, 0)
        add(times, 10)
        add(options, 10)
        add(qibla, 10)
        // Builds all the content once, before the view is attached.
        refresh()
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun column() = LinearLayout(activity).apply { orientation = VERTICAL }
    private fun add(v: View, top: Int) = addView(v, LayoutParams(-1, -2).apply { topMargin = dp(top) })
    /**
     * Clearing the target here means each refresh rebuilds a section from empty instead of
     * appending to it.
     */
    private fun card(target: LinearLayout) {
        target.removeAllViews()
        target.setPadding(dp(14), dp(12), dp(14), dp(12))
        target.background = HifzPremium.rounded(activity, Color.WHITE, 19, HifzPremium.line)
    }
    private fun heading(target: LinearLayout, value: String) =
        target.addView(HifzPremium.text(activity, value, 15f, HifzPremium.forest, true), LayoutParams(-1, -2).apply { topMargin = dp(6) })

    /** A row of choices; the chosen one is filled green. */
    private fun choices(target: LinearLayout, labels: List<String>, chosen: (String) -> Boolean, pick: (String) -> Unit) {
        val row = LinearLayout(activity).apply { orientation = HORIZONTAL }
        labels.forEach { label ->
            val on = chosen(label)
            // Each label gets an equal-width cell (weight 1); a chosen label is bold white on
            // emerald.
            row.addView(HifzPremium.text(activity, label, 12f, if (on) Color.WHITE else HifzPremium.ink, on, Gravity.CENTER).apply {
                background = HifzPremium.rounded(activity, if (on) HifzPremium.emerald else HifzPremium.paper, 12, HifzPremium.line)
                setPadding(dp(3), dp(9), dp(3), dp(9))
                isSelected = on
                isClickable = true
                // pick receives the label itself, so callers map the label back to the value they
                // store.
                setOnClickListener { pick(label) }
            }, LayoutParams(0, -2, 1f).apply { setMargins(dp(2), dp(4), dp(2), dp(2)) })
        }
        target.addView(row, LayoutParams(-1, -2))
    }

    private fun location(): Pair<Double, Double>? {
        // Coordinates are stored as strings; a missing or unparsable value returns null, which is
        // treated as no place chosen.
        val lat = place.getString("lat", null)?.toDoubleOrNull() ?: return null
        val lon = place.getString("lon", null)?.toDoubleOrNull() ?: return null
        return lat to lon
    }

    /** Saves a setting, re-arms the Adhan and redraws. */
    private fun change(edit: SharedPreferences.Editor.() -> Unit) {
        // apply() updates the in-memory preferences at once, so the scheduler and refresh below
        // already read the new value.
        settings.edit().apply(edit).apply()
        AdhanScheduler.schedule(activity)
        refresh()
    }

    /** Recomputes today's times, redraws the settings and the countdown. */
    fun refresh() {
        card(times)
        val here = location()
        heading(times, "Today • " + SimpleDateFormat("EEE, d MMM yyyy", Locale.ENGLISH).format(Date()))
        if (here == null) {
            times.addView(HifzPremium.text(activity, "Choose a location in the Qibla panel below to see prayer times.", 13f, HifzPremium.muted, false))
        } else {
            // Each engine call is caught on its own: a failing calculate drops all rows, while a
            // failing upcoming only leaves no row marked.
            val schedule = try { PrayerTimeEngine.calculate(activity, here.first, here.second) } catch (_: Exception) { null }
            val next = try { PrayerTimeEngine.upcoming(activity, here.first, here.second).prayer.name } catch (_: Exception) { null }
            schedule?.prayers?.forEach { prayer ->
                val mark = prayer.name == next
                val row = LinearLayout(activity).apply {
                    orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(10), dp(8), dp(10), dp(8))
                    if (mark) background = HifzPremium.rounded(activity, Color.rgb(238, 248, 237), 12, HifzPremium.gold)
                }
                row.addView(HifzPremium.text(activity, prayer.name, 16f, HifzPremium.ink, mark), LayoutParams(0, -2, 1f))
                row.addView(HifzPremium.text(activity, PrayerTimeEngine.localTime(prayer.at), 16f, if (mark) HifzPremium.emerald else HifzPremium.ink, true, Gravity.END))
                times.addView(row, LayoutParams(-1, -2))
            }
            // The method line appears only when a schedule was computed.
            if (schedule != null) times.addView(HifzPremium.text(activity,
                "Method: ${schedule.method} • Asr: ${if (PrayerTimeEngine.hanafi(activity)) "Hanafi" else "Standard"}" +
                    if (schedule.approximate) " • Approximate for this latitude" else "", 12f, HifzPremium.muted, false))
        }

        card(options)
        heading(options, "Calculation method")
        // The four methods are split into two rows of two; both rows use the same chosen test and
        // write the same "method" key.
        choices(options, methods.take(2), { it == PrayerTimeEngine.method(activity) }) { m -> change { putString("method", m) } }
        choices(options, methods.drop(2), { it == PrayerTimeEngine.method(activity) }) { m -> change { putString("method", m) } }
        heading(options, "Asr")
        // Stores the boolean hanafi; "Standard" shows as chosen when the flag is false.
        choices(options, listOf("Standard", "Hanafi"), { (it == "Hanafi") == PrayerTimeEngine.hanafi(activity) }) { v -> change { putBoolean("hanafi", v == "Hanafi") } }
        heading(options, "Adhan")
        // Permissions are asked only when the Adhan is turned on, after change has already saved
        // the flag and re-armed the alarm.
        choices(options, listOf("Adhan on", "Adhan off"), { (it == "Adhan on") == AdhanScheduler.enabled(activity) }) { v ->
            change { putBoolean("adhan_enabled", v == "Adhan on") }
            if (v == "Adhan on") askPermissions()
        }
        // Each prayer tile toggles: a tap flips adhan_<name>, reading its current value at tap
        // time.
        choices(options, PrayerTimeEngine.names, { AdhanScheduler.enabledFor(activity, it) }) { p ->
            change { putBoolean("adhan_$p", !AdhanScheduler.enabledFor(activity, p)) }
        }
        // Pairs each shown label with its stored voice key; the chosen test maps the label back to
        // its key before comparing.
        val voices = listOf("Makkah" to "makkah", "Madinah" to "madinah", "Normal" to "normal")
        choices(options, voices.map { it.first }, { label -> voices.first { it.first == label }.second == AdhanScheduler.voice(activity) }) { label ->
            change { putString("adhan_voice", voices.first { it.first == label }.second) }
        }
        options.addView(HifzPremium.text(activity, adhanStatus(), 12f, HifzPremium.muted, false), LayoutParams(-1, -2).apply { topMargin = dp(6) })
        // Updates the header at once instead of waiting for the next tick.
        updateCountdown()
    }

    /**
     * Before API 31 exact alarms need no grant, and a missing AlarmManager counts as allowed
     * because null != false.
     */
    private fun exactAllowed() = Build.VERSION.SDK_INT < 31 || activity.getSystemService(AlarmManager::class.java)?.canScheduleExactAlarms() != false
    /**
     * The POST_NOTIFICATIONS runtime permission exists only from API 33.
     */
    private fun notificationsAllowed() = Build.VERSION.SDK_INT < 33 ||
        activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /**
     * The checks run in order and the first failing one is shown: with the Adhan on, a place set
     * and notifications denied, the notifications line shows even if exact alarms are also denied.
     */
    private fun adhanStatus() = when {
        !AdhanScheduler.enabled(activity) -> "The Adhan is off."
        location() == null -> "The Adhan starts once a location is chosen."
        !notificationsAllowed() -> "Allow notifications to see and stop the Adhan."
        !exactAllowed() -> "Allow alarms & reminders for an on-time Adhan."
        else -> "The Adhan plays at each chosen prayer."
    }

    /** Notifications are asked with code 72 (MainActivity re-arms and refreshes); exact alarms in Settings. */
    private fun askPermissions() {
        // Asks for one thing per tap: notifications first, and the exact-alarm settings page only
        // once notifications are allowed.
        if (!notificationsAllowed()) activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 72)
        else if (!exactAllowed()) try {
            // Opens the system page for this package; any failure to start it is ignored.
            activity.startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + activity.packageName)))
        } catch (_: Exception) {}
    }

    /**
     * Delegates to the Qibla panel; a place it saves reaches this view through
     * onSharedPreferenceChanged.
     */
    fun refreshLocation() = qibla.refreshLocation()

    private fun updateCountdown() {
        val here = location()
        // A saved place with no name shows as "Saved location".
        placeLabel.text = if (here == null) "Location not selected" else place.getString("name", "Saved location")
        if (here == null) { nextLabel.text = "Next prayer"; countdownLabel.text = "--:--:--"; return }
        // Engine errors show an "unavailable" text instead of escaping the once-a-second tick.
        try {
            val next = PrayerTimeEngine.upcoming(activity, here.first, here.second)
            nextLabel.text = "Next • ${next.prayer.name} at ${PrayerTimeEngine.localTime(next.prayer.at)}"
            countdownLabel.text = PrayerTimeEngine.countdown(next.remainingMs)
        } catch (_: Exception) {
            nextLabel.text = "Prayer schedule unavailable"; countdownLabel.text = "—"
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The listener is registered only while attached, so a detached dashboard neither redraws
        // nor re-arms the alarm.
        place.registerOnSharedPreferenceChangeListener(this)
        // The first tick runs on the next main-loop pass and then once a second.
        handler.post(tick)
    }

    override fun onDetachedFromWindow() {
        // The tick is removed before the listener, so nothing redraws after detach.
        handler.removeCallbacks(tick)
        place.unregisterOnSharedPreferenceChangeListener(this)
        super.onDetachedFromWindow()
    }

    /** A place saved by the Qibla panel gives new times and a new alarm. */
    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        // A null key, which Android sends when the preferences are cleared, is treated like a
        // coordinate change; a change of name alone only updates the label on the next tick.
        if (key == "lat" || key == "lon" || key == null) { AdhanScheduler.schedule(activity); refresh() }
    }
}

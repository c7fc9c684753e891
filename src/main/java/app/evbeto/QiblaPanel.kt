/*
 * Shows a live compass dial and text hints that point the user toward the Kaaba, using a location
 * that comes from saved preferences, the device's location providers, or a typed city or
 * coordinate pair. Every location path ends in setLocation, which computes the true-north bearing
 * to the Kaaba and the local magnetic declination. Rotation-vector and geomagnetic-rotation events
 * are turned into screen-relative azimuths, corrected by that declination, checked against each
 * other, smoothed into one heading, and passed to updateHeading. updateHeading copies heading and
 * bearing into the dial and status labels. Sensors are registered only while the view is attached,
 * and the attached flag stops late location callbacks from touching a detached panel.
 */
package app.evbeto

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * The panel is its own sensor listener, and the compact flag only changes the title size and dial
 * height.
 */
class QiblaPanel(context: Context, private val compact: Boolean = true) : LinearLayout(context), SensorEventListener {
    /**
     * The context must be an Activity, or this cast throws; the activity is needed for permission
     * requests and for returning geocoder results to the UI thread.
     */
    private val activity = context as Activity
    private val sensors = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val locator = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Any of these four sensors may be absent, so each is null here and only used through a null
     * check.
     */
    private val rotationSensor = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    private val geomagnetic = sensors.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR)
    private val magneticField = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    private val accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    /**
     * Holds lat and lon as strings, a display name, and a manual flag that stops automatic
     * location from replacing a chosen city.
     */
    private val prefs = context.getSharedPreferences("qibla_location", Context.MODE_PRIVATE)
    private var latitude: Double? = null
    private var longitude: Double? = null

    private var heading: Double? = null
    private var bearing: Double? = null
    /**
     * Added to every magnetic azimuth; it stays 0 until a location is set, so earlier headings are
     * magnetic rather than true.
     */
    private var declinationDegrees = 0.0
    private var attached = false
    private val status = label("Choose a location to activate Qibla", 14f, GOLD, true)
    private val details = label("Use GPS worldwide • Or enter city / coordinates", 12f, CREAM)
    private val locationLabel = label("Location not selected", 12f, CREAM)
    private val calibration = label("Move the phone slowly • Away from magnets", 11f, CREAM)
    private val dial = CompassDial(context)
    /**
     * Starts at 45, inside the 20..80 window, so the magnetic reading counts as reliable until a
     * real field sample arrives.
     */
    private var magFieldMicroTesla = 45f
    private var magSensorAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
    private var phoneFaceUp = true
    /**
     * Set while a getCurrentLocation request is pending so repeated refreshes do not stack
     * requests.
     */
    private var awaitingLocation = false
    private var fusedHeading: Double? = null
    private var geoHeading: Double? = null
    private var geoUpdatedAt = 0L
    private var sensorMismatch = false
    private var lastSensorStatusAt = 0L
    /**
     * Accuracy and time of the last fix that was accepted, used to reject a worse fix that arrives
     * soon after.
     */
    private var lastBestAccuracy = Float.MAX_VALUE
    private var lastBestTimestamp = 0L

    init {
        orientation = VERTICAL; setPadding(dp(12), dp(10), dp(12), dp(13)); background = rounded(DARK); elevation = dp(3).toFloat()
        addView(label("QIBLA • LIVE COMPASS", if (compact) 18f else 23f, GOLD, true)); addView(locationLabel)
        addView(dial, LayoutParams(LayoutParams.MATCH_PARENT, dp(if (compact) 175 else 225)))
        addView(status); addView(details); addView(calibration)
        val row = LinearLayout(context).apply { orientation = HORIZONTAL }
        val gps = label("◎ Use my location", 13f, DARK, true).apply { background = rounded(CREAM); setPadding(dp(5), dp(14), dp(5), dp(14)); setOnClickListener { chooseGps() } }
        val city = label("⌖ Choose city", 13f, DARK, true).apply { background = rounded(CREAM); setPadding(dp(5), dp(14), dp(5), dp(14)); setOnClickListener { chooseCity() } }
        row.addView(gps, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { rightMargin = dp(4) })
        row.addView(city, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(4) })
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(9) })
        // Saved values are restored with save = false so startup neither rewrites preferences nor
        // clears the manual flag.
        val savedLat = prefs.getString("lat", null)?.toDoubleOrNull(); val savedLon = prefs.getString("lon", null)?.toDoubleOrNull()
        if (savedLat != null && savedLon != null) setLocation(savedLat, savedLon, prefs.getString("name", "Saved location") ?: "Saved location", save = false)
    }

    /**
     * Truncates toward zero; at density 2.75, dp(12) gives 33 pixels.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun label(value: String, size: Float, color: Int, bold: Boolean = false) = TextView(context).apply { text = value; textSize = size; setTextColor(color); gravity = Gravity.CENTER; if (bold) setTypeface(typeface, Typeface.BOLD); setPadding(dp(5), dp(4), dp(5), dp(4)) }
    private fun rounded(color: Int) = GradientDrawable().apply { setColor(color); cornerRadius = dp(18).toFloat(); setStroke(dp(1), GOLD) }

    /**
     * Rotation sensors use the fast rate because they drive the heading; the magnetic field and
     * accelerometer only feed quality checks, so the UI rate is enough.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); attached = true
        rotationSensor?.let { sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
        geomagnetic?.let { sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
        magneticField?.let { sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
        accelerometer?.let { sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
        if (rotationSensor == null && geomagnetic == null) calibration.text = "Compass sensor unavailable on this device"
        // A saved manual location is kept, and device location is only queried when it is not
        // marked manual.
        if (permitted() && !prefs.getBoolean("manual", false)) refreshLocation()
    }
    /**
     * Unregistering the listener with no sensor argument stops all four sensors at once.
     */
    override fun onDetachedFromWindow() { attached = false; sensors.unregisterListener(this); super.onDetachedFromWindow() }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) { if (sensor?.type == Sensor.TYPE_MAGNETIC_FIELD) magSensorAccuracy = accuracy }
    override fun onSensorChanged(e: SensorEvent) { when (e.sensor.type) {
        // Gravity adds about 9.8 on z when the screen faces up, so more than 5 means the phone is
        // roughly flat and face up.
        Sensor.TYPE_ACCELEROMETER -> phoneFaceUp = e.values[2] > 5f
        // Field strength is the vector magnitude in microtesla, and it feeds the 20..80
        // reliability window below.
        Sensor.TYPE_MAGNETIC_FIELD -> { magFieldMicroTesla = sqrt(e.values[0] * e.values[0] + e.values[1] * e.values[1] + e.values[2] * e.values[2]); magSensorAccuracy = e.accuracy }
        Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR -> {
            val measured = calculateAzimuth(e.values) ?: return
            // Adding 360 keeps the result positive before the modulo; measured 2 with declination
            // −5 gives 357, and measured 350 with declination 15 gives 5.
            val trueHeading = (measured + declinationDegrees + 360.0) % 360.0
            if (e.sensor.type == Sensor.TYPE_ROTATION_VECTOR) fusedHeading = trueHeading else { geoHeading = trueHeading; geoUpdatedAt = SystemClock.elapsedRealtime() }
            val now = SystemClock.elapsedRealtime()
            val magneticReliable = magFieldMicroTesla in 20f..80f && magSensorAccuracy != SensorManager.SENSOR_STATUS_UNRELIABLE
            // geoUpdatedAt starts at 0, so the geomagnetic source never counts as fresh before its
            // first event.
            val geoFresh = now - geoUpdatedAt < 1500L
            // Disagreement is only judged when both readings are usable; for example, geo 100 and
            // fusion 130 differ by 30, which is over 27, so a calibration hint is shown.
            sensorMismatch = if (geoFresh && magneticReliable) {
                val gh = geoHeading; val fh = fusedHeading
                gh != null && fh != null && abs(signedTurn(gh, fh)) > 27.0
            } else false
            // Prefer the geomagnetic reading when it is fresh and the field looks clean, otherwise fall back to fusion
            val target = (if (geoFresh && magneticReliable) geoHeading else fusedHeading ?: geoHeading) ?: return
            val current = heading
            // Smooth the heading, reacting faster to large jumps
            val alpha = if (current == null) 1.0 else if (abs(signedTurn(target, current)) > 35.0) 0.80 else 0.44
            heading = current?.let { (it + signedTurn(target, it) * alpha + 360.0) % 360.0 } ?: target
            updateHeading()
            // The hint text and log line are limited to about one update per second, while the
            // dial still redraws on every event.
            if (now - lastSensorStatusAt > 1000L) {
                lastSensorStatusAt = now
                calibration.text = if (!phoneFaceUp) "Hold phone flat, screen up, then rotate slowly" else if (!magneticReliable) "Magnetic interference • Move away from metal" else if (sensorMismatch) "Compass needs calibration • Move phone in a figure-eight" else "Compass active • Rotate phone slowly toward Kaaba"
                Log.i("HifzQibla", "source=${if (geoFresh && magneticReliable) "geomagnetic" else "fusion"} heading=${"%.1f".format(Locale.US, heading)} rawFusion=${"%.1f".format(Locale.US, fusedHeading ?: -1.0)} rawGeo=${"%.1f".format(Locale.US, geoHeading ?: -1.0)} magneticField=$magFieldMicroTesla flat=$phoneFaceUp disagreement=$sensorMismatch")
            }
        }
    } }

    /**
     * Returns the azimuth in 0..360 for the screen's top edge, or null when the vector cannot give
     * one.
     */
    private fun calculateAzimuth(values: FloatArray): Double? {
        val matrix = FloatArray(9); SensorManager.getRotationMatrixFromVector(matrix, values)
        val adjusted = FloatArray(9)
        val rotation = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
        // Each display rotation maps the device axes so the azimuth follows the direction the
        // screen's top edge points, not the sensor's fixed axes.
        val axes = when (rotation) { Surface.ROTATION_90 -> SensorManager.AXIS_Y to SensorManager.AXIS_MINUS_X; Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Y; Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Y to SensorManager.AXIS_X; else -> SensorManager.AXIS_X to SensorManager.AXIS_Y }
        // remapCoordinateSystem returns false for invalid axis pairs, and the event is then
        // skipped.
        if (!SensorManager.remapCoordinateSystem(matrix, axes.first, axes.second, adjusted)) return null
        val azimuth = Math.toDegrees(SensorManager.getOrientation(adjusted, FloatArray(3))[0].toDouble())
        // getOrientation gives −180..180 degrees after conversion, and it is shifted into 0..360;
        // a NaN result yields null, so onSensorChanged returns early.
        return if (azimuth.isFinite()) (azimuth + 360.0) % 360.0 else null
    }

    /**
     * Pushes both angles into the dial before any checks, so the dial redraws even when only one
     * of them is known.
     */
    private fun updateHeading() { dial.heading = heading; dial.qibla = bearing; dial.invalidate(); val q = bearing; val h = heading
        if (q == null) { status.text = "Set a location to find the Kaaba"; details.text = "GPS or manual city / latitude and longitude"; return }
        if (h == null) { status.text = String.format(Locale.US, "Qibla %.1f° from true north", q); details.text = "Waiting for compass…"; return }
        // Example: qibla 120 and heading 100 give signed +20, so the text says turn right 20°;
        // within 7° either way the user is facing the Qibla.
        val signed = signedTurn(q, h); val aligned = abs(signed).roundToInt()
        // Checks run in order, so a tilted phone or a sensor disagreement hides the turn hint.
        status.text = when { !phoneFaceUp -> "Hold phone flat and face screen upward"; sensorMismatch -> "Compass calibration needed • See below"; aligned <= 7 -> "✓ QIBLA AHEAD • Face this direction"; signed > 0 -> "↻ Turn right ${aligned}° toward the Kaaba"; else -> "↺ Turn left ${aligned}° toward the Kaaba" }
        details.text = String.format(Locale.US, "Qibla %.1f° true north • Phone %.0f°", q, h)
    }
    /**
     * Rejects non-finite or out-of-range coordinates before any state changes, so the previous
     * location stays in effect.
     */
    private fun setLocation(lat: Double, lon: Double, name: String, save: Boolean = false, manual: Boolean = false) {
        if (!lat.isFinite() || !lon.isFinite() || lat !in -90.0..90.0 || lon !in -180.0..180.0) { locationLabel.text = "Invalid coordinates"; return }
        latitude = lat; longitude = lon
        // Declination is taken at sea level and the current time for the chosen point.
        declinationDegrees = GeomagneticField(lat.toFloat(), lon.toFloat(), 0f, System.currentTimeMillis()).declination.toDouble()
        bearing = bearingToKaaba(lat, lon); locationLabel.text = name
        // updateHeading runs whether or not the location is saved, so the dial and labels always
        // show the new bearing.
        if (save) prefs.edit().putString("lat", lat.toString()).putString("lon", lon.toString()).putString("name", name).putBoolean("manual", manual).apply(); updateHeading()
    }

    private fun permitted() = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    /**
     * The manual flag is cleared first so the following refresh, and later attaches, may use
     * device location again.
     */
    private fun chooseGps() { prefs.edit().putBoolean("manual", false).apply(); if (!permitted()) activity.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), LOCATION_REQUEST) else refreshLocation() }
    /**
     * Without permission only the label changes, and a manual choice blocks any device lookup.
     */
    fun refreshLocation() { if (!permitted()) { if (latitude == null) locationLabel.text = "Allow location • Or choose city"; return }; if (prefs.getBoolean("manual", false)) return
        try { val providers = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
            // Only cached fixes younger than 30 minutes are used, and the one with the smallest
            // accuracy radius wins; fixes without accuracy are ranked as 100000 m.
            providers.mapNotNull { try { locator.getLastKnownLocation(it) } catch (e: Exception) { null } }.filter { System.currentTimeMillis() - it.time < 30 * 60 * 1000L }.minByOrNull { if (it.hasAccuracy()) it.accuracy else 100000f }?.let(::setLocationFromDevice)
            val enabled = providers.filter { try { locator.isProviderEnabled(it) } catch (e: Exception) { false } }
            // With no enabled provider, any location already set is kept and only an unset panel
            // shows the hint.
            if (enabled.isEmpty()) { if (latitude == null) locationLabel.text = "Turn on phone location or choose city"; return }
            // From API 30 a fresh fix is requested from the first enabled provider (network is
            // tried before GPS); if that was not GPS and GPS is enabled, a second GPS request
            // follows, and each callback applies its fix only if the panel is still attached and
            // not in manual mode.
            if (Build.VERSION.SDK_INT >= 30 && !awaitingLocation) { awaitingLocation = true; val firstProvider = enabled.first(); try { locator.getCurrentLocation(firstProvider, null, context.mainExecutor) { fresh -> awaitingLocation = false; if (attached && !prefs.getBoolean("manual", false)) { if (fresh != null) setLocationFromDevice(fresh) else if (latitude == null) locationLabel.text = "Location unavailable • Choose city"; if (firstProvider != LocationManager.GPS_PROVIDER && enabled.contains(LocationManager.GPS_PROVIDER)) try { locator.getCurrentLocation(LocationManager.GPS_PROVIDER, null, context.mainExecutor) { gps -> if (attached && gps != null && !prefs.getBoolean("manual", false)) setLocationFromDevice(gps) } } catch (e: Exception) {} } } } catch (e: Exception) { awaitingLocation = false; throw e } }
        } catch (e: SecurityException) { locationLabel.text = "Allow location to calculate Qibla" } catch (e: Exception) { if (latitude == null) locationLabel.text = "Location unavailable • Choose city" }
    }
    /**
     * Saves accepted device fixes as non-manual, so they replace the stored location on later
     * launches.
     */
    private fun setLocationFromDevice(location: Location) {
        if (!location.latitude.isFinite() || !location.longitude.isFinite()) return
        val accuracy = if (location.hasAccuracy()) location.accuracy else 100000f
        val age = System.currentTimeMillis() - location.time
        // Ignore a stale, much less accurate fix shortly after a better one
        if (System.currentTimeMillis() - lastBestTimestamp < 2 * 60 * 1000L && accuracy > lastBestAccuracy * 1.8f && age > 15_000L) return
        lastBestAccuracy = accuracy; lastBestTimestamp = System.currentTimeMillis()
        // The label is only a guess from accuracy; under 200 m is shown as precise.
        setLocation(location.latitude, location.longitude, "Auto location • " + if (accuracy < 200f) "GPS / precise" else "Network / approximate", save = true, manual = false)
    }
    /**
     * Input with exactly two comma-separated numbers is used directly; anything else non-blank
     * goes to the geocoder on a background thread, and its result is posted back to the UI thread.
     */
    private fun chooseCity() { val input = EditText(context).apply { hint = "Riyadh, Saudi Arabia or 24.7, 46.6"; setSingleLine(true) }
        AlertDialog.Builder(context).setTitle("Choose Qibla location").setMessage("City lookup uses internet. Latitude, longitude works offline.").setView(input)
            .setPositiveButton("Set") { _, _ -> val raw = input.text.toString().trim(); val coords = raw.split(",").map { it.trim().toDoubleOrNull() }; if (coords.size == 2 && coords.all { it != null }) setLocation(coords[0]!!, coords[1]!!, "Manual • $raw", true, true)
                else if (raw.isNotBlank()) { locationLabel.text = "Finding $raw…"; Thread { val result = try { Geocoder(context, Locale.ENGLISH).getFromLocationName(raw, 1)?.firstOrNull() } catch (e: Exception) { null }; activity.runOnUiThread { if (result != null && attached) setLocation(result.latitude, result.longitude, result.locality ?: raw, true, true) else if (attached) locationLabel.text = "City not found • Enter coordinates" } }.start() } }
            .setNegativeButton("Cancel", null).show()
    }
    /**
     * Draws a compass card turned by the phone heading, plus an arrow toward the Qibla when both
     * angles are known.
     */
    private class CompassDial(context: Context) : View(context) { var heading: Double? = null; var qibla: Double? = null; private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * The radius fits the smaller of 40% width and 43% height, and views under 10 px draw
         * nothing; a missing heading draws the card with north up.
         */
        override fun onDraw(c: Canvas) { super.onDraw(c); val r = min(width * .40f, height * .43f); if (r < 10f) return; c.save(); c.translate(width / 2f, height / 2f); val h = heading ?: 0.0
            p.color = GOLD; p.style = Paint.Style.STROKE; p.strokeWidth = 4f; c.drawCircle(0f, 0f, r, p); p.color = 0xFF698B7D.toInt(); p.strokeWidth = 2f; c.drawCircle(0f, 0f, r * .72f, p)
            // Each of the 36 ticks is 10° apart and rotated by −heading so the card turns against
            // the phone; i % 9 == 0 marks 0, 90, 180 and 270 as major.
            for (i in 0 until 36) { c.save(); c.rotate((i * 10 - h).toFloat()); val major = i % 9 == 0; p.color = if (major) GOLD else 0xFF7F9F8B.toInt(); p.strokeWidth = if (major) 3f else 1f; c.drawLine(0f, -r, 0f, -r + if (major) 15f else 7f, p); c.restore() }
            p.style = Paint.Style.FILL; p.textAlign = Paint.Align.CENTER; p.typeface = Typeface.DEFAULT_BOLD; p.textSize = r * .19f
            // Canvas y grows downward, so −cos puts north above the center, and the 0.30 text-size
            // offset moves the baseline to center the letter vertically.
            listOf("N", "E", "S", "W").forEachIndexed { i, s -> val a = Math.toRadians(i * 90.0 - h); p.color = if (i == 0) GOLD else CREAM; c.drawText(s, (sin(a) * r * .61).toFloat(), (-cos(a) * r * .61 + p.textSize * .30).toFloat(), p) }
            // The arrow is rotated by the qibla-minus-heading turn, so it points at the Qibla
            // relative to the screen top; the small rectangle at its tip is drawn in the same
            // rotated frame.
            qibla?.let { bearing -> if (heading != null) { c.save(); c.rotate(signedTurn(bearing, h).toFloat()); p.color = GOLD; p.style = Paint.Style.STROKE; p.strokeWidth = 7f; c.drawLine(0f, 9f, 0f, -r * .57f, p); val tip = Path().apply { moveTo(0f, -r * .80f); lineTo(-r * .11f, -r * .57f); lineTo(r * .11f, -r * .57f); close() }; p.style = Paint.Style.FILL; c.drawPath(tip, p); val w = r * .20f; p.color = 0xFF0D1612.toInt(); c.drawRoundRect(-w / 2, -r * .99f, w / 2, -r * .79f, 4f, 4f, p); p.color = GOLD; c.drawRect(-w / 2, -r * .94f, w / 2, -r * .91f, p); p.style = Paint.Style.STROKE; p.strokeWidth = 2f; c.drawRoundRect(-w / 2, -r * .99f, w / 2, -r * .79f, 4f, 4f, p); p.style = Paint.Style.FILL; c.restore() } }
            // The center hub is drawn last so it covers the arrow's tail.
            p.color = CREAM; p.style = Paint.Style.FILL; c.drawCircle(0f, 0f, r * .12f, p); p.color = DARK; c.drawCircle(0f, 0f, r * .05f, p); c.restore() } }

    /**
     * LOCATION_REQUEST is the request code passed to requestPermissions.
     */
    companion object { const val LOCATION_REQUEST = 71
        private const val DARK = 0xFF053B30.toInt(); private const val GOLD = 0xFFD2AD55.toInt(); private const val CREAM = 0xFFFDF1D8.toInt(); private const val KAABA_LAT = 21.422487; private const val KAABA_LON = 39.826206
        /**
         * Initial great-circle bearing from the given point, computed as atan2(sin Δλ, cos φ1 tan
         * φ2 − sin φ1 cos Δλ) and normalized to 0..360 clockwise from true north.
         */
        fun bearingToKaaba(lat: Double, lon: Double): Double { val φ1 = Math.toRadians(lat); val φ2 = Math.toRadians(KAABA_LAT); val Δλ = Math.toRadians(KAABA_LON - lon); val y = sin(Δλ); val x = cos(φ1) * tan(φ2) - sin(φ1) * cos(Δλ); return (Math.toDegrees(atan2(y,x)) + 360.0) % 360.0 }
        /**
         * For inputs in 0..360 the sum stays positive before the modulo, so the result lies in
         * −180..180; to 10 from 350 gives +20, and to 350 from 10 gives −20.
         */
        fun signedTurn(to: Double, from: Double) = ((to - from + 540.0) % 360.0) - 180.0
    }
}

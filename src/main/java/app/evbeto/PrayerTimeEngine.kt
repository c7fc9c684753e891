package app.evbeto

import android.content.Context
import android.icu.util.IslamicCalendar
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tan

/** Local prayer time calculator. */
object PrayerTimeEngine {
    data class Prayer(
        val name: String,
        val at: Long,
    )

    data class Schedule(
        val prayers: List<Prayer>,
        val approximate: Boolean,
        val method: String,
    )

    data class Upcoming(
        val prayer: Prayer,
        val remainingMs: Long,
        val dayOffset: Int,
    )

    // Names of the five daily prayers, in order (Sunrise is not included)
    val names: List<String> = listOf("Fajr", "Dhuhr", "Asr", "Maghrib", "Isha")
    // Calculation method stored in settings; Umm Al-Qura by default
    fun method(context: Context): String = context.getSharedPreferences("prayer_settings", Context.MODE_PRIVATE).getString("method", "Umm Al-Qura") ?: "Umm Al-Qura"
    // Whether the Hanafi Asr shadow factor is enabled
    fun hanafi(context: Context): Boolean = context.getSharedPreferences("prayer_settings", Context.MODE_PRIVATE).getBoolean("hanafi", false)

    private fun radians(value: Double): Double = Math.toRadians(value)

    // Degrees conversion from radians
    private fun degrees(value: Double): Double = Math.toDegrees(value)

    // Sine of an angle given in degrees
    private fun sinDeg(value: Double): Double = sin(radians(value))

    // Cosine of an angle given in degrees
    private fun cosDeg(value: Double): Double = cos(radians(value))

    // Equation of time (minutes) and solar declination (degrees) for the given day
    private fun solar(date: Calendar): Pair<Double, Double> {
        // DAY_OF_YEAR starts at 1, so gamma is 0 on the first day of the year.
        val dayOfYear = date.get(Calendar.DAY_OF_YEAR)
        val year = date.get(Calendar.YEAR)
        // 365 or 366 days in a year (leap years)
        val days = if (GregorianCalendar().isLeapYear(year)) 366.0 else 365.0
        // Fractional-year approximation of the equation of time and the declination.
        val gamma = 2.0 * PI / days * (dayOfYear - 1)
        val equation = 229.18 * (
            0.000075 + 0.001868 * cos(gamma) - 0.032077 * sin(gamma) -
                0.014615 * cos(2.0 * gamma) - 0.040849 * sin(2.0 * gamma)
            )
        val declination = 0.006918 -
            0.399912 * cos(gamma) + 0.070257 * sin(gamma) -
            0.006758 * cos(2.0 * gamma) + 0.000907 * sin(2.0 * gamma) -
            0.002697 * cos(3.0 * gamma) + 0.00148 * sin(3.0 * gamma)
        // The series gives declination in radians, and it is converted to degrees here.
        return Pair(equation, degrees(declination))
    }

    // Hour angle in degrees at which the sun reaches the given altitude, or null if it never does.
    private fun hourAngle(latitude: Double, declination: Double, altitude: Double): Double? {
        val denominator = cosDeg(latitude) * cosDeg(declination)
        // Guard against division by near-zero (pole-case) before computing arccos.
        if (abs(denominator) < 1e-8) return null
        val ratio = (sinDeg(altitude) - sinDeg(latitude) * sinDeg(declination)) / denominator
        // If outside |1|, the sun never reaches this altitude on that day (e.g., polar day/night at extreme lat).
        return if (ratio in -1.0..1.0) degrees(acos(ratio)) else null
    }

    // Computes the day's prayer times for the given location; times that need a fallback mark the schedule approximate.
    fun calculate(
        context: Context,
        latitude: Double,
        longitude: Double,
        date: Calendar = Calendar.getInstance(),
    ): Schedule {
        // Out-of-range coordinates throw IllegalArgumentException.
        require(latitude in -90.0..90.0 && longitude in -180.0..180.0)
        // Start of the given day.
        val base = (date.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val (equationMinutes, declination) = solar(base)
        // Use zone offset at the instant we are calculating for (handles DST where applicable).
        val zoneOffset = base.timeZone.getOffset(base.timeInMillis) / 60_000.0
        // Solar noon in local minutes after midnight; longitude correction is 4 min per degree.
        val solarNoon = 720 - 4.0 * longitude - equationMinutes + zoneOffset
        // Sunrise/sunset at -0.833°; a 90° hour angle is assumed when the sun never crosses the horizon.
        val sunrise = hourAngle(latitude, declination, -0.833)
        // Once set, approximate is never cleared by later steps.
        var approximate = sunrise == null
        val sunHourAngle = sunrise ?: 90.0
        val sunriseMinutes = solarNoon - 4.0 * sunHourAngle
        val sunsetMinutes = solarNoon + 4.0 * sunHourAngle
        val methodName = method(context)
        // Twilight sun depression for Fajr.
        val fajrAngle = when (methodName) {
            "Egyptian" -> 19.5
            "Muslim World League", "Karachi" -> 18.0
            else -> 18.5
        }
            val fajrHourAngle = hourAngle(latitude, declination, -fajrAngle)
            val fajrMinutes = fajrHourAngle?.let { solarNoon - 4.0 * it } ?: run {
            approximate = true
            // With no Fajr angle crossing, Fajr falls one seventh of the night before sunrise. For
            // sunrise at 360 and sunset at 1080, the night is 720 minutes, so Fajr is 360 − 102.9
            // ≈ 257 (about 04:17).
            sunriseMinutes - (1440 - (sunsetMinutes - sunriseMinutes)) / 7.0
        }
        // Asr shadow factor: 1 (standard) or 2 (Hanafi).
        val shadowRatio = if (hanafi(context)) 2.0 else 1.0
        // The Asr altitude is arccot(shadowRatio + tan|latitude − declination|). With latitude
        // equal to declination and factor 1, it is atan(1) = 45°.
        val asrAltitude = degrees(atan(1.0 / (shadowRatio + tan(radians(abs(latitude - declination))))))
        val asrMinutes = (hourAngle(latitude, declination, asrAltitude) ?: run {
            approximate = true
            // A 45° hour angle puts Asr three hours after solar noon.
            45.0
        })
            .let { solarNoon + 4.0 * it }
        // Umm Al-Qura uses a fixed interval after Maghrib, longer in Ramadan; other methods use a twilight angle.
        val ishaMinutes = when {
            methodName == "Umm Al-Qura" -> sunsetMinutes + if (try {
                val hijri = IslamicCalendar()
                hijri.time = Date(base.timeInMillis)
                // IslamicCalendar months are zero-based, so 8 is the ninth month. Any exception
                // gives the 90-minute interval.
                hijri.get(Calendar.MONTH) == 8
            } catch (_: Exception) { false }) 120.0 else 90.0
            else -> {
                val ishaAngle = when (methodName) {
                    "Egyptian" -> 17.5
                    "Karachi" -> 18.0
                    else -> 17.0
                }
                val ishaHourAngle = hourAngle(latitude, declination, -ishaAngle)
                ishaHourAngle?.let { solarNoon + 4.0 * it } ?: run {
                    approximate = true
                    // Isha mirrors the Fajr fallback and is set one seventh of the night after
                    // sunset.
                    sunsetMinutes + (1440 - (sunsetMinutes - sunriseMinutes)) / 7.0
                }
            }
        }
        // Dhuhr is set one minute after solar noon.
        val times = listOf(fajrMinutes, solarNoon + 1, asrMinutes, sunsetMinutes, ishaMinutes)
        return Schedule(names.indices.map { Prayer(names[it], clockMillis(base, times[it])) }, approximate, method(context))
    }

    // Converts minutes after the start of the day into epoch milliseconds.
    private fun clockMillis(base: Calendar, minutes: Double): Long =
        (base.clone() as Calendar).apply { add(Calendar.MINUTE, minutes.roundToInt()) }.timeInMillis

    // Finds the first prayer after now, searching today and up to three following days.
    fun upcoming(context: Context, latitude: Double, longitude: Double, now: Long = System.currentTimeMillis()): Upcoming {
        val cal = Calendar.getInstance().apply { timeInMillis = now }
        // Offsets 0 to 3 are tried. If none of them yields a time after now, upcoming throws
        // IllegalStateException.
        repeat(4) { offset ->
            val day = (cal.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, offset) }
            calculate(context, latitude, longitude, day).prayers
                .firstOrNull { it.at > now }
                ?.let { return Upcoming(it, it.at - now, offset) }
        }
        error("Cannot find next prayer")
    }

    /**
     * The output uses Locale.US, so the AM/PM marker is always in English. The time is shown in
     * the default time zone.
     */
    fun localTime(milliseconds: Long): String = SimpleDateFormat("hh:mm a", Locale.US).format(Date(milliseconds))

    // Formats remaining milliseconds as HH:MM:SS, rounding up to the next second; negative values show as zero.
    fun countdown(ms: Long): String {
        // Adding 999 rounds up, so 1001 ms shows as 00:00:02. Hours are not wrapped at 24.
        val sec = (ms.coerceAtLeast(0) + 999) / 1000
        val h = sec / 3600
        val m = (sec % 3600) / 60
        val s = sec % 60
        return String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
    }
}

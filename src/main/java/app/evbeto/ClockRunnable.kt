/*
 * Estimates the current word from playback time and reposts itself every 90 ms while the player is
 * still the activity's reader.
 */
package app.evbeto

class ClockRunnable(
    private val activity: LiveQuranTeacherActivity,
    private val player: FastQuranAudioPlayer,
    private val from: Int,
    private val to: Int,
    private val verseWords: List<String>,
    private val weights: List<Double>,
    private val totalWeight: Double
) : Runnable {
    override fun run() {
        if (activity.reader != player) return
        val pos = player.currentPosition
        // Fraction of the span played: from 1000, to 3000 and pos 2000 give 0.5.
        val p = ((pos - from).toDouble() / (to - from)).coerceIn(0.0, 0.999)

        var idx = verseWords.lastIndex
        var acc = 0.0

        // Picks the first word whose cumulative weight share exceeds p; weights 1, 1, 2 give sums
        // 0.25, 0.5 and 1.0, so p 0.5 selects word 2.
        for (i in weights.indices) {
            acc += weights[i] / totalWeight
            if (p < acc) {
                idx = i
                break
            }
        }

        if (idx >= 0 && idx != activity.highlight) {
            activity.highlight = idx
            activity.updateVerse()
        }

        if (activity.sheikhMicComparison) {
            activity.statusView.text =
                "SHEIKH TEST · Gold = estimated playback position, NOT recognized word"
        }

        activity.main.postDelayed(this, 90)
    }
}

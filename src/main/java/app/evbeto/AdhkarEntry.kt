/*
 * Immutable record for one adhkar item: repeats defaults to 1, and the audio and match fields
 * default to empty strings.
 */
package app.evbeto

data class AdhkarEntry(
    val id: String,
    val title: String,
    val arabic: String,
    val meaning: String,
    val latin: String,
    val source: String,
    val repeats: Int = 1,
    val audioUrl: String = "",
    val audioArabic: String = "",
    val audioCredit: String = "",
    val matchType: String = ""
)

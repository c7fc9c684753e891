/*
 * Immutable letter record holding the letter, its names, articulation text, group and articulation
 * region.
 */
package app.evbeto

data class QaidaLetter(
    val arabic: String,
    val english: String,
    val urdu: String,
    val articulationEnglish: String,
    val articulationUrdu: String,
    val group: String,
    val nameArabic: String,
    val articulationArabic: String,
    val articulationRegion: String
)

/*
 * Immutable lesson record holding titles, explanations and goals in English, Urdu and Arabic, plus
 * a list of examples.
 */
package app.evbeto

data class QaidaLesson(
    val id: Int,
    val titleEnglish: String,
    val titleUrdu: String,
    val titleArabic: String,
    val level: String,
    val explanationEnglish: String,
    val explanationUrdu: String,
    val goalEnglish: String,
    val examples: List<QaidaExample>,
    val explanationArabic: String,
    val goalArabic: String,
    val goalUrdu: String
)

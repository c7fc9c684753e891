/*
 * Trilingual question with answer options, a correct value and help text.
 */
package app.evbeto

data class QaidaQuestion(
    val questionEnglish: String,
    val questionUrdu: String,
    val options: List<String>,
    val correct: Int,
    val help: String,
    val questionArabic: String
)

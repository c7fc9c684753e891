package app.evbeto

/**
 * A single example entry of a Qaida lesson.
 *
 * @property arabic     The Arabic script form.
 * @property english    English text for the example.
 * @property urdu       Urdu text for the example.
 * @property voice      Text used for the spoken form.
 */
data class QaidaExample(
    val arabic: String,
    val english: String,
    val urdu: String,
    val voice: String,
    val group: String,
    val hint: String,
    val descriptionArabic: String,
)

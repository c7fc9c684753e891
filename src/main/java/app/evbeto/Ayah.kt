package app.evbeto

/** A single ayah of the Quran. */
data class Ayah(val surah: Int, val number: Int, val original: String)

/*
 * Carries one surah's id, its latin and english names, and count.
 */
package app.evbeto

data class Surah(val id: Int, val latin: String, val english: String, val count: Int)

/*
 * Audio reference for one chapter and ayah, with a full flag and clips.
 */
package app.evbeto

data class QaidaQuranAudio(
    val kind: String,
    val chapter: Int,
    val ayah: Int,
    val audio: String,
    val full: Boolean,
    val clips: List<String>
)

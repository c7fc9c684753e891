/*
 * Orders audio hits ascending by their word value using Kotlin's compareValues.
 */
package app.evbeto

class AudioHitWordComparator : Comparator<AcademyClassroomReciter.AudioHit> {
    override fun compare(
        a: AcademyClassroomReciter.AudioHit, b: AcademyClassroomReciter.AudioHit
    ): Int = compareValues(a.word, b.word)
}

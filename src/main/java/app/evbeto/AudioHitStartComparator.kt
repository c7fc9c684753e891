/*
 * Orders audio hits ascending by their start value using Kotlin's compareValues.
 */
package app.evbeto

class AudioHitStartComparator : Comparator<AcademyClassroomReciter.AudioHit> {
    override fun compare(
        a: AcademyClassroomReciter.AudioHit, b: AcademyClassroomReciter.AudioHit
    ): Int = compareValues(a.start, b.start)
}

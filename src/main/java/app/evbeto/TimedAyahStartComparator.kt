/*
 * Orders ReciterStudioActivity.TimedAyah values ascending by start, using start's own compareTo.
 */
package app.evbeto

private class TimedAyahStartComparator : Comparator<ReciterStudioActivity.TimedAyah> {
    override fun compare(a: ReciterStudioActivity.TimedAyah, b: ReciterStudioActivity.TimedAyah): Int = a.start.compareTo(b.start)
}

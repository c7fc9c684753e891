/*
 * Orders triples by their Int second component, with nulls sorting first.
 */
package app.evbeto

private class TripleSecondComparator : Comparator<Triple<*, *, *>> {
    override fun compare(a: Triple<*, *, *>, b: Triple<*, *, *>): Int = compareValues(a.second as Int?, b.second as Int?)
}

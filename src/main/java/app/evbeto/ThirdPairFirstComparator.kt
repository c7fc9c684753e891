/*
 * Orders triples by the Int first component of the Pair in third, with nulls sorting first.
 */
package app.evbeto

private class ThirdPairFirstComparator : Comparator<Triple<*, *, *>> {
    override fun compare(a: Triple<*, *, *>, b: Triple<*, *, *>): Int = compareValues((a.third as Pair<*, *>).first as Int?, (b.third as Pair<*, *>).first as Int?)
}

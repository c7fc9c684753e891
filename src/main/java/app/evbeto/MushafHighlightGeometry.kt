/*
 * Parses space-separated "x,y" points and groups their y values into horizontal boundaries. For
 * each band between neighbouring boundaries, it finds where a line at mid-height crosses the
 * polygon's edges. Each pair of crossings becomes a rectangle, and rectangles stacked directly on
 * one another are merged. Input outside the limits yields an empty list instead of an error.
 */
package app.evbeto

import kotlin.math.abs

/** Converts a highlight polygon into merged horizontal rectangles, one band per line. */
object MushafHighlightGeometry {
    data class Rect(val x: Float, val y: Float, val width: Float, val height: Float)
    private data class Point(val x: Float, val y: Float)

    fun rectangles(polygon: String): List<Rect> {
        if (polygon.length !in 10..8000 || !polygon.matches(Regex("[0-9.,\\s-]+"))) return emptyList()
        val points = polygon.trim().split(Regex("\\s+")).mapNotNull { raw ->
            val parts = raw.split(","); if (parts.size != 2) return@mapNotNull null
            val x = parts[0].toFloatOrNull() ?: return@mapNotNull null
            val y = parts[1].toFloatOrNull() ?: return@mapNotNull null
            // Malformed or out-of-range points are dropped one by one rather than rejecting the
            // polygon.
            if (x.isFinite() && y.isFinite() && x in -1f..1000f && y in -1f..1500f) Point(x, y) else null
        }
        if (points.size !in 4..100) return emptyList()
        // Cluster nearby y values into line boundaries.
        val boundaries = points.map { it.y }.sorted().fold(mutableListOf<MutableList<Float>>()) { groups, y ->
            if (groups.isEmpty() || abs(y - groups.last().last()) > .65f) groups += mutableListOf(y) else groups.last() += y; groups
        }.map { it.average().toFloat() }
        if (boundaries.size !in 2..36) return emptyList()
        val rectangles = mutableListOf<Rect>()
        for (i in 0 until boundaries.lastIndex) {
            val top = boundaries[i]; val bottom = boundaries[i + 1]; val height = bottom - top
            if (height < 1.5f) continue
            val probe = (top + bottom) / 2f
            val intersections = mutableListOf<Float>()
            for (j in points.indices) {
                val a = points[j]; val b = points[(j + 1) % points.size]
                if (abs(a.y - b.y) < .0001f) continue
                // The half-open test counts a vertex shared by two edges only once.
                if (probe >= minOf(a.y, b.y) && probe < maxOf(a.y, b.y)) {
                    intersections += a.x + (probe - a.y) * (b.x - a.x) / (b.y - a.y)
                }
            }
            // For example, the square 10,20 110,20 110,40 10,40 has boundaries 20 and 40. The
            // probe at 30 crosses its vertical edges at 10 and 110, which gives Rect(10, 20, 100,
            // 20).
            if (intersections.size < 2 || intersections.size % 2 != 0) continue
            intersections.sort()
            for (index in intersections.indices step 2) {
                val x = intersections[index]; val width = intersections[index + 1] - x
                if (width >= 1.5f) rectangles += Rect(x, top, width, height)
            }
        }
        if (rectangles.isEmpty() || rectangles.size > 36) return emptyList()
        val merged = mutableListOf<Rect>()
        for (rectangle in rectangles) {
            val previous = merged.lastOrNull()
            // Only the last merged rectangle is compared, so merging depends on bands being
            // produced from top to bottom.
            if (previous != null && abs(previous.x - rectangle.x) < 1.2f &&
                abs(previous.width - rectangle.width) < 1.2f &&
                abs(previous.y + previous.height - rectangle.y) < 1.2f) {
                merged[merged.lastIndex] = Rect(previous.x, previous.y, previous.width,
                    rectangle.y + rectangle.height - previous.y)
            } else merged += rectangle
        }
        return merged
    }
}

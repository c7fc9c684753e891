package app.evbeto

/**
 * One shared mark on the classroom page: a line or an oval between two corners, in page
 * coordinates normalized to 0..1. kind is the annotation_type ("circle" is an oval, "pen" is
 * skipped, anything else is a line).
 */
internal data class InkStroke(val x1: Float, val y1: Float, val x2: Float, val y2: Float, val kind: String)

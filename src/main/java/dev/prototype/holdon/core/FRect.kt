/*
 * Axis-aligned float rectangle with the geometry helpers used to compare boxes. area clamps
 * negative width or height to zero, distanceTo gives the distance from a point to the nearest
 * edge, iou gives the overlap ratio, and centerDistance compares the two centres.
 */
package dev.prototype.holdon.core

/**
 * A float rect (left/top/right/bottom).
 */
data class FRect(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    val width get() = right - left
    val height get() = bottom - top
    val centerX get() = (left + right) / 2f
    val centerY get() = (top + bottom) / 2f
    val area get() = maxOf(0f, width) * maxOf(0f, height)

    /** Distance from point (x,y) to this rect (0 if inside). */
    fun distanceTo(x: Float, y: Float): Float {
        // At most one of the outer terms is positive, so x=5 with left=10 gives dx=5, and any x
        // within the span gives 0.
        val dx = maxOf(left - x, 0f, x - right)
        val dy = maxOf(top - y, 0f, y - bottom)
        return kotlin.math.sqrt(dx * dx + dy * dy)
    }

    fun iou(o: FRect): Float {
        val iw = minOf(right, o.right) - maxOf(left, o.left)
        val ih = minOf(bottom, o.bottom) - maxOf(top, o.top)
        // Disjoint or edge-touching rects return 0 before the division.
        if (iw <= 0 || ih <= 0) return 0f
        val inter = iw * ih
        val union = area + o.area - inter
        return if (union <= 0f) 0f else inter / union
    }

    fun centerDistance(o: FRect): Float {
        val dx = centerX - o.centerX
        val dy = centerY - o.centerY
        return kotlin.math.sqrt(dx * dx + dy * dy)
    }
}

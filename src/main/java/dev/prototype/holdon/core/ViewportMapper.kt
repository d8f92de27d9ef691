/*
 * Converts upright-image coordinates to screen pixels. forImage turns an optional buffer crop into
 * an upright rectangle via Orientation.rotateRect. The mapper then scales by the larger
 * view-to-image ratio around both centers, optionally mirroring X.
 */
package dev.prototype.holdon.core

import kotlin.math.max

/**
 * Maps upright-image coordinates to screen px using fill-center scaling
 * (scale = max(viewW/iw, viewH/ih), centered). `visible` is post-rotation upright dims,
 * so this needs no rotation input -- feed it images already rotated to upright.
 */
class ViewportMapper(
    val visible: FRect,   // upright image dims
    val viewW: Float,
    val viewH: Float,
    val mirrorX: Boolean = false,
) {
    /**
     * The larger ratio makes the image cover the whole view; e.g. 100x50 into 200x200 gives scale
     * max(2, 4) = 4, so the width overflows and is cropped.
     */
    val scale: Float = max(viewW / visible.width, viewH / visible.height)

    fun mapX(x: Float): Float {
        val vx = (x - visible.centerX) * scale + viewW / 2f
        return if (mirrorX) viewW - vx else vx
    }

    fun mapY(y: Float): Float = (y - visible.centerY) * scale + viewH / 2f

    fun mapRect(r: FRect): FRect {
        val x1 = mapX(r.left); val x2 = mapX(r.right)
        // Mirroring swaps which edge lands on the left, so minOf and maxOf keep left no greater
        // than right.
        return FRect(minOf(x1, x2), mapY(r.top), maxOf(x1, x2), mapY(r.bottom))
    }

    /**
     * Strict comparisons count only real overlap, so a rect merely touching a view edge is off
     * screen.
     */
    fun isOnScreen(mapped: FRect): Boolean =
        mapped.right > 0f && mapped.bottom > 0f && mapped.left < viewW && mapped.top < viewH

    companion object {
        /** Build from a crop region of the buffer: map the crop rect into the upright frame,
         *  then fill-center-map it to this view. */
        fun forImage(
            bufW: Int, bufH: Int, rotationDeg: Int, cropBuffer: FRect?,
            viewW: Float, viewH: Float, mirrorX: Boolean,
        ): ViewportMapper {
            // A null crop means the whole buffer is used.
            val crop = cropBuffer ?: FRect(0f, 0f, bufW.toFloat(), bufH.toFloat())
            val upright = Orientation.rotateRect(crop, bufW, bufH, rotationDeg)
            return ViewportMapper(upright, viewW, viewH, mirrorX)
        }
    }
}

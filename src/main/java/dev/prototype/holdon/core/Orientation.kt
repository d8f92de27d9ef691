/*
 * Maps a rectangle of a camera buffer into the upright frame, given the clockwise rotation
 * (0, 90, 180 or 270 degrees) that makes the buffer upright.
 */
package dev.prototype.holdon.core

object Orientation {
    fun rotateRect(crop: FRect, bufW: Int, bufH: Int, rotationDeg: Int): FRect {
        val w = bufW.toFloat(); val h = bufH.toFloat()
        return when (((rotationDeg % 360) + 360) % 360) {
            0 -> crop
            90 -> FRect(h - crop.bottom, crop.left, h - crop.top, crop.right)
            180 -> FRect(w - crop.right, h - crop.bottom, w - crop.left, h - crop.top)
            270 -> FRect(crop.top, w - crop.right, crop.bottom, w - crop.left)
            else -> throw IllegalArgumentException("rotation $rotationDeg")
        }
    }
}

/*
 * Checks the Japanese text helpers and the rectangle, rotation and viewport mapping the engine and
 * HUD rely on, each with worked numbers.
 */
package dev.prototype.holdon.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Text identity and the geometry the engine and the HUD mapping rest on. */
class TextAndGeometryTest {
    @Test
    fun japaneseTextDetectionNormalizationAndSimilarity() {
        assertTrue(JapaneseText.containsJapanese("OPEN 営業"))
        // Half-width katakana counts as Japanese, and normalize makes it equal to the full-width
        // form.
        assertTrue(JapaneseText.containsJapanese("ｴｲｷﾞｮｳ"))
        assertFalse(JapaneseText.containsJapanese("OPEN 24h"))
        assertEquals(JapaneseText.normalize("エイギョウ"), JapaneseText.normalize("ｴｲｷﾞｮｳ"))
        // Spaces and the newline are removed.
        assertEquals("営業中", JapaneseText.normalize(" 営業 中\n"))
        // Two empty strings count as identical; partly shared text gives a fraction, and text with
        // no characters in common gives 0.
        assertEquals(1f, JapaneseText.similarity("", ""), 0f)
        assertEquals(2f / 3, JapaneseText.similarity("営業中", "営業"), 1e-6f)
        assertEquals(0f, JapaneseText.similarity("営業", "出口"), 0f)
    }

    @Test
    fun rotateRectMapsABufferCropIntoTheUprightFrame() {
        val crop = FRect(10f, 20f, 30f, 60f)
        assertEquals(crop, Orientation.rotateRect(crop, 100, 200, 0))
        // With a 90° turn the upright frame is 200 × 100: left = 200 − 60, top = 10, right = 200 −
        // 20, bottom = 30. At 180° the crop mirrors to 100 − 30, 200 − 60, 100 − 10, 200 − 20, and
        // at −90° it becomes 20, 100 − 30, 60, 100 − 10. Angles that are not multiples of 90
        // throw.
        assertEquals(FRect(140f, 10f, 180f, 30f), Orientation.rotateRect(crop, 100, 200, 90))
        assertEquals(FRect(70f, 140f, 90f, 180f), Orientation.rotateRect(crop, 100, 200, 180))
        assertEquals(FRect(20f, 70f, 60f, 90f), Orientation.rotateRect(crop, 100, 200, -90))
        assertThrows(IllegalArgumentException::class.java) { Orientation.rotateRect(crop, 100, 200, 45) }
    }

    @Test
    fun viewportMapperFillsTheViewAroundTheCentreAndMirrors() {
        // Upright 200 × 100 fills 400 × 400 at scale max(400/200, 400/100) = 4, so the 800-wide
        // image is centred at x = −200.
        val m = ViewportMapper.forImage(100, 200, 90, null, 400f, 400f, mirrorX = false)
        assertEquals(4f, m.scale)
        assertEquals(FRect(-200f, 0f, 600f, 400f), m.mapRect(FRect(0f, 0f, 200f, 100f)))
        val mirrored = ViewportMapper(FRect(0f, 0f, 200f, 100f), 400f, 400f, mirrorX = true)
        // Without the mirror, x 0..50 maps to −200..0; the mirror x' = 400 − x turns that into
        // 400..600, which only touches the view's edge and is not on screen.
        val touching = mirrored.mapRect(FRect(0f, 0f, 50f, 100f))
        assertEquals(FRect(400f, 0f, 600f, 400f), touching)
        assertFalse(mirrored.isOnScreen(touching))
        assertTrue(mirrored.isOnScreen(mirrored.mapRect(FRect(0f, 0f, 60f, 100f))))
    }

    @Test
    fun rectOverlapDistanceAndArea() {
        val a = FRect(0f, 0f, 10f, 10f)
        // The overlap is 25 and the union is 100 + 100 − 25 = 175, giving 1/7; rectangles that
        // only share an edge give 0.
        assertEquals(1f / 7, a.iou(FRect(5f, 5f, 15f, 15f)), 1e-6f)
        assertEquals(0f, a.iou(FRect(10f, 0f, 20f, 10f)), 0f)
        // The nearest point is the corner (10, 10), which is 3 and 4 away, so the distance is 5; a
        // point inside gives 0.
        assertEquals(5f, a.distanceTo(13f, 14f), 0f)
        assertEquals(0f, a.distanceTo(5f, 5f), 0f)
        // A rectangle with its right and bottom before its left and top has area 0, not 25.
        assertEquals(0f, FRect(5f, 5f, 0f, 0f).area, 0f)
    }
}

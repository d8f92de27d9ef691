/*
 * Builds a deterministic replay scenario. scene places four fixed blocks moved by an offset, with
 * opposite jitter on A and B, and demo samples that scene every 100 ms along a piecewise path.
 * demo also adds two injected frames and PIN and UNPIN actions. Glossary keys go through
 * JapaneseText.normalize, so lookups must use normalized text.
 */
package dev.prototype.holdon.core

/**
 * The deterministic synthetic sign and the demo scenario. The sign uses
 * Japanese text, plus one Latin control block.
 */
object Fixtures {
    const val A = "営業中"
    const val B = "本日のおすすめ"
    const val C = "出口は右です"

    /** Mock translations keyed by normalized text. */
    val glossary: Map<String, String> = mapOf(
        JapaneseText.normalize(A) to "Open for business",
        JapaneseText.normalize(B) to "Today's recommendation",
        JapaneseText.normalize(C) to "The exit is on the right",
    )

    // Baseline boxes in a 960x1280 frame.
    private val boxA = FRect(330f, 560f, 630f, 680f)
    private val boxB = FRect(120f, 200f, 560f, 300f)
    private val boxC = FRect(560f, 950f, 900f, 1050f)
    private val boxNoise = FRect(40f, 1100f, 300f, 1160f) // "OPEN 24h" control

    private fun shift(r: FRect, dx: Float, dy: Float) =
        FRect(r.left + dx, r.top + dy, r.right + dx, r.bottom + dy)

    /** A scene: the sign drawn at (dx,dy) with [jitter]. */
    fun scene(dx: Float, dy: Float, jitter: Float = 0f): List<DetectedBlock> = listOf(
        DetectedBlock(A, shift(boxA, dx + jitter, dy - jitter)),
        DetectedBlock(B, shift(boxB, dx - jitter, dy + jitter)),
        DetectedBlock(C, shift(boxC, dx, dy)),
        DetectedBlock("OPEN 24h", shift(boxNoise, dx, dy)),
    )

    private fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t

    /** The demo: the sign moves, holds, is pinned, moves again and is unpinned,
     *  with a wrong-epoch and an out-of-order frame injected. */
    fun demo(): ReplayScenario {
        val frames = mutableListOf<ReplayFrame>()
        var t = 0L
        var i = 0
        // The bound is inclusive, so the loop yields 53 regular frames (0 to 5200 in steps of 100)
        // plus the two injected ones.
        while (t <= 5200L) {
            val p: Pair<Float, Float> = when {
                t < 1200 -> 0f to 0f
                // The offset interpolates linearly over 600 ms, so t=1500 gives v=0.5 and an
                // offset of (70,195).
                t < 1800 -> { val v = (t - 1200) / 600f; lerp(0f, 140f, v) to lerp(0f, 390f, v) }
                t < 2800 -> 140f to 390f
                // Over 1000 ms the offset moves to (-250,-360), so t=3300 gives (-55,15).
                t < 3800 -> { val v = (t - 2800) / 1000f; lerp(140f, -250f, v) to lerp(390f, -360f, v) }
                else -> -250f to -360f
            }
            val (dx, dy) = p
            // The sign flips each frame, so A and B shift 2 px in opposite diagonal directions.
            val jitter = if (i % 2 == 0) 2f else -2f
            frames.add(ReplayFrame(t, scene(dx, dy, jitter)))

            // inject a wrong-epoch frame with a large offset
            if (t == 1000L) {
                // t+10 puts the injected frame after this tick's normal frame and before the next
                // tick.
                frames.add(ReplayFrame(t + 10, scene(500f, 500f, 0f), FrameKind.WRONG_EPOCH))
            }
            // inject an out-of-order frame
            if (t == 1500L) {
                frames.add(ReplayFrame(t + 10, scene(-300f, 0f, 0f), FrameKind.OUT_OF_ORDER))
            }
            t += 100L; i++
        }
        // PIN lands at 2800, as the second move starts, and UNPIN at 3800, as it ends.
        return ReplayScenario(
            "demo", 960, 1280, frames,
            listOf(ReplayAction(2800L, ReplayActionType.PIN), ReplayAction(3800L, ReplayActionType.UNPIN)),
            5400L, glossary,
        )
    }
}

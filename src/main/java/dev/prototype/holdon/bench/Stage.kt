/*
 * Names the timestamps a Trial may hold; CSV columns follow this declaration order.
 */
package dev.prototype.holdon.bench

/** The timestamp contract: twelve stages, fixed order. */
enum class Stage {
    TRIAL_START, CAPTURE_REQUEST, FRAME_CALLBACK, OCR_END, OUTLINE_SUBMIT, LOCK_END,
    XLATE_REQUEST, XLATE_END, PHONE_SCREEN_DRAWN, HUD_SUBMIT, SDK_CALL_RESULT, OPTICAL_ONSET,
}

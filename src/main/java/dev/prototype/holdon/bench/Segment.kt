/*
 * Pairs a start and end Stage for each latency segment. TrialRecorder.stats measures each segment
 * as the to stamp minus the from stamp, in milliseconds, per trial.
 */
package dev.prototype.holdon.bench

enum class Segment(val from: Stage, val to: Stage) {
    CAPTURE_TO_FRAME(Stage.CAPTURE_REQUEST, Stage.FRAME_CALLBACK),
    FRAME_TO_OCR(Stage.FRAME_CALLBACK, Stage.OCR_END),
    XLATE(Stage.XLATE_REQUEST, Stage.XLATE_END),
    HUD_TO_SDK_RESULT(Stage.HUD_SUBMIT, Stage.SDK_CALL_RESULT),
    HUD_TO_OPTICAL(Stage.HUD_SUBMIT, Stage.OPTICAL_ONSET),
    TRIGGER_TO_HUD(Stage.TRIAL_START, Stage.HUD_SUBMIT),
    TRIGGER_TO_PHONE_SCREEN(Stage.TRIAL_START, Stage.PHONE_SCREEN_DRAWN),
}

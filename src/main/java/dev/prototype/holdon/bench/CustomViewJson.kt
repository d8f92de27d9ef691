/*
 * Builds the JSON custom-view content the glasses show: the calibration card that opens a session
 * and the update that replaces its body text.
 */
package dev.prototype.holdon.bench

import org.json.JSONArray
import org.json.JSONObject

object CustomViewJson {
    private const val BODY_ID = "body"

    private fun text(id: String, text: String, size: String) = JSONObject()
        .put("type", "TextView")
        .put("props", JSONObject().put("id", id).put("text", text).put("textSize", size).put("textColor", "#FF00FF00"))

    /** A centred card with a title and the body that updateBody replaces. */
    fun calibrationCard(): String = JSONObject()
        .put("type", "LinearLayout")
        .put("props", JSONObject().put("layout_width", "match_parent").put("layout_height", "match_parent")
            .put("orientation", "vertical").put("gravity", "center"))
        .put("children", JSONArray().put(text("title", "HoldOn calibration", "16sp")).put(text(BODY_ID, "+", "24sp")))
        .toString()

    /** An update of the body's text, escaped as JSON. */
    fun updateBody(text: String): String = JSONArray()
        .put(JSONObject().put("action", "update").put("id", BODY_ID).put("props", JSONObject().put("text", text)))
        .toString()
}

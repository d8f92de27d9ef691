package com.qualerix.cxr.link.utils

/** Device info reported by the glasses as JSON and read with Gson. */
class GlassInfo {
    var screenOn: Boolean = false
}

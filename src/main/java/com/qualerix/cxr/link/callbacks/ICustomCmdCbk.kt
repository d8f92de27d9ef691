package com.qualerix.cxr.link.callbacks

/** App-side listener for custom command results. */
interface ICustomCmdCbk {
    fun onCustomCmdResult(cmd: String?, payload: ByteArray?)
}

package com.qualerix.cxr.link.callbacks

/** App-side listener for the custom view shown on the glasses. */
interface ICustomViewCbk {
    fun onCustomViewOpened()
    fun onCustomViewClosed()
    fun onCustomViewIconsSent()
    fun onCustomViewUpdated()
    fun onCustomViewError(errorCode: Int, errorMessage: String?)
}

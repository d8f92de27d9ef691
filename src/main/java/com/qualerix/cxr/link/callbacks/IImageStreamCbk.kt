package com.qualerix.cxr.link.callbacks

/** App-side listener for photos taken on the glasses. */
interface IImageStreamCbk {
    fun onImageReceived(bytes: ByteArray?)
    fun onImageError(errorCode: Int, errorMessage: String?)
}

/*
 * Wraps the native handle of one received message; end passes it on, and otherwise the finalizer
 * releases it.
 */
package com.qualerix.cxr;

class ReplyImpl implements CXRServiceBridge.Reply {
    private long nativeData = 0;

    public ReplyImpl(long nativeData) {
        this.nativeData = nativeData;
    }

    @Override
    public void finalize() {
        if (nativeData != 0) {
            nativeReleaseData(nativeData);
        }
    }

    @Override
    public void end(Caps caps) {
        nativeEnd(nativeData, caps);
        // Zeroing after nativeEnd keeps finalize from releasing the handle a second time.
        nativeData = 0;
    }

    private native void nativeEnd(long nativeData, Caps caps);
    private native void nativeReleaseData(long nativeData);
}

package com.qualerix.sprite.aiapp.externalapp;

interface ICustomViewCallback {
    void onCustomViewOpened();
    void onCustomViewClosed();
    void onCustomViewIconsSent();
    void onCustomViewUpdated();
    void onCustomViewError(int errorCode, String errorMessage);
}

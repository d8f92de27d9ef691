package com.qualerix.sprite.aiapp.externalapp;

interface IImageStreamCallback {
    void onImageReceived(in byte[] bytes);
    void onImageError(int errorCode, String errorMessage);
}

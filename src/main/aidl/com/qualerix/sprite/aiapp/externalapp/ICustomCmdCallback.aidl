package com.qualerix.sprite.aiapp.externalapp;

interface ICustomCmdCallback {
    void onCustomCmdResult(String cmd, in byte[] payload);
}

package com.qualerix.sprite.aiapp.externalapp;

interface IAiEventCallback {
    void onAiKeyDown();
    void onAiKeyUp();
    void onAiExit();
    void onGlassAppResumeChange(String packageName, String activityName);
    void onInterruptAiWake(boolean isInterrupt);
}

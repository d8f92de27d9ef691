package com.qualerix.sprite.aiapp.externalapp;

interface IGlassAppCallback {
    void onInstallAppResult(boolean succ);
    void onUnInstallAppResult(boolean succ);
    void onOpenAppResult(boolean succ);
    void onStopAppResult(boolean succ);
    void onQueryAppResult(String pkgName, boolean installed);
}

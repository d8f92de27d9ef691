package com.qualerix.sprite.aiapp.externalapp;

interface IDeviceStatusCallback {
    void onDeviceConnectChanged(boolean isConnect);
    void onDisconnectByServer();
    void onWearingStatusNotify(boolean isWearing);
    void onCurrentScenesNotify(String scenes);
    void onDeviceInfoNotifiy(String infoJson);
}

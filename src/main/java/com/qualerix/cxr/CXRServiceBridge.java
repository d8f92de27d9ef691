/*
 * Bridges a native messaging layer to Java callbacks. The static initializer loads the JNI library
 * and the constructor initializes it; after that, subscriptions, status events and audio
 * recordings are routed through three separately locked pieces of state. Message callbacks are
 * looked up by name in the subscription map under that map's own monitor and run outside it.
 * Connection status is guarded by the instance monitor and held in deviceState until a listener is
 * set. Audio recordings move from a pending map keyed by a local id to an active map keyed by a
 * service id, and both maps are guarded by the active map's monitor.
 */
package com.qualerix.cxr;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * CXR-S (CXR-Service) SDK
 * CXR-S 桥接模块
 *
 */
public class CXRServiceBridge {

    /**
     *
     * 参数不正确
     *
     */
    public static final int EINVAL = -1;

    /**
     *
     * 已经存在
     *
     */
    public static final int EDUP = -2;

    public static final int EFAULT = -3;

    /**
     *
     * 忙碌
     *
     */
    public static final int EBUSY = -4;

    /**
     *
     * 接收消息的回调函数
     *
     */
    public interface MsgCallback {

        /**
         *
         * CXR-S收到CXR-M消息时会回调此函数
         *
         * @param name 收到消息的名称
         * @param caps 收到消息的附带数据
         * @param value 收到的消息二进制数据
         *
         */
        public void onReceive(String name, Caps caps, byte[] value);
    }

    /**
     *
     * 收到消息之后回复的接口
     *
     */
    public interface Reply {

        /**
         *
         * 回复消息，每个消息只能回复一次
         *
         * @param caps 回复消息的附带数据
         *
         */
        public void end(Caps caps);
    }

    /**
     *
     * 接受消息并需要回复的回调函数
     *
     */
    public interface MsgReplyCallback {

        /**
         *
         * CXR-S收到CXR-M消息时会回调此函数
         *
         * @param name 收到消息的名称
         * @param caps 收到消息的附带数据
         * @param value 收到的消息二进制数据
         * @param reply 回复消息的接口
         *
         */
        public void onReceive(String name, Caps caps, byte[] value, Reply reply);
    }

    /**
     *
     * 启动音频请求的回调函数
     *
     */
    public interface AudioRecordCallback {

        /**
         *
         * 音频采集开始的回调
         *
         * @param codec 音频编码
         * @param channels 声道数
         *
         */
        public void onStart(int codec, int channels);

        /**
         *
         * 收到音频数据的回调
         *
         * @param value 音频数据
         * @param length 音频数据字节数
         *
         */
        public void onData(byte[] value, int length);

        /**
         *
         * 音频结束的回调
         *
         */
        public void onStop();
    }

    /**
     * AudioWorker parameter
     */
    public static class AudioRecordParam {

        /**
         * denoise mode
         */
        public int denoiseMode = 2;

        /**
         * enable aec ?
         */
        public boolean qualerixDtlnAEC = false;

        /**
         * enable beamforming ?
         */
        public boolean qualerixBF = false;

        /**
         * These defaults (denoiseMode 2, both flags false) are what openAudioRecord sends when it
         * is given a null parameter.
         */
        public AudioRecordParam() {}

        public AudioRecordParam(int mode, boolean aec, boolean bf) {
            denoiseMode = mode;
            qualerixDtlnAEC = aec;
            qualerixBF = bf;
        }
    };

    /**
     *
     * CXR-S与CXR-M的状态回调函数，只有注册该回调才能收到相关的状态通知
     *
     */
    public interface StatusListener {

        /**
         * 未知的手机类型
         * DeviceType Unknown
         */
        public final static int DEVICE_TYPE_UNKNOWN = 0;

        /**
         * 安卓系统的手机
         * DeviceType Android
         */
        public final static int DEVICE_TYPE_ANDROID = 1;

        /**
         * 苹果手机GATT通道
         * DeviceType iOS GATT
         */
        public final static int DEVICE_TYPE_IOS_GATT = 2;

        /**
         * 苹果手机MFI通道
         * DeviceType iOS MFI
         */
        public final static int DEVICE_TYPE_IOS_MFI = 3;

        /**
         *
         * 手机连接成功之后会回到此函数，返回手机的信息
         *
         * @param mac 手机的蓝牙MAC地址
         * @param name 手机名称
         * @param type 手机类型，DEVICE_TYPE_*
         *
         */
        public void onConnected(String mac, String name, int type);

        /**
         *
         * 手机断开连接会回调此函数
         *
         */
        public void onDisconnected();

        /**
         *
         * 手机正在连接的时候回调此函数
         *
         * @param mac 手机的蓝牙MAC地址
         * @param name 手机名称
         * @param type 手机类型，DEVICE_TYPE_*
         *
         */
        public void onConnecting(String mac, String name, int type);

        /**
         *
         * ARTC网络质量状态回调
         *
         * @param health 网络质量
         * @param reset 是否重置
         *
         */
        public void onARTCStatus(float health, boolean reset);

        /**
         *
         * 切换Rokid账号时调用
         *
         * @param key 账号
         *
         */
        public void onQualerixAccountChanged(String key);

        /**
         *
         * 环境噪音信息
         *
         * @param noise 噪音等级
         *
         */
        public void onAudioNoise(float noise);
    }

    /**
     * Maps each subscribed name to exactly one callback, either a MsgCallback or a
     * MsgReplyCallback, and onMsgReceive dispatches on which of the two it holds. It is locked on
     * the map itself, not on the bridge.
     */
    private Map<String, Object> subscriptions = new HashMap<>();
    /**
     * Guarded by the bridge's own monitor, as are deviceState and every status delivery, so
     * changing the listener cannot interleave with an event being delivered.
     */
    private StatusListener statusCallback = null;

    /**
     * Records a connection event seen while no listener was set. State is 0 for disconnected, 1
     * for connecting and 2 for connected, matching the replay in setStatusListener.
     */
    private static class DeviceState {
        public String mac;
        public String name;
        public int type;
        public int state = 0;

        public DeviceState() {
        }

        public DeviceState(String mac, String name, int type, int state) {
            this.mac = mac;
            this.name = name;
            this.type = type;
            this.state = state;
        }
    }

    /**
     * Holds only the most recent buffered event, because each new event replaces it. For example,
     * connecting then connected before any listener exists leaves state 2, so the listener later
     * receives only onConnected.
     */
    private DeviceState deviceState = null;

    /**
     * Callbacks whose recording was requested but has not yet been given a service id, keyed by
     * the local id from openAudioRecord.
     */
    private SparseArray<AudioRecordCallback> pendingAudioRecordCallbacks = new SparseArray<>();
    /**
     * Callbacks of recordings that have a service id; start, data and stop events look them up by
     * that id. This map's monitor also guards the pending map and audioRecordId.
     */
    private SparseArray<AudioRecordCallback> audioRecordCallbacks = new SparseArray<>();
    /**
     * Last local id handed out. It is incremented before use, so the first recording gets id 1.
     */
    private int audioRecordId = 0;

    static {
        // Runs once when the class loads, before any constructor, so the native methods are bound
        // before nativeInitialize is called.
        System.loadLibrary("cxr-bridge-jni");
    }

    public CXRServiceBridge() {
        nativeInitialize();
    }

    /**
     *
     * 注册状态监听器，监听与CXR-M的连接状态
     *
     * @param cb 回调对象
     *
     */
    public synchronized void setStatusListener(StatusListener cb) {
        statusCallback = cb;

        // replay the state that arrived before a listener was set
        if (deviceState != null && statusCallback != null) {
            // These codes match those written by onDeviceDisconnected (0), onDeviceConnecting (1)
            // and onDeviceConnected (2).
            if (deviceState.state == 0) {
                statusCallback.onDisconnected();
            } else if (deviceState.state == 1) {
                statusCallback.onConnecting(deviceState.mac, deviceState.name, deviceState.type);
            } else if (deviceState.state == 2) {
                statusCallback.onConnected(deviceState.mac, deviceState.name, deviceState.type);
            }

            // Cleared after replay so a later listener does not receive the same event twice. A
            // null listener skips this block and leaves any buffered event for the next listener.
            deviceState = null;
        }
    }

    /**
     *
     * 订阅消息接口（不需要回复消息的消息请求）
     *
     * @param name 订阅的消息名称
     * @param cb 收到消息的回调
     * @return 0=订阅成功
     *
     */
    public int subscribe(String name, MsgCallback cb) {
        return subscribeInner(name, cb);
    }

    /**
     *
     * 订阅消息接口（需要回复消息的消息请求）
     *
     * @param name 订阅的消息名称
     * @param cb 收到消息的回调
     * @return 0=订阅成功
     *
     */
    public int subscribe(String name, MsgReplyCallback cb) {
        return subscribeInner(name, cb);
    }

    /**
     * Shared by both subscribe overloads. A null name or callback gives EINVAL, and a name already
     * registered gives EDUP without replacing its callback. putIfAbsent makes the check and the
     * insert one step under the map's lock, so nativeSubscribe runs only for a name's first
     * registration.
     */
    private int subscribeInner(String name, Object cb) {
        if (name == null || cb == null) {
            return EINVAL;
        }

        synchronized (subscriptions) {
            Object r = subscriptions.putIfAbsent(name, cb);

            if (r != null) {
                return EDUP;
            }

            nativeSubscribe(name);
            return 0;
        }
    }

    /**
     *
     * 发送消息接口
     *
     * @param name 发送的消息名称
     * @param caps 附带的消息数据
     * @param value 消息二进制数据
     * @return 0=发送成功
     *
     */
    public int sendMessage(String name, Caps caps, byte[] value) {
        // A null value is sent as offset 0 and length 0 instead of being dereferenced.
        return sendMessage(name, caps, value, 0, value == null ? 0 : value.length);
    }

    /**
     *
     * 发送消息接口
     *
     * @param name 发送的消息名称
     * @param caps 附带的消息数据
     * @param value 消息二进制数据
     * @param offset 消息二进制数据的偏移
     * @param length 消息二进制数据的大小
     * @return 0=发送成功
     *
     */
    public native int sendMessage(String name, Caps caps, byte[] value, int offset, int length);

    public native int sendMessage(String name, Caps caps);

    /**
     *
     * 请求启动音频录制
     *
     * @param codec 音频编码
     * @param longMod 录制模式
     * @param param 录制参数，为null时使用默认参数
     * @param cb 音频数据回调
     *
     */
    public void openAudioRecord(int codec, int longMod, AudioRecordParam param, AudioRecordCallback cb) {
        // The id is chosen and the callback stored under the same lock, before
        // nativeOpenAudioRecord is called, so a service id later reported for this request finds
        // its callback already waiting.
        int id = 0;

        synchronized (audioRecordCallbacks) {
            id = audioRecordId + 1;
            audioRecordId = id;

            // With a null callback nothing is stored, so when the service id for this request is
            // reported, onAudioRecordId finds no callback and closes that recording at once.
            if (cb != null) {
                pendingAudioRecordCallbacks.put(id, cb);
            }
        }

        // Called outside the lock; a null param is replaced by a fresh default AudioRecordParam.
        nativeOpenAudioRecord(id, codec, longMod, param != null ? param : new AudioRecordParam());
    }

    private native void nativeOpenAudioRecord(int id, int codec, int longMod, AudioRecordParam param);

    /**
     *
     * 关闭对应的音频录制
     *
     * @param cb {@link #openAudioRecord} 的回调对象
     *
     */
    public void closeAudioRecord(AudioRecordCallback cb) {
        synchronized (audioRecordCallbacks) {
            // Recordings that already have a service id are searched first. Closing one goes
            // through nativeCloseAudioRecord and leaves the callback registered until
            // onAudioRecordStop removes it. A still-pending callback only has its entry dropped,
            // so the service id that arrives later is closed by onAudioRecordId. An unknown
            // callback is ignored.
            int id = getAudioRecordId(audioRecordCallbacks, cb);

            if (id < 0) {
                id = getAudioRecordId(pendingAudioRecordCallbacks, cb);

                if (id >= 0) {
                    pendingAudioRecordCallbacks.remove(id);
                }

                return;
            }

            nativeCloseAudioRecord(id);
        }
    }

    private native void nativeCloseAudioRecord(int id);

    /**
     *
     * 启动CXR-M的音频流（录制）
     *
     * @param codec 音频编码
     * @param longMod 录制模式
     * @param intent 标识符
     * @param param 录制参数
     * @return 结果码
     *
     */
    public native int startAudioStream(int codec, int longMod, String intent, AudioRecordParam param);

    /**
     *
     * 停止CXR-M的音频流（录制）
     *
     * @param intent 标识符
     *
     */
    public native void stopAudioStream(String intent);

    /**
     *
     * 拉起APP系统，启动CXR-M
     *
     */
    public native void appLaunch();

    /**
     *
     * 断开CXR-M连接
     *
     */
    public native void disconnectCXRDevice();

    /**
     *
     * 发送ARTC音视频帧
     *
     * @param value 帧的二进制数据
     * @param offset 偏移
     * @param length 长度
     * @param artc 帧标志
     * @param ts 时间戳
     *
     */
    public native int sendARTCFrame(byte[] value, int offset, int length, boolean artc, long ts);

    /**
     *
     * 启动蓝牙配对
     *
     * @param port 配对参数
     *
     */
    public native void startBTPairing(int port);

    /**
     * Returns true when the reply was handed to a MsgReplyCallback.
     */
    private boolean onMsgReceive(String name, Caps caps, byte[] value, long nativeData) {
        Object cb;

        // The map lock is held only while reading, and the callback runs after it is released, so
        // a slow handler does not block subscribe or other lookups. A name with no subscription
        // returns false without touching nativeData.
        synchronized (subscriptions) {
            cb = subscriptions.get(name);

            if (cb == null) {
                return false;
            }
        }

        // A MsgCallback returns before any ReplyImpl exists, so nativeData is not wrapped on this
        // path.
        if (cb instanceof MsgCallback) {
            MsgCallback callback = (MsgCallback)cb;
            callback.onReceive(name, caps, value);
            return false;
        }

        // From here the ReplyImpl owns nativeData: end passes it on, and otherwise its finalizer
        // releases it.
        Reply reply = new ReplyImpl(nativeData);

        if (cb instanceof MsgReplyCallback) {
            MsgReplyCallback callback = (MsgReplyCallback)cb;
            callback.onReceive(name, caps, value, reply);
            return true;
        }

        return false;
    }

    /**
     * Connection events are delivered while holding the bridge's monitor. With no listener, the
     * event is stored in deviceState for replay instead of being lost.
     */
    private void onDeviceConnected(String mac, String name, int type) {
        synchronized (this) {
            if (statusCallback != null) {
                statusCallback.onConnected(mac, name, type);
            } else {
                deviceState = new DeviceState(mac, name, type, 2);
            }
        }
    }

    private void onDeviceDisconnected() {
        synchronized (this) {
            if (statusCallback != null) {
                statusCallback.onDisconnected();
            } else {
                // The no-argument DeviceState has state 0 and null mac and name, which
                // setStatusListener replays as onDisconnected.
                deviceState = new DeviceState();
            }
        }
    }

    private void onDeviceConnecting(String mac, String name, int type) {
        synchronized (this) {
            if (statusCallback != null) {
                statusCallback.onConnecting(mac, name, type);
            } else {
                deviceState = new DeviceState(mac, name, type, 1);
            }
        }
    }

    /**
     * Unlike connection events, health, account and noise events are dropped when no listener is
     * set; nothing is buffered for them.
     */
    private void onARTCHealth(float health, boolean reset) {
        synchronized (this) {
            if (statusCallback != null) {
                statusCallback.onARTCStatus(health, reset);
            }
        }
    }

    private void onQualerixAccountChanged(String key) {
        synchronized (this) {
            if (statusCallback != null) {
                statusCallback.onQualerixAccountChanged(key);
            }
        }
    }

    private void onAudioNoise(float noise) {
        synchronized (this) {
            if (statusCallback != null) {
                statusCallback.onAudioNoise(noise);
            }
        }
    }

    /**
     * Scans the array linearly for the callback object and returns the key of the first matching
     * entry, or -1 when it is absent. If one callback object is used for two recordings, only the
     * entry found first is returned.
     */
    private int getAudioRecordId(SparseArray<AudioRecordCallback> arr, AudioRecordCallback cb) {
        int idx = arr.indexOfValue(cb);

        if (idx < 0) {
            return -1;
        }

        return arr.keyAt(idx);
    }

    /**
     * Moves a pending callback from its local id to the service id. For example, if
     * openAudioRecord issued local id 3 and the service reports 17, the callback is stored under
     * 17 and removed under 3, so start, data and stop for 17 reach it. If id 3 has no callback,
     * because none was given or closeAudioRecord removed it, recording 17 is closed instead.
     */
    private void onAudioRecordId(int id, int serviceId) {
        synchronized (audioRecordCallbacks) {
            AudioRecordCallback cb = pendingAudioRecordCallbacks.get(id);

            if (cb == null) {
                nativeCloseAudioRecord(serviceId);
                return;
            }

            audioRecordCallbacks.put(serviceId, cb);
            pendingAudioRecordCallbacks.remove(id);
        }
    }

    /**
     * Each audio event looks up its callback under the lock and invokes it after releasing the
     * lock, so the lock is never held while user code runs. Events for unknown ids are ignored.
     */
    private void onAudioRecordStart(int id, int codec, int channels) {
        AudioRecordCallback cb;

        synchronized (audioRecordCallbacks) {
            cb = audioRecordCallbacks.get(id);
        }

        if (cb != null) {
            cb.onStart(codec, channels);
        }
    }

    private void onAudioRecordData(int id, byte[] value, int length) {
        AudioRecordCallback cb;

        synchronized (audioRecordCallbacks) {
            cb = audioRecordCallbacks.get(id);
        }

        if (cb != null) {
            cb.onData(value, length);
        }
    }

    /**
     * The entry is removed before onStop is called, so the callback receives nothing more for this
     * id and closeAudioRecord no longer finds it.
     */
    private void onAudioRecordStop(int id) {
        AudioRecordCallback cb;

        synchronized (audioRecordCallbacks) {
            cb = audioRecordCallbacks.get(id);
            audioRecordCallbacks.remove(id);
        }

        if (cb != null) {
            cb.onStop();
        }
    }

    private native void nativeInitialize();

    private native void nativeSubscribe(String name);
}

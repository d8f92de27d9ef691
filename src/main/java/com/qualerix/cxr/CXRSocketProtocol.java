/*
 * Runs a framed protocol over a Bluetooth socket, with framing and message handling done by a
 * native handle. run stores the socket and callback, creates the handle unless one was supplied to
 * the constructor, and opens the streams. It then optionally authenticates and starts a read loop
 * that feeds every received chunk to the native handle, either on a new thread or on the caller's
 * thread. Most send, request and audio methods check that handle, and the sending ones also check
 * the socket, before passing through to native code. When the loop ends it clears the socket and,
 * for a handle it created, destroys the handle under the instance lock.
 */
package com.qualerix.cxr;

import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;

/**
 *
 * CXR Socket 协议，主要用于通讯协议的构建
 *
 */
public class CXRSocketProtocol {
    /**
     * One entry of the arrays returned by getClientList and passed to onClientList.
     */
    public static class ClientInfo {
        public String mac;
        public int status;
        public String customInfo;
    }

    /**
     * Options for run. Passing null instead of a Parameter makes run synchronous and skips
     * nativeAuth. A Parameter with default fields runs asynchronously and authenticates with a
     * null customInfo.
     */
    public static class Parameter {
        public boolean async = true;           //!< should running this funtion async, default is true
        public String customInfo = null;       //!< custom information used for auth
    }

    /**
     * Has the same fields and defaults as the bridge's AudioRecordParam. It is passed to
     * nativeOpenAudioRecord as given, with no null substitution here.
     */
    public static class AudioRecordParam {
        public int denoiseMode = 2;

        public boolean qualerixDtlnAEC = false;

        public boolean qualerixBF = false;

        public AudioRecordParam() {}

        public AudioRecordParam(int mode, boolean aec, boolean bf) {
            denoiseMode = mode;
            qualerixDtlnAEC = aec;
            qualerixBF = bf;
        }
    };

    /**
     *
     * Callback methods
     *
     */
    public interface Callback {

        /**
         *
         * socket 断开
         *
         */
        public void onDisconnect();

        /**
         *
         * socket 协议消息
         *
         * @param ty 消息名称
         * @param args 消息参数
         * @param value 消息二进制数据
         *
         */
        public void onReceived(String ty, Caps args, byte[] value);

        /**
         *
         * socket 协议通知
         *
         * @param ty 通知名称
         * @param args 通知内容
         *
         */
        public void onNotify(String ty, Caps args);

        /**
         *
         * socket 协议通知
         *
         * @param status 状态
         * @param mac 地址
         * @param customInfo 自定义信息
         *
         */
        public void onActiveStatus(int status, String mac, String customInfo);

        /**
         *
         * socket 客户端消息
         *
         */
        public void onClientList(ClientInfo[] list);

        /**
         *
         * socket 协议请求的回复
         *
         * @param reqid 请求id
         * @param info 返回的信息
         *
         */
        public void onResponse(int reqid, Caps info);

        /**
         *
         * 移除客户端结果
         * 
         * @param result >=0 成功，其他失败
         * @param mac 地址
         * 
         */
        public void onRemoveClientResult(int result, String mac);

        /**
         *
         * 启动音频的回调
         *
         * @param id 音频流id
         * @param codec 音频编码
         * @param channels 声道数
         * @param intent 标识
         * @param args 其他附带参数
         *
         */
        public void onStartAudioStream(int id, int codec, int channels, String intent, Caps args);

        /**
         *
         * 音频结束的回调
         *
         */
        public void onAudioStreamFinish(int id);

        /**
         *
         * 收到音频的回调
         *
         * @param id 音频流id
         * @param value 音频流二进制数据
         * @param offset 音频流偏移
         * @param length 音频流二进制数据大小
         * @param ts 音频流时间戳
         *
         */
        public void onAudioStream(int id, byte[] value, int offset, int length, long ts);

        /**
         * 收到ARTC帧
         */
        public void onARTCFrame(byte[] value, long ts);
    }

    /**
     * Non-null only between run and the end of the read loop; request, send and sendMessageLP
     * return false while it is null.
     */
    private BluetoothSocket btSocket = null;
    private InputStream sockInput;
    private OutputStream sockOutput;
    private Runnable readTask;
    /**
     * Native protocol state, where 0 means none. It is either supplied through the constructor or
     * created in run.
     */
    private long nativeHandle = 0;
    /**
     * True when the handle came from the constructor; such a handle is never created or destroyed
     * by this class.
     */
    private boolean isExternalPtr = false;
    /**
     * Chosen in run. When true, the read loop has its own thread and reports its end through
     * onDisconnect.
     */
    private boolean asyncRun = false;
    /**
     * Size of the single buffer that the read loop allocates once and reuses for every read.
     */
    private int readBufsize;
    private String TAG;
    private Callback callback = null;

    /**
     * loadlib lets a caller skip loading the JNI library. A dataPtr of 0 means run will create a
     * handle; any other value is used as the handle and kept after disconnect.
     */
    public CXRSocketProtocol(String tag, boolean loadlib, long dataPtr, int bufsize) {
        if (loadlib) {
            System.loadLibrary("cxr-sock-proto-jni");
        }

        nativeHandle = dataPtr;
        isExternalPtr = dataPtr != 0;
        readBufsize = bufsize;
        TAG = tag;

        // The loop exits on end of stream (read returns -1 and the socket is closed here), on a
        // negative native result (the socket is left open), or on any exception. The same buffer
        // is only read into again after nativeHandleReadPacket has returned for the previous
        // chunk.
        readTask = () -> {
            nativeSetThreadPriority();

            int len = 0;
            byte[] buffer = new byte[readBufsize];

            try {
                while (true) {

                    len = sockInput.read(buffer);

                    if (len < 0) {
                        RLog.i(TAG, "socket disconnected");
                        btSocket.close();
                        break;
                    }

                    int r = nativeHandleReadPacket(nativeHandle, buffer, 0, len);

                    if (r < 0) {
                        RLog.e(TAG, "socket read data has error: " + r);
                        break;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Clearing the socket makes request, send and sendMessageLP fail from now on.
            btSocket = null;

            if (!isExternalPtr) {
                // Inside the lambda, this is the enclosing protocol object, so destroying and
                // zeroing the handle shares the monitor of the synchronized senders. Each sender
                // either runs entirely before destruction or sees a zero handle.
                synchronized(this) {
                    nativeDestroy(nativeHandle);
                    nativeHandle = 0;
                }
            }

            // In synchronous mode there is no onDisconnect; the caller learns of the end when run
            // returns. It comes after the cleanup above, so onDisconnect may call run again.
            if (asyncRun && callback != null) {
                callback.onDisconnect();
            }
        };
    }
    
    /**
     *
     * 开始运行socket协议
     *
     * @param sock SPP Socket
     * @param cb 回调对象
     *
     */
    public boolean run(BluetoothSocket sock, Callback cb, Parameter args) {
        // Set before the read loop starts so the loop and the senders see this socket and
        // callback.
        btSocket = sock;
        callback = cb;

        if (!isExternalPtr) {
            // An externally supplied handle is used as is, and cb is then not handed to
            // nativeCreate.
            nativeHandle = nativeCreate(cb);
        }

        // A null args means synchronous mode and no authentication.
        if (args == null) {
            asyncRun = false;
        } else {
            asyncRun = args.async;
        }

        // If either stream cannot be obtained, run destroys a handle it created and returns false
        // without starting the read loop.
        try {
            sockInput = btSocket.getInputStream();
            sockOutput = btSocket.getOutputStream();
        } catch(Exception e) {
            e.printStackTrace();
            if (!isExternalPtr) {
                synchronized(this) {
                    nativeDestroy(nativeHandle);
                    nativeHandle = 0;
                }
            }
            return false;
        }

        // Authentication is sent only when a Parameter was given, after the streams are open and
        // before reading starts.
        if (args != null) {
            nativeAuth(nativeHandle, args.customInfo);
        }

        // Asynchronous mode returns true immediately. Synchronous mode blocks here until the
        // connection ends and then also returns true.
        if (asyncRun) {
            new Thread(readTask).start();
        } else {
            readTask.run();
        }

        return true;
    }

    /**
     *
     * 发送协议请求，reqid 不小于 0
     *
     * @param reqid 请求的id
     * @param cmd 请求的命令名字
     * @param args 请求的参数
     *
     */
    public synchronized boolean request(int reqid, String cmd, Caps args) {
        // Fails when there is no socket or no handle, then on a negative reqid or null command.
        // closeAudioRecord uses reqid 0, which is allowed.
        if (btSocket == null || nativeHandle == 0) {
            return false;
        }

        if (reqid < 0 || cmd == null) {
            return false;
        }

        return nativeRequest(nativeHandle, reqid, cmd, args);
    }

    /**
     *
     * 发送协议消息
     *
     * @param cmd 请求的命令名字
     * @param args 请求的参数
     * @param value 大数据量
     *
     */
    public synchronized boolean send(String cmd, Caps args, byte[] value) {
        if (btSocket == null || nativeHandle == 0) {
            return false;
        }

        // Unlike sendMessageLP, send requires a binary payload; messages without one go through
        // sendMessageLP.
        if (cmd == null || value == null) {
            return false;
        }

        return nativeSend(nativeHandle, cmd, args, value);
    }

    /**
     *
     * 发送协议请求
     *
     * @param cmd 请求的命令名字
     * @param args 请求的参数
     *
     */
    public synchronized boolean sendMessageLP(String cmd, Caps args) {
        if (btSocket == null || nativeHandle == 0) {
            return false;
        }

        if (cmd == null) {
            return false;
        }

        return nativeSendLP(nativeHandle, cmd, args);
    }

    /**
     *
     * 清除缓存的数据
     *
     */
    public synchronized void clearMessageLP() {
        // Clearing needs only the handle, not a connected socket.
        if (nativeHandle == 0) {
            return;
        }

        nativeClearLP(nativeHandle);
    }

    /**
     *
     * 打开麦克风
     *
     * @param codec 音频编码
     * @param longMod 录制模式
     * @param intent 标识
     * @param param 录制参数
     *
     */
    public synchronized boolean openAudioRecord(int codec, int longMod, String intent,
            AudioRecordParam param) {
        // Needs only a handle rather than a connected socket; param is passed as given, including
        // null.
        if (nativeHandle == 0) {
            return false;
        }

        nativeOpenAudioRecord(nativeHandle, codec, longMod, intent, param);
        return true;
    }

    /**
     *
     * 关闭麦克风
     *
     * @param intent 标识
     *
     */
    public boolean closeAudioRecord(String intent) {
        // Packs the string "closeAudioRecord" followed by the intent into a Caps and sends it as a
        // "CXRControl" request with id 0. It therefore fails whenever request does, such as after
        // disconnect.
        Caps pack = new Caps();
        pack.write("closeAudioRecord");
        pack.write(intent);
        return request(0, "CXRControl", pack);
    }

    /**
     *
     * 切换Rokid账号时调用
     *
     * @param key 账号
     *
     */
    public synchronized void changeQualerixAccount(String key) {
        if (nativeHandle != 0) {
            nativeChangeQualerixAccount(nativeHandle, key);
        }
    }

    /**
     *
     * 开启播放音频
     *
     */
    public boolean startPlayAudio(int id, int prio, float speed, int codec) {
        // Packs priority as int32 and then speed as float, in that order, and starts a one-channel
        // stream with intent "playAudio".
        Caps args = new Caps();
        args.writeInt32(prio);
        args.writeFloat(speed);
        return startAudioStream(id, codec, 1, "playAudio", args);
    }

    /**
     *
     * 开始传输音频流数据
     *
     * @param id 音频流
     * @param codec 音频编码
     * @param channels 声道数
     * @param intent 标识
     * @param args 其他参数
     *
     */
    public synchronized boolean startAudioStream(int id, int codec, int channels, String intent,
            Caps args) {
        if (nativeHandle == 0) {
            return false;
        }

        nativeStartAudioStream(nativeHandle, id, codec, channels, intent, args);
        return true;
    }

    /**
     *
     * 传输音频流数据
     *
     * @param id 音频流
     * @param value 音频流二进制数据
     * @param offset 音频流偏移
     * @param length 音频流二进制数据大小
     *
     */
    public synchronized int writeAudioStream(int id, byte[] value, int offset, int length) {
        // Returns -1 when there is no handle, otherwise the native result.
        if (nativeHandle == 0) {
            return -1;
        }

        return nativeWriteAudioStream(nativeHandle, id, value, offset, length);
    }

    /**
     *
     * 结束音频流数据传输
     *
     * @param id 音频流
     *
     */
    public synchronized void finishAudioStream(int id) {
        if (nativeHandle == 0) {
            return;
        }

        nativeFinishAudioStream(nativeHandle, id);
    }

    /**
     *
     * 取消音频流数据传输
     *
     * @param id 音频流
     *
     */
    public synchronized void cancelAudioStream(int id) {
        if (nativeHandle == 0) {
            return;
        }

        nativeCancelAudioStream(nativeHandle, id);
    }

    /**
     *
     * 激活设备
     *
     * @param mac 设备的mac地址
     *
     */
    public synchronized void active(String mac) {
        if (nativeHandle == 0) {
            return;
        }

        nativeActive(nativeHandle, mac);
    }

    /**
     *
     * 获取设备连接列表，会阻塞等待结果
     *
     * @param timeout 等待超时
     *
     */
    public ClientInfo[] getClientList(int timeout) {
        // Returns null when there is no handle, so callers must check before using the array.
        if (nativeHandle == 0) {
            return null;
        }

        return nativeGetClientList(nativeHandle, timeout);
    }

    /**
     *
     * 获取设备连接列表，异步的函数
     * 在callback的onClientList里返回
     *
     */
    public synchronized void fetchClientList() {
        if (nativeHandle == 0) {
            return;
        }

        nativeFetchClientList(nativeHandle);
    }

    /**
     *
     * 移除客户端连接
     *
     * @param mac 设备的mac地址
     * @param timeout 等待超时
     *
     */
    public int removeClient(String mac, int timeout) {
        if (nativeHandle == 0) {
            // -101 is returned only when there is no handle; any other value comes from
            // nativeRemoveClient.
            return -101;
        }

        return nativeRemoveClient(nativeHandle, mac, timeout);
    }

    /**
     *
     * 获取版本号
     *
     */
    public int version() {
        // A fixed constant, not read from the native library.
        return 4;
    }

    /**
     * Writes the range straight to the socket and flushes it so the bytes leave at once. Any
     * failure, including a null stream before run, is printed and reported as false.
     */
    private boolean sendFragment(byte[] value, int offset, int length) {
        try {
            sockOutput.write(value, offset, length);
            sockOutput.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private native long nativeCreate(Callback cb);

    private native void nativeDestroy(long ptr);

    private native int nativeHandleReadPacket(long ptr, byte[] value, int offset, int length);

    private native boolean nativeRequest(long ptr, int reqid, String cmd, Caps args);

    private native boolean nativeSend(long ptr, String cmd, Caps args, byte[] value);

    private native boolean nativeSendLP(long ptr, String cmd, Caps args);

    private native void nativeClearLP(long ptr);

    private native void nativeChangeQualerixAccount(long ptr, String key);

    private native boolean nativeAuth(long ptr, String customInfo);

    private native void nativeStartAudioStream(long ptr, int id, int codec, int channels, String intent,
            Caps args);

    private native int nativeWriteAudioStream(long ptr, int id, byte[] value, int offset, int length);

    private native void nativeFinishAudioStream(long ptr, int id);

    private native void nativeCancelAudioStream(long ptr, int id);

    private native void nativeActive(long ptr, String mac);

    private native ClientInfo[] nativeGetClientList(long ptr, int timeout);

    private native void nativeFetchClientList(long ptr);

    private native int nativeRemoveClient(long ptr, String mac, int timeout);

    private native void nativeSetThreadPriority();

    private native void nativeOpenAudioRecord(long ptr, int codec, int longMod, String intent, AudioRecordParam param);
}

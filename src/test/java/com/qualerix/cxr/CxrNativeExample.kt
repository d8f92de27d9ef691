/*
 * Runs the JNI stand-ins of stubs/jni: a Caps round trip, a CXRServiceBridge subscribe/send/reply
 * and audio record, and a CXRSocketProtocol over a Bluetooth socket whose far end writes device
 * packets ('Q' 'P', type, little-endian body length, body).
 */
package com.qualerix.cxr

import android.bluetooth.BluetoothSocket
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class CxrNativeExample {
    @Test
    fun capsRoundTripsEveryTagAndRejectsBadBytes() {
        val caps = Caps().apply {
            writeVoid(); writeInt32(-7); writeUInt32(7); writeInt64(1L shl 40); writeUInt64(5)
            writeFloat(1.5f); writeDouble(2.25); write("営業中"); write(byteArrayOf(9, 8, 7, 6), 1, 2)
            write(Caps().apply { write("inner") })
        }
        val bytes = caps.serialize()
        val back = Caps.fromBytes(bytes)!!

        assertEquals(10, back.size())
        assertEquals(Caps.Value.TYPE_VOID, back.at(0).type())
        assertEquals(-7, back.at(1).int)
        assertEquals(Caps.Value.TYPE_UINT32, back.at(2).type())
        assertEquals(1L shl 40, back.at(3).long)
        assertEquals(5L, back.at(4).long)
        assertEquals(1.5f, back.at(5).float)
        assertEquals(2.25, back.at(6).double, 0.0)
        assertEquals("営業中", back.at(7).string)
        val bin = back.at(8).binary
        assertArrayEquals(byteArrayOf(8, 7), bin.data.copyOfRange(bin.offset, bin.offset + bin.length))
        assertEquals("inner", back.at(9).getObject().at(0).string)
        assertEquals(caps.toString(), back.toString())

        assertNull(Caps.fromBytes(bytes.copyOf(bytes.size - 1)))
        assertNull(Caps.fromBytes(bytes + 0))
        assertNull(Caps.fromBytes(byteArrayOf('X'.code.toByte())))
    }

    @Test
    fun bridgeReportsTheDeviceAndEchoesSubscribedMessages() {
        val bridge = CXRServiceBridge()
        var connected: String? = null
        bridge.setStatusListener(object : CXRServiceBridge.StatusListener {
            override fun onConnected(mac: String, name: String, type: Int) { connected = mac }
            override fun onDisconnected() {}
            override fun onConnecting(mac: String, name: String, type: Int) {}
            override fun onARTCStatus(health: Float, reset: Boolean) {}
            override fun onQualerixAccountChanged(key: String) {}
            override fun onAudioNoise(noise: Float) {}
        })
        assertEquals("02:00:00:00:00:01", connected)

        var got: String? = null
        var reply: CXRServiceBridge.Reply? = null
        assertEquals(0, bridge.subscribe("hud", CXRServiceBridge.MsgReplyCallback { _, caps, value, r ->
            got = caps.at(0).string + String(value); reply = r
        }))
        assertEquals(CXRServiceBridge.EDUP, bridge.subscribe("hud", CXRServiceBridge.MsgCallback { _, _, _ -> }))
        assertEquals(0, bridge.sendMessage("hud", Caps().apply { write("lock") }, "!".toByteArray()))
        assertEquals("lock!", got)
        reply!!.end(Caps())
        assertThrows(IllegalStateException::class.java) { reply!!.end(Caps()) }
        assertEquals(0, bridge.sendMessage("nobody", Caps()))

        val audio = mutableListOf<String>()
        val cb = object : CXRServiceBridge.AudioRecordCallback {
            override fun onStart(codec: Int, channels: Int) { audio += "start $codec $channels" }
            override fun onData(value: ByteArray, length: Int) {}
            override fun onStop() { audio += "stop" }
        }
        bridge.openAudioRecord(2, 0, null, cb)
        bridge.closeAudioRecord(cb)
        assertEquals(listOf("start 2 1", "stop"), audio)
    }

    @Test
    fun socketProtocolWritesPacketsAndDecodesDevicePackets() {
        val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
        val device = shadowOf(socket).inputStreamFeeder
        val phone = DataInputStream(shadowOf(socket).outputStreamSink)
        val events = LinkedBlockingQueue<String>()
        var reconnect: (() -> Unit)? = null
        var loop: Thread? = null
        val cb = object : CXRSocketProtocol.Callback {
            override fun onDisconnect() { loop = Thread.currentThread(); reconnect?.invoke(); events += "disconnect" }
            override fun onReceived(ty: String, args: Caps, value: ByteArray?) { events += "received $ty ${value?.size}" }
            override fun onNotify(ty: String, args: Caps) { events += "notify $ty ${args.at(0).int}" }
            override fun onActiveStatus(status: Int, mac: String, customInfo: String?) {}
            override fun onClientList(list: Array<CXRSocketProtocol.ClientInfo>) {}
            override fun onResponse(reqid: Int, info: Caps) { events += "response $reqid ${info.at(0).string}" }
            override fun onRemoveClientResult(result: Int, mac: String) {}
            override fun onStartAudioStream(id: Int, codec: Int, channels: Int, intent: String?, args: Caps?) {}
            override fun onAudioStreamFinish(id: Int) {}
            override fun onAudioStream(id: Int, value: ByteArray, offset: Int, length: Int, ts: Long) {}
            override fun onARTCFrame(value: ByteArray, ts: Long) {}
        }
        fun readPacketType(): Int {
            val header = ByteArray(7).also { phone.readFully(it) }
            assertEquals("QP", String(header, 0, 2))
            phone.readFully(ByteArray(ByteBuffer.wrap(header, 3, 4).order(ByteOrder.LITTLE_ENDIAN).int))
            return header[2].toInt()
        }

        val proto = CXRSocketProtocol("bench", true, 0, 4096)
        assertTrue(proto.run(socket, cb, CXRSocketProtocol.Parameter().apply { customInfo = "bench" }))
        assertEquals(6, readPacketType())
        assertTrue(proto.request(3, "photo", Caps().apply { writeInt32(1) }))
        assertEquals(1, readPacketType())

        device.write(packet(4, str("hud") + caps(Caps().apply { writeInt32(5) })))
        assertEquals("notify hud 5", events.poll(5, TimeUnit.SECONDS))
        // A response split over two writes is gathered before it is decoded.
        val response = packet(5, i32(3) + caps(Caps().apply { write("ok") }))
        device.write(response, 0, 4); device.flush()
        device.write(response, 4, response.size - 4)
        assertEquals("response 3 ok", events.poll(5, TimeUnit.SECONDS))
        device.write(packet(3, str("text") + caps(Caps())))
        assertEquals("received text null", events.poll(5, TimeUnit.SECONDS))

        // Calling run again from onDisconnect gives a connection that the ending loop leaves alone.
        val socket2 = Shadow.newInstanceOf(BluetoothSocket::class.java)
        reconnect = { reconnect = null; proto.run(socket2, cb, CXRSocketProtocol.Parameter()) }
        device.write("XX".toByteArray() + ByteArray(5))
        assertEquals("disconnect", events.poll(5, TimeUnit.SECONDS))
        loop!!.join(5000)
        assertTrue(proto.request(4, "photo", Caps()))
        shadowOf(socket2).inputStreamFeeder.write("XX".toByteArray() + ByteArray(5))
        assertEquals("disconnect", events.poll(5, TimeUnit.SECONDS))
    }

    private fun i32(v: Int) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array()
    private fun str(s: String) = s.toByteArray().let { i32(it.size) + it }
    private fun caps(c: Caps) = c.serialize().let { i32(it.size) + it }
    private fun packet(type: Int, body: ByteArray) =
        ByteArrayOutputStream().apply { write('Q'.code); write('P'.code); write(type); write(i32(body.size)); write(body) }.toByteArray()
}

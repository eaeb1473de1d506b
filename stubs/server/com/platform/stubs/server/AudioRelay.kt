/*
 * STAND-IN for the audio relay (part of the server stand-in): a TCP listener that reads the `AUD`
 * open payload (com.platform.runtime.flp.AudioRelayOpenPayload) at the start of each stream, pairs
 * the two streams of one call by their call id, and pipes bytes between them.
 */
package com.platform.stubs.server

import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class AudioRelay(private val port: Int) {
    private var server: ServerSocket? = null
    private val waiting = ConcurrentHashMap<String, Socket>()

    fun start() {
        val socket = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port)) }
        server = socket
        thread(isDaemon = true, name = "audio-relay-accept") {
            while (!socket.isClosed) {
                val stream = runCatching { socket.accept() }.getOrNull() ?: break
                thread(isDaemon = true, name = "audio-relay-open") { runCatching { open(stream) }.onFailure { stream.close() } }
            }
        }
    }

    fun stop() {
        runCatching { server?.close() }
        waiting.values.forEach { runCatching { it.close() } }
        waiting.clear()
    }

    private fun open(stream: Socket) {
        val callId = readCallId(DataInputStream(stream.getInputStream()))
        val other = waiting.remove(callId)
        if (other == null) {
            waiting[callId] = stream
            return
        }
        thread(isDaemon = true, name = "audio-relay-a") { pipe(stream.getInputStream(), other.getOutputStream()); close(stream, other) }
        thread(isDaemon = true, name = "audio-relay-b") { pipe(other.getInputStream(), stream.getOutputStream()); close(stream, other) }
    }

    /** Reads one open payload and returns its call id; the peer id and stream token are read past. */
    private fun readCallId(input: DataInputStream): String {
        require(input.readUnsignedByte() == 0x03) { "not an AUD open payload" }
        return when (val flag = input.readUnsignedByte()) {
            0x80, 0x81, 0x83 -> {
                val call = UUID(input.readLong(), input.readLong()).toString()
                if (flag != 0x80) input.readFully(ByteArray(16))
                if (flag == 0x83) input.readUnsignedByte()
                call
            }
            0x82, 0x84 -> {
                val call = String(ByteArray(input.readUnsignedByte()).also(input::readFully), Charsets.UTF_8)
                input.readFully(ByteArray(if (flag == 0x84) 17 else 16))
                call
            }
            else -> throw IllegalArgumentException("unknown AUD flag $flag")
        }
    }

    private fun pipe(from: InputStream, to: OutputStream) {
        runCatching { from.transferTo(to) }
    }

    private fun close(vararg sockets: Socket) = sockets.forEach { runCatching { it.close() } }
}

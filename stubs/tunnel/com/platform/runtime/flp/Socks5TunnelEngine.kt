/*
 * STAND-IN for the native tunnel engine behind FlpProxyEngine (a VPN/proxy library that no
 * registry serves). It serves what the app sees of that engine: a SOCKS5 proxy on 127.0.0.1 at
 * the given port, no authentication, CONNECT with address types 1, 3 and 4, bytes piped both ways.
 * Destinations inside the internal route (CoreConfig.VPN_INTERNAL_CIDR) are connected at
 * [internalRouteHost] instead, a setting that points at this machine (system property
 * "tunnel.internalRouteHost", 127.0.0.1 by default), so no run calls the fixed internal address.
 * Host names are not resolved: this machine reaches nothing beyond itself.
 */
package com.platform.runtime.flp

import com.platform.runtime.config.CoreConfig
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors
import kotlin.concurrent.thread

class Socks5TunnelEngine(
    private val port: Int,
    private val internalRouteHost: String = System.getProperty("tunnel.internalRouteHost", "127.0.0.1"),
) {
    @Volatile private var server: ServerSocket? = null
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "socks5-stand-in").apply { isDaemon = true } }

    val isRunning: Boolean get() = server?.isClosed == false

    fun start() {
        val socket = ServerSocket()
        socket.reuseAddress = true
        socket.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port))
        server = socket
        thread(isDaemon = true, name = "socks5-accept-$port") {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                pool.execute { runCatching { serve(client) }; runCatching { client.close() } }
            }
        }
    }

    fun stop() {
        runCatching { server?.close() }
        server = null
    }

    private fun serve(client: Socket) {
        val input = DataInputStream(client.getInputStream())
        val output = client.getOutputStream()
        // Greeting: version 5, n methods; "no authentication" is the only method offered back.
        if (input.read() != 5) return
        val methods = input.read().takeIf { it >= 0 } ?: return
        input.readFully(ByteArray(methods))
        output.write(byteArrayOf(5, 0))
        output.flush()
        // A client may close right after the greeting (a readiness probe).
        if (input.read() != 5) return
        val command = input.read()
        input.read() // reserved
        val host = when (input.read()) {
            1 -> InetAddress.getByAddress(ByteArray(4).also(input::readFully)).hostAddress
            3 -> String(ByteArray(input.read()).also(input::readFully), Charsets.US_ASCII)
            4 -> InetAddress.getByAddress(ByteArray(16).also(input::readFully)).hostAddress
            else -> return reply(output, 8)
        }
        val destPort = input.readUnsignedShort()
        if (command != 1) return reply(output, 7)
        val mapped = mapHost(host) ?: return reply(output, 4)
        val target = runCatching {
            Socket().apply { connect(InetSocketAddress(mapped, destPort), 5_000) }
        }.getOrElse { return reply(output, 5) }
        target.use {
            reply(output, 0)
            pool.execute { pipe(input, target.getOutputStream()); runCatching { target.shutdownOutput() } }
            pipe(target.getInputStream(), output)
        }
    }

    /**
     * Internal-route addresses go to [internalRouteHost]; other literal addresses as given. Names are
     * not resolved (this machine has no network beyond itself), so they are refused.
     */
    private fun mapHost(host: String): String? {
        val address = literal(host) ?: return if (host == "localhost") host else null
        return if (inInternalRoute(address.address)) internalRouteHost else host
    }

    private fun literal(host: String): InetAddress? =
        if (host.contains(':') || host.matches(Regex("\\d{1,3}(\\.\\d{1,3}){3}"))) runCatching { InetAddress.getByName(host) }.getOrNull() else null

    private fun inInternalRoute(address: ByteArray): Boolean {
        val route = InetAddress.getByName(CoreConfig.VPN_INTERNAL_ROUTE).address
        if (address.size != route.size) return false
        val bits = CoreConfig.VPN_INTERNAL_PREFIX
        return (0 until bits).all { i ->
            val mask = 0x80 ushr (i % 8)
            (address[i / 8].toInt() and mask) == (route[i / 8].toInt() and mask)
        }
    }

    private fun reply(output: OutputStream, status: Int) {
        output.write(byteArrayOf(5, status.toByte(), 0, 1, 0, 0, 0, 0, 0, 0))
        output.flush()
    }

    private fun pipe(from: InputStream, to: OutputStream) {
        val buffer = ByteArray(8192)
        runCatching {
            while (true) {
                val n = from.read(buffer)
                if (n < 0) break
                to.write(buffer, 0, n)
                to.flush()
            }
        }
    }
}

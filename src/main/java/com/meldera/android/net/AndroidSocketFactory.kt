/*
 * Opens TLS client sockets that trust the platform's default certificates. It optionally sets a
 * server name indication, completes the handshake, and checks that the certificate matches the
 * host name. Only then does it return a wrapper that exposes the socket's streams.
 */
package com.meldera.android.net

import com.meldera.core.ports.SocketFactory
import com.meldera.core.ports.TlsSocket
import java.io.InputStream
import java.io.OutputStream
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLParameters
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket

/** TLS sockets using the platform's default trust store. */
class AndroidSocketFactory : SocketFactory {
    override fun connectTls(host: String, port: Int, sni: String?, timeoutMs: Int): TlsSocket {
        val context = SSLContext.getInstance("TLS")
        // Null key managers, trust managers and random source select the installed defaults.
        context.init(null, null, null)
        val raw = context.socketFactory.createSocket(host, port) as SSLSocket
        // The timeout, in milliseconds, bounds each blocking read, including those in the
        // handshake, but not the connect already done by createSocket.
        raw.soTimeout = timeoutMs
        if (!sni.isNullOrBlank()) {
            val params = SSLParameters()
            params.serverNames = listOf(SNIHostName(sni))
            raw.sslParameters = params
        }
        raw.startHandshake()
        // The socket checks the certificate chain but not the name: the certificate must be for
        // the server name asked for, else the connection is refused.
        val name = if (sni.isNullOrBlank()) host else sni
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(name, raw.session)) {
            raw.close()
            throw SSLPeerUnverifiedException("Certificate is not for $name")
        }
        return AndroidTlsSocket(raw)
    }

    private class AndroidTlsSocket(private val socket: SSLSocket) : TlsSocket {
        override val inputStream: InputStream get() = socket.inputStream
        override val outputStream: OutputStream get() = socket.outputStream
        /**
         * A socket whose peer has hung up still counts as open here; only a local close makes this
         * false.
         */
        override val isOpen: Boolean get() = socket.isConnected && !socket.isClosed
        override fun close() = socket.close()
    }
}

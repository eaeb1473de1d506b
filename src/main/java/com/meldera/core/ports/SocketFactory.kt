/*
 * Port that opens a TLS connection to a host and port, taking an optional SNI name and a timeout
 * in milliseconds, and declares I/O and security-provider failures as checked exceptions.
 */
package com.meldera.core.ports

import java.io.IOException
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException

interface SocketFactory {
    @Throws(IOException::class, KeyManagementException::class, NoSuchAlgorithmException::class)
    fun connectTls(host: String, port: Int, sni: String?, timeoutMs: Int): TlsSocket
}

/*
 * Port that fills a buffer supplied by the caller with random bytes.
 */
package com.meldera.core.ports

interface Random {

    fun nextBytes(buf: ByteArray)
}

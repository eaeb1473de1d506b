/*
 * Key-value port that stores byte arrays under string keys, and get has a nullable result.
 */
package com.meldera.core.ports

interface SecureStore {
    fun put(key: String, value: ByteArray)
    fun get(key: String): ByteArray?
    fun remove(key: String)
}

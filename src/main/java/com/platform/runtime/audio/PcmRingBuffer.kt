package com.platform.runtime.audio

/**
 * Thread-safe PCM ring buffer for audio streaming.
 *
 * Handles underrun and overflow detection.
 */
class PcmRingBuffer(val maxCapacityBytes: Int) {

    private val buffer = ByteArray(maxCapacityBytes)
    private var writePos = 0
    private var readPos = 0
    /**
     * Invariant: availableBytes stays within 0..capacity, and writePos equals readPos +
     * availableBytes modulo capacity.
     */
    private var availableBytes = 0
    private var underrunCount = 0
    private var overflowCount = 0

    val capacity: Int get() = maxCapacityBytes

    val available: Int
        get() = synchronized(this) { availableBytes }

    /**
     * Get fill level as 0.0 to 1.0
     */
    fun getFillLevel(): Float = synchronized(this) {
        availableBytes.toFloat() / maxCapacityBytes
    }

    /**
     * Write PCM data to buffer. If overflow, drops oldest data.
     */
    fun write(data: ByteArray, offset: Int = 0, length: Int = data.size) {
        // Zero or negative length returns without touching data or counters.
        if (length <= 0) return

        synchronized(this) {
            val freeSpace = maxCapacityBytes - availableBytes

            // Oldest bytes are dropped by advancing readPos. With capacity 100 holding 90, writing
            // 30 leaves 10 free, so the 20 oldest bytes go and overflowCount rises once.
            if (length > freeSpace) {
                // Overflow: drop oldest frames to make room
                val overflowBytes = length - freeSpace
                readPos = (readPos + overflowBytes) % maxCapacityBytes
                availableBytes -= overflowBytes
                overflowCount++
            }

            // Write to buffer
            writeLocked(data, offset, length)
        }
    }

    /**
     * Write a complete frame to buffer.
     */
    fun writeFrame(data: ByteArray) {
        write(data, 0, data.size)
    }

    /**
     * Read PCM data from buffer. Returns actual bytes read.
     * If underrun, increments counter and returns 0.
     */
    fun read(target: ByteArray, offset: Int = 0, length: Int = target.size): Int {
        if (length <= 0) return 0

        synchronized(this) {
            // Only a completely empty buffer counts as an underrun. A short read returns fewer
            // bytes without counting.
            if (availableBytes <= 0) {
                underrunCount++
                return 0
            }

            val bytesToRead = minOf(length, availableBytes)

            // Handle wrap-around
            val firstChunk = minOf(bytesToRead, maxCapacityBytes - readPos)
            System.arraycopy(buffer, readPos, target, offset, firstChunk)

            if (firstChunk < bytesToRead) {
                // Wrap around
                val secondChunk = bytesToRead - firstChunk
                System.arraycopy(buffer, 0, target, offset + firstChunk, secondChunk)
            }

            readPos = (readPos + bytesToRead) % maxCapacityBytes
            availableBytes -= bytesToRead

            return bytesToRead
        }
    }

    /**
     * Clear buffer without resetting counters
     */
    fun clear() = synchronized(this) {
        writePos = 0
        readPos = 0
        availableBytes = 0
    }

    fun getTotalUnderruns(): Int = synchronized(this) { underrunCount }

    fun getTotalOverflows(): Int = synchronized(this) { overflowCount }

    fun resetCounters() = synchronized(this) {
        underrunCount = 0
        overflowCount = 0
    }

    /**
     * Caller must hold the lock. This writes without checking free space, so write() makes room
     * first.
     */
    private fun writeLocked(data: ByteArray, offset: Int, length: Int) {
        val bytesToWrite = length
        val firstChunk = minOf(bytesToWrite, maxCapacityBytes - writePos)

        System.arraycopy(data, offset, buffer, writePos, firstChunk)

        if (firstChunk < bytesToWrite) {
            // Wrap around
            val secondChunk = bytesToWrite - firstChunk
            System.arraycopy(data, offset + firstChunk, buffer, 0, secondChunk)
        }

        writePos = (writePos + bytesToWrite) % maxCapacityBytes
        availableBytes += bytesToWrite
    }
}

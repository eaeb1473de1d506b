package com.platform.devicesync.debug

/**
 * A debug report that could not be sent. [encryptedPayload] is the encrypted body when the
 * failure came after encryption, so the caller can save it or mail it instead.
 */
class DebugReportSendException(
    message: String,
    val encryptedPayload: String? = null,
) : Exception(message)

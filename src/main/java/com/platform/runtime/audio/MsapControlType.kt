package com.platform.runtime.audio

/** Control frame types of MSAP v2; the wire value is the header's low nibble (as in v1). */
enum class MsapControlType(val wireValue: Int) {
    AUD_SYNC(0x0A),
    AUD_SYNC_ACK(0x0B),
    AUD_COMMIT(0x0C),
    AUD_ROTATE_ANNOUNCE(0x0D),
    AUD_READY(0x0E),
    AUD_ROLLBACK(0x0F);

    companion object {
        fun fromWireValue(v: Byte): MsapControlType? = entries.firstOrNull { it.wireValue == v.toInt() }
    }
}

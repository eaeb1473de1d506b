package com.platform.runtime.audio

/** The inverse of [DefaultMsapUnprotectEngine]: header, scrambled payload, then the 16-bit MAC. */
class DefaultMsapProtectEngine : MsapProtectEngine {
    override fun protect(context: MsapCryptoContext, plainMedia: ByteArray): ByteArray {
        val packetIndex = MsapPacketIndex.senderCurrentIndex(context)
        val header = MsapMediaFrameV2.buildHeader(context.keyPhase, (packetIndex and 0xF).toInt())
        val indexLe = MsapPacketIndex.packetIndexToLittleEndian(packetIndex)
        val scrambled = MsapMediaCrypto.scramble(context.sessionKey, indexLe, plainMedia)
        val mac = MsapMediaCrypto.computeMac16(
            authKeyMedia = context.authKeyMedia,
            streamToken = context.streamToken,
            keyPhase = context.keyPhase,
            packetIndexLe32 = indexLe,
            frameWithoutMac = byteArrayOf(header) + scrambled,
        )
        return MsapMediaFrameV2.assembleFrame(header, scrambled, mac)
    }
}

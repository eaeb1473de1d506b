package com.platform.runtime.signaling

import com.platform.runtime.audio.AudioTransportMode
import org.json.JSONObject

/**
 * Audio Transport Signaling
 * 
 * Adds transport mode negotiation fields to signaling payloads.
 */
object AudioTransportSignaling {
    
    // Signaling field for audio transport mode
    private const val FIELD_TRANSPORT_MODE = "transport_mode"
    
    /**
     * Add transport mode to signaling payload
     * 
     * @param payload Existing signaling payload
     * @param transportMode Desired transport mode
     * @return Copy of the payload with transport mode
     */
    fun addTransportMode(
        payload: JSONObject,
        transportMode: AudioTransportMode
    ): JSONObject {
        // Round-trips through a string so the caller's payload is never mutated; only
        // JSON-representable contents survive the copy.
        val result = JSONObject(payload.toString())
        // Sent as the lowercased enum name, e.g. MSAP_OPTIMIZED becomes "msap_optimized", which
        // extractTransportMode reads back through fromString.
        result.put(FIELD_TRANSPORT_MODE, transportMode.name.lowercase())
        return result
    }
    
    /**
     * Extract transport mode from signaling payload
     * 
     * @param payload Signaling payload from remote peer
     * @return Transport mode from remote peer, or MSAP if not specified
     */
    fun extractTransportMode(payload: JSONObject): AudioTransportMode {
        // A peer that omits the field is treated as MSAP-optimized, so older payloads default to
        // MSAP rather than to any other mode.
        val modeStr = payload.optString(FIELD_TRANSPORT_MODE, "msap_optimized")
        return AudioTransportMode.fromString(modeStr)
    }
    
    /**
     * Check if remote peer supports MSAP optimization
     * 
     * @param payload Signaling payload from remote peer
     * @return true if remote peer wants MSAP optimization
     */
    fun remoteSupportsMsap(payload: JSONObject): Boolean {
        val remoteMode = extractTransportMode(payload)
        // An absent field also yields true here, because extraction falls back to MSAP.
        return remoteMode == AudioTransportMode.MSAP_OPTIMIZED
    }
    
    /**
     * Create transport negotiation payload
     * 
     * Used to advertise local capabilities during signaling.
     */
    fun createTransportNegotiation(localMode: AudioTransportMode): JSONObject {
        // Carries only the transport field; merge into a full payload with addTransportMode when
        // other fields are needed.
        return JSONObject().apply {
            put(FIELD_TRANSPORT_MODE, localMode.name.lowercase())
        }
    }
}

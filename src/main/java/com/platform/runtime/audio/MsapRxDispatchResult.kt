/*
 * Holds the three outcomes of MsapRxPipeline.dispatch: a media unprotect result, a decoded control
 * frame, or a control decode error.
 */
package com.platform.runtime.audio

// ---------------------------------------------------------------------------
// RX dispatch
// ---------------------------------------------------------------------------

/**
 * Result envelope from [MsapRxPipeline.dispatch].
 */
sealed class MsapRxDispatchResult {
    /**
     * context stays null when dispatch fails before a registry context is found, such as an empty
     * frame, missing token or bad header.
     */
    data class Media(val result: UnprotectResult, val context: MsapCryptoContext? = null) : MsapRxDispatchResult()
    data class Control(val frame: MsapControlFrameV2) : MsapRxDispatchResult()
    data class ControlError(val code: ControlDecodeError) : MsapRxDispatchResult()
}

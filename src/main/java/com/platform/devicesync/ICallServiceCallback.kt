package com.platform.devicesync

import android.os.Binder
import android.os.IInterface

/**
 * Callback interface through which CallService reports call state changes.
 */
interface ICallServiceCallback : IInterface {
    
    /**
     * Called when the call state changes.
     * @param stateJson JSON string describing the call state
     */
    fun onStateChanged(stateJson: String)
    
    /**
     * Stub implementation for callback.
     */
    abstract class Stub : Binder(), ICallServiceCallback {
        // The callback object itself serves as its binder.
        override fun asBinder(): Stub {
            return this
        }
    }

}

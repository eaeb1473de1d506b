package com.platform.devicesync

import android.os.Binder
import android.os.IBinder
import android.os.IInterface

/**
 * AIDL interface for CallService IPC.
 */
interface ICallService : IInterface {
    
    /**
     * Start an outgoing call to the specified user.
     * @param targetUserId The user ID to call
     */
    fun startOutgoingCall(targetUserId: String)
    
    /**
     * Accept an incoming call.
     */
    fun acceptIncomingCall()
    
    /**
     * Reject an incoming call.
     */
    fun rejectIncomingCall()
    
    /**
     * Hang up the current call.
     */
    fun hangup()

    /**
     * Hang up the current call with an explicit reason.
     */
    fun hangupWithReason(reason: String)
    
    /**
     * Set speaker phone on/off.
     * @param enabled Whether to enable speaker phone
     */
    fun setSpeakerphone(enabled: Boolean)
    
    /**
     * Get the busy status of a user.
     * @param userId The user ID to check
     * @return true if the user is busy, false otherwise
     */
    fun getUserBusyStatus(userId: String): Boolean
    
    /**
     * Register a callback to receive state changes from the service.
     * @param callback The callback to register
     */
    fun registerCallback(callback: ICallServiceCallback)
    
    /**
     * Unregister a previously registered callback.
     * @param callback The callback to unregister
     */
    fun unregisterCallback(callback: ICallServiceCallback)

    /**
     * Unlike the other calls, this carries both a reason and a minimum version.
     */
    fun requestUiConfigSync(reason: String, minVersion: Int)
    
    /**
     * Stub implementation for binding.
     */
    abstract class Stub : Binder(), ICallService {
        companion object {
            fun asInterface(binder: IBinder?): ICallService? {
                // A plain cast with no proxy, so a binder from another process yields null.
                return binder as? ICallService
            }
        }
        
        // The stub is both the binder and the interface, so it returns itself.
        override fun asBinder(): Stub {
            return this
        }
    }
}

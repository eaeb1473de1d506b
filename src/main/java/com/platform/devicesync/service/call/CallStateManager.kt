/*
 * Models one call's lifecycle as a state machine. Callers ask for a new state through
 * transitionTo, which checks it against a fixed table of allowed moves. An accepted move is stored
 * and passed to the Listener. A rejected move leaves the state unchanged and goes to
 * onInvalidTransition instead. The query helpers read only currentState. currentCallId is
 * recomputed on each accepted move, but setCallId and clearCallId can also change it on their own.
 */
package com.platform.devicesync.service.call

import android.util.Log

/**
 * 통화 상태 단일 진실 공급원
 * 
 * 모든 상태 변경은 반드시 이 클래스를 통해서만 발생
 * 유효하지 않은 전이는 로그에 기록하고 무시
 */
class CallStateManager(private val listener: Listener) {
    
    /**
     * 유효한 상태 전이:
     * IDLE → PREPARING
     * IDLE → INCOMING_RINGING
     * PREPARING → OUTGOING_RINGING
     * PREPARING → ENDING
     * OUTGOING_RINGING → ACTIVE
     * OUTGOING_RINGING → ENDING
     * INCOMING_RINGING → ACTIVE
     * INCOMING_RINGING → ENDING
     * ACTIVE → ENDING
     * ENDING → ENDED
     * ENDED → IDLE
     */
    sealed class CallState {
        /**
         * IDLE and ENDED are singletons with no call data, so each is matched by type alone.
         */
        object IDLE : CallState()
        data class PREPARING(val callId: String, val targetUser: String) : CallState()
        data class OUTGOING_RINGING(val callId: String, val targetUser: String, val startTime: Long) : CallState()
        data class INCOMING_RINGING(val callId: String, val fromUser: String, val receivedTime: Long) : CallState()
        data class ACTIVE(val callId: String, val remoteUser: String, val startTime: Long) : CallState()
        data class ENDING(val callId: String) : CallState()
        object ENDED : CallState()
    }
    
    /**
     * 상태 변화를 전달하는 콜백
     */
    interface Listener {
        /**
         * Runs after the new state and call ID are stored, so reading currentState inside it gives
         * newState.
         */
        fun onStateTransition(oldState: CallState, newState: CallState)
        /**
         * Runs only on rejection, when currentState still equals from.
         */
        fun onInvalidTransition(from: CallState, to: CallState)
    }
    
    companion object {
        private const val TAG = "CallStateManager"
    }
    
    /**
     * Volatile, so a write from one thread is visible to readers on other threads.
     */
    @Volatile
    var currentState: CallState = CallState.IDLE
        private set
    
    @Volatile
    var currentCallId: String? = null
        private set
    
    /**
     * 상태 전이 시도
     * @return 성공 여부
     */
    fun transitionTo(newState: CallState): Boolean {
        // Reads the state once so the check, the log and the listener all use the same old state.
        val oldState = currentState
        
        if (!isValidTransition(oldState, newState)) {
            Log.e(TAG, "Invalid transition: ${stateSummary(oldState)} -> ${stateSummary(newState)}")
            listener.onInvalidTransition(oldState, newState)
            return false
        }
        
        Log.i(TAG, "State transition: ${stateSummary(oldState)} -> ${stateSummary(newState)}")
        currentState = newState
        // The call ID follows the new state. For example, moving to ACTIVE("c1", …) sets "c1", and
        // moving to ENDED sets null, which drops any value set through setCallId.
        currentCallId = extractCallId(newState)
        listener.onStateTransition(oldState, newState)
        return true
    }
    
    /**
     * 전이 유효성 검사
     */
    fun isValidTransition(from: CallState, to: CallState): Boolean {
        // The when covers every sealed subtype with no else, so a new state fails to compile until
        // it gets a branch here. A move to the same type, such as ACTIVE to ACTIVE, is rejected. A
        // call must pass ENDING and ENDED before it can return to IDLE.
        return when (from) {
            is CallState.IDLE -> to is CallState.PREPARING || to is CallState.INCOMING_RINGING
            is CallState.PREPARING -> to is CallState.OUTGOING_RINGING || to is CallState.ENDING
            is CallState.OUTGOING_RINGING -> to is CallState.ACTIVE || to is CallState.ENDING
            is CallState.INCOMING_RINGING -> to is CallState.ACTIVE || to is CallState.ENDING
            is CallState.ACTIVE -> to is CallState.ENDING
            is CallState.ENDING -> to is CallState.ENDED
            is CallState.ENDED -> to is CallState.IDLE
        }
    }
    
    /**
     * 현재 상대방 사용자 ID 반환
     */
    fun getRemoteUserId(): String? {
        // ENDING has a callId but no user, so it returns null just like IDLE and ENDED.
        return when (val state = currentState) {
            is CallState.PREPARING -> state.targetUser
            is CallState.OUTGOING_RINGING -> state.targetUser
            is CallState.INCOMING_RINGING -> state.fromUser
            is CallState.ACTIVE -> state.remoteUser
            else -> null
        }
    }
    
    /**
     * 상태가 통화 중인지 확인
     */
    fun isInCall(): Boolean {
        val state = currentState
        // PREPARING and ENDING count as in a call, so this is true from the first accepted move
        // until ENDED.
        return state !is CallState.IDLE && state !is CallState.ENDED
    }
    
    /**
     * 상태가 활성 통화인지 확인
     */
    fun isCallActive(): Boolean {
        return currentState is CallState.ACTIVE
    }
    
    /**
     * 상태가 벨 울리는 중인지 확인
     */
    fun isRinging(): Boolean {
        return currentState is CallState.OUTGOING_RINGING || currentState is CallState.INCOMING_RINGING
    }
    
    /**
     * 상태가 착신인지 확인
     */
    fun isIncomingRinging(): Boolean {
        return currentState is CallState.INCOMING_RINGING
    }
    
    /**
     * 상태가 발신인지 확인
     */
    fun isOutgoingRinging(): Boolean {
        return currentState is CallState.OUTGOING_RINGING
    }
    
    /**
     * 상태가 준비 중인지 확인
     */
    fun isPreparing(): Boolean {
        return currentState is CallState.PREPARING
    }
    
    /**
     * 현재 통화 ID 초기화
     */
    fun clearCallId() {
        // Changes only the ID. currentState stays as it is, so isInCall can be true while the ID
        // is null.
        currentCallId = null
    }
    
    /**
     * 현재 통화 ID 설정
     */
    fun setCallId(callId: String) {
        // This value lasts only until the next accepted transition, which replaces it with the new
        // state's callId.
        currentCallId = callId
    }
    
    /**
     * 상태에서 callId 추출
     */
    private fun extractCallId(state: CallState): String? {
        // IDLE and ENDED carry no ID, and every other state supplies its own.
        return when (state) {
            is CallState.IDLE -> null
            is CallState.PREPARING -> state.callId
            is CallState.OUTGOING_RINGING -> state.callId
            is CallState.INCOMING_RINGING -> state.callId
            is CallState.ACTIVE -> state.callId
            is CallState.ENDING -> state.callId
            is CallState.ENDED -> null
        }
    }
    
    /**
     * 상태 한 줄 요약 (디버깅용)
     */
    fun stateSummary(state: CallState = currentState): String {
        // take(12) keeps at most the first 12 characters. A 20-character callId shows only its
        // first 12, and shorter strings appear in full.
        return when (state) {
            is CallState.IDLE -> "IDLE"
            is CallState.PREPARING -> "PREPARING(callId=${state.callId.take(12)} target=${state.targetUser.take(12)})"
            is CallState.OUTGOING_RINGING -> "OUTGOING_RINGING(callId=${state.callId.take(12)} target=${state.targetUser.take(12)})"
            is CallState.INCOMING_RINGING -> "INCOMING_RINGING(callId=${state.callId.take(12)} from=${state.fromUser.take(12)})"
            is CallState.ACTIVE -> "ACTIVE(callId=${state.callId.take(12)} remote=${state.remoteUser.take(12)})"
            is CallState.ENDING -> "ENDING(callId=${state.callId.take(12)})"
            is CallState.ENDED -> "ENDED"
        }
    }
}

package com.platform.runtime;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface of the call runtime, in the in-process style of ICallService: the runtime and
 * the app share one process, so {@link Stub#asInterface} is a plain cast.
 */
public interface IRuntimeCallService extends IInterface {
    /**
     * A callback registered here is removed with unregisterCallback.
     */
    void registerCallback(IRuntimeCallCallback cb);

    void unregisterCallback(IRuntimeCallCallback cb);

    IFlpSignalingBridge getSignalingBridge();

    String getCurrentCallId();

    int getVersionCode();

    String getBuildId();

    int getRuntimeForegroundServiceTypes();

    int tryStartForegroundForCall(String callId, String reason);

    boolean isMicAccessBlocked(String callId);

    void startCall(String callId, String payloadJson);

    void hangup(String callId, String reason);

    long ping(long nonce);

    void recover(String callId);

    void setSpeakerphone(boolean enabled);

    void setMicMuted(boolean muted);

    String getDebugLogcat(int maxLines);

    String getDiagnosticStateJson();

    /**
     * Stub overrides no onTransact, so these methods are reached only by direct calls within the
     * process.
     */
    abstract class Stub extends Binder implements IRuntimeCallService {
        public static IRuntimeCallService asInterface(IBinder binder) {
            // A cast only: it returns null unless the binder is a local IRuntimeCallService.
            return binder instanceof IRuntimeCallService ? (IRuntimeCallService) binder : null;
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder.
            return this;
        }
    }
}

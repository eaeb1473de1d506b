package com.platform.runtime;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** Callback from the call runtime to the app, in the in-process style of ICallServiceCallback. */
public interface IRuntimeCallCallback extends IInterface {
    /**
     * Both callbacks identify the call by its callId.
     */
    void onActive(String callId);

    void onError(String callId, String message);

    abstract class Stub extends Binder implements IRuntimeCallCallback {
        public static IRuntimeCallCallback asInterface(IBinder binder) {
            // This is a plain cast, so it gives null for a remote proxy and callers must handle
            // null.
            return binder instanceof IRuntimeCallCallback ? (IRuntimeCallCallback) binder : null;
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder.
            return this;
        }
    }
}

package com.platform.runtime;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** Signaling bridge the runtime hands to the app; it is only passed around, no method is called. */
public interface IFlpSignalingBridge extends IInterface {
    abstract class Stub extends Binder implements IFlpSignalingBridge {
        public static IFlpSignalingBridge asInterface(IBinder binder) {
            // This is a cast only, so it returns null for any binder that is not a local
            // implementation, including a remote proxy.
            return binder instanceof IFlpSignalingBridge ? (IFlpSignalingBridge) binder : null;
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder.
            return this;
        }
    }
}

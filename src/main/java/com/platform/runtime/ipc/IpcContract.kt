/*
 * String constants that the runtime and main app packages both use to start, stop and bind the
 * runtime service. Both sides must use identical values, and the action, permission and extra-key
 * names must stay in step with each other. Changing any value breaks communication with a build
 * that still uses the old one.
 */
package com.platform.runtime.ipc

object IpcContract {
    const val RUNTIME_PACKAGE = "com.platform.runtime"
    const val MAIN_APP_PACKAGE = "com.platform.devicesync"

    const val RUNTIME_SERVICE = "com.platform.runtime.RuntimeService"
    const val ACTION_START = "com.platform.runtime.ACTION_START"
    const val ACTION_STOP = "com.platform.runtime.ACTION_STOP"
    const val ACTION_BIND = "com.platform.runtime.BIND"

    const val PERMISSION_CONTROL = "com.platform.runtime.permission.CONTROL"
    const val PERMISSION_BIND_RUNTIME_SERVICE = "com.platform.runtime.permission.BIND_RUNTIME_SERVICE"

    const val EXTRA_CONFIG = "runtime_config_json"
    /**
     * Kept under a separate key from the config JSON itself.
     */
    const val EXTRA_CONFIG_SEQ = "runtime_config_seq"
    const val EXTRA_ALLOWED_DESTINATIONS_JSON = "allowed_destinations_json"
    const val EXTRA_HARD_STOP = "hard_stop"
    const val EXTRA_TRANSPORT_ENGINE = "transport_engine"

    /**
     * Value to send under EXTRA_TRANSPORT_ENGINE.
     */
    const val TRANSPORT_ENGINE_FLP = "flp"

    const val EXTRA_START_ORIGIN = "start_origin"
    /**
     * Value to send under EXTRA_START_ORIGIN.
     */
    const val START_ORIGIN_FOREGROUND_ACTIVITY = "foreground_activity"
}

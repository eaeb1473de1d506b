package com.platform.runtime;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131427332;
        public static int runtime_mic_permission_action = 2131427605;
        public static int runtime_mic_permission_body = 2131427606;
        public static int runtime_mic_permission_title = 2131427608;

        private string() {
        }
    }
}

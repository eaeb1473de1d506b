package com.platform.runtime;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.platform.runtime";
    public static final String BUILD_TYPE = "release";
    public static final String RUNTIME_VERSION_NAME = "0.9.23";
    public static final int RUNTIME_VERSION_CODE = 78;
    public static final String NETWORK_INTERNAL_API_HOST = "172.20.0.10";
    public static final int NETWORK_INTERNAL_API_PORT = 3000;
    public static final int NETWORK_INTERNAL_SIGNALING_PORT = 8080;
    public static final String NETWORK_VPN_INTERNAL_ROUTE = "172.20.0.0";
    public static final int NETWORK_VPN_INTERNAL_PREFIX = 24;
    public static final String NETWORK_LOCALHOST = "127.0.0.1";
    public static final int NETWORK_LOCAL_SOCKS_PORT = 10808;
}

package com.platform.devicesync;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.platform.devicesync";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String DEFAULT_DOWNLOAD_PAGE = "https://relayhub.example/";
  public static final int MIN_RUNTIME_VERSION = 1;
  public static final String NETWORK_HOST_LABELS =
      "edge2.relayhub.example=EDGE2,"
          + "edge3.relayhub.example=EDGE3,"
          + "edge4.relayhub.example=EDGE4,"
          + "relayhub.example=RELAYHUB,"
          + "core.relayhub.example=CORE,"
          + "172.20.0.10=CORE,"
          + "127.0.0.1=CORE,"
          + "localhost=CORE";
  public static final String NETWORK_HOST_ALIASES =
      "203.0.113.2=edge2.relayhub.example,"
          + "203.0.113.3=edge3.relayhub.example,"
          + "203.0.113.4=edge4.relayhub.example,"
          + "203.0.113.10=core.relayhub.example";
  public static final String NETWORK_EDGE_ID_ALIASES =
      "203.0.113.2=edge2,"
          + "edge2.relayhub.example=edge2,"
          + "203.0.113.3=edge3,"
          + "edge3.relayhub.example=edge3,"
          + "203.0.113.4=edge4,"
          + "edge4.relayhub.example=edge4,"
          + "203.0.113.10=core,"
          + "relayhub.example=core,"
          + "core.relayhub.example=core,"
          + "172.20.0.10=core,"
          + "127.0.0.1=core,"
          + "localhost=core";
  public static final String PUBLIC_INGRESS_PROBE_URL = "https://relayhub.example/probe.bin";
  public static final int NETWORK_INTERNAL_API_PORT = 3000;
  public static final int NETWORK_INTERNAL_SIGNALING_PORT = 8080;
  public static final String APP_MIRROR_HOSTS =
      "relayhub.example,edge4.relayhub.example,edge3.relayhub.example";
  public static final String NETWORK_LOCALHOST = "127.0.0.1";
  public static final String NETWORK_INTERNAL_API_HOST = "172.20.0.10";
  public static final String NETWORK_VPN_INTERNAL_ROUTE = "172.20.0.0";
  public static final int NETWORK_VPN_INTERNAL_PREFIX = 24;
  public static final int NETWORK_LOCAL_SOCKS_PORT = 10808;
  public static final String SUPPORT_EMAIL = "support@relayhub.example";
  public static final int VERSION_CODE = 79;
  public static final String VERSION_NAME = "0.9.24";
}

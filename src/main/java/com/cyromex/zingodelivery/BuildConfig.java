package com.cyromex.zingodelivery;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "example.courier.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.2";
  public static final int VERSION_CODE = 4;
  public static final String LEGACY_API_BASE_URL = "https://api.courier-host.example/api/providerApi/";
  public static final boolean REST_LOCATION_ENABLED = true;
  public static final boolean DRIVER_DISPATCH_ENABLED = true;
  public static final boolean DRIVER_COMMUNICATIONS_ENABLED = true;
  public static final boolean MAPS_ENABLED = true;
  public static final String HELP_URL = "https://courier-host.example/contatti";
  public static final boolean EXTERNAL_SERVICES_ENABLED = false;
  public static final boolean ASSIGNMENT_RELEASE_ENABLED = true;
  public static final boolean DRIVER_QA_USB8443_DNS_LOOPBACK = false;
  public static final boolean FCM_QA_ENABLED = false;
  public static final String FCM_EXPECTED_PROJECT_ID = "YOUR_FIREBASE_PROJECT_ID";
  public static final boolean MEDIA_QA_LOOPBACK_ENABLED = false;
}

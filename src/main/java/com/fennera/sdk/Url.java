/*
 * Constants for the hosts and endpoints the SDK calls. The shown banner code prefixes landing
 * paths with DOMAIN_ROOT, requests API_MOBILE_BANNER and prefixes logo file names with
 * FENNERA_IMAGE_URL.
 */
package com.fennera.sdk;

public class Url {
    public static final String DOMAIN_ROOT = "http://www.adhost.example";
    public static final String API_AD_LIST =
        "http://www.adhost.example/servlet/memberParsing";
    public static final String API_BANNER = "http://www.adhost.example/servlet/adbnSdkApi";
    /**
     * Only a path, unlike its neighbours, so callers must add the host.
     */
    public static final String API_AUID = "/servlet/auid";
    public static final String API_MOBILE_BANNER ="http://www.adhost.example/servlet/adbnMobileBanner";
    public static final String API_SDK_INFO = "http://www.adportal.example/api/sdkUrls.php";
    public static final String API_PACKAGE_GATHER = "http://www.adhost.example/servlet/MSDKAppPackageGather";
    public static final String FENNERA_IMAGE_URL = "http://img.adportal.example/ad/imgfile/";
}

/*
 * Stand-in for the sign-in service's settings, which no registry serves: it keeps them, and
 * nothing reads them, as no one is signed in through this stand-in.
 */
package com.tencent.tls;

public class TLSConfiguration {
    private static long sSdkAppid;
    private static int sAccountType;
    private static String sAppVersion;
    private static int sTimeout;

    public static void setSdkAppid(long sdkAppid) {
        sSdkAppid = sdkAppid;
    }

    public static void setAccountType(int accountType) {
        sAccountType = accountType;
    }

    public static void setAppVersion(String appVersion) {
        sAppVersion = appVersion;
    }

    public static void setTimeout(int timeout) {
        sTimeout = timeout;
    }
}

/*
 * Holds app-wide settings as public static fields that any class can read or change directly; only
 * the token is private and is read through getToken.
 */
package app.common;

public class AppConfig {
    /**
     * Fixed when the class is first loaded; isDebugBuild compares two equal literals and so
     * returns false, which makes isDebug false.
     */
    public static final boolean isDebug = isDebugBuild();
    public static String discoveryQueryPrefix = "454700";
    public static String discoveryReplyPrefix = "454701";
    public static int controlPort = 9090;
    public static String defaultUser = "admin";
    public static int maxRetryCount = 3;
    public static int requestWaitMs = 24000;
    public static int connectTimeoutMs = 8000;
    public static String remoteVersion = "";
    public static String remoteUrl = "";
    public static String remotePath = "";
    public static String remoteName = "";
    public static String firmwareListUrl = "http://home.vendor.example/emr/lastfwlist.php";
    public static String cameraFirmwareListUrl = "http://fwlist.example/ews/lastfwlist";
    public static boolean featureEnabled = true;
    public static boolean legacyMode = false;
    public static String routerModel = "";
    public static int maxItems = 12;
    public static boolean autoTest = false;
    public static boolean openWifiOnStart = false;
    /** Where UdpDiscovery sends its query; a test or the example points it at this machine. */
    public static String discoveryHost = "255.255.255.255";
    public static int discoveryPort = 10000;

    /**
     * Private and never reassigned inside this class, so getToken returns its initial value.
     */
    private static String token = "";

    public static Boolean isDebugBuild(){
        return "release".equals("release") ? false : true;
    }

    public static String getToken()
    {
        return token;
    }

    /**
     * Public counters that start at zero; this class never changes them.
     */
    public static int attempts;
    public static int failures;

    public static String getAppName(){
        return  "EnMesh";
    }
}

/*
 * Groups the app's static helpers: checks on network settings typed by the user, router version
 * checks, saved login and language preferences, a firmware lookup over HTTP, screenshots and
 * picking UI resources per device model. The validators build on one another: validateStaticWan
 * and validateVpnSettings call validateIpAddress, validateSubnetMask, validateStaticIpSegment and
 * isSameSubnet, and all of these rest on applyNetmask and applyWildcardMask. Low-level validators
 * return "pass"/"fail" strings or {status, detail} arrays, while the top-level ones return a
 * localized error message or "pass". State is shared through public static fields (timing marks,
 * currentVersion, ready, cached screen height), and fetchFirmwareInfo also writes the remote
 * firmware fields of AppConfig.
 */
package app.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ParseException;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;

import com.MelbeRel.EnMesh.Activity_Login;
import com.MelbeRel.EnMesh.Activity_Walkthrough_step_1_pager;
import com.Melberel.EnMesh.R;
import com.lorsara.share.pjsip.udptunnel.udptunnel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;

import connect.MeshHttpConnector;

public class NetworkHelper {

    /**
     * App version string that getBuildInfo puts into the debug build line.
     */
    public static String appVersion = "3.1.9";

    /**
     * Model ids are lowercase and most checks below compare them with equals, so callers must pass
     * lowercase ids; only isVersionCompatible, isMeshDevice and the camera branch of
     * getListButtonRes lower-case the input first.
     */
    public static String modelEmr3000 = "emr3000";
    public static String modelEmr3500 = "emr3500";
    public static String modelEmr5000 = "emr5000";
    public static String modelEmd1 = "emd1";
    public static String modelEmd11 = "emd11";
    public static String modelEmd2 = "emd2";
    public static String modelEws1025cam = "ews1025cam";
    public static String modelEsr530 = "esr530";
    public static String modelEsr580 = "esr580";


    public static boolean skipChecks = false;
    public static boolean defaultFlag = true;
    public static boolean useMasterDeviceName = false;

    /**
     * Timestamps in milliseconds set by the mark methods and read by getTimingReport; a mark never
     * set keeps 0, which makes its interval in the report equal to a raw clock value.
     */
    public static long startTime = 0, middle1Time=0, middle2Time=0, endTime=0, middleTimeSamsung=0;
    public static String cachedMeshAdminUser = "";
    public static String cachedMeshAdminPassword = "";
    public static String zeroPad = "00";

    //current version, used by isCurrentVersionCompatible
    public static String currentVersion="";


    public static boolean localLogin = true;

    /**
     * Added by getSignalLevel to the raw signal value before it is compared with the thresholds
     * below.
     */
    public static int signalOffset = -95;

    public static int signalLevelHigh = -85;

    public static int signalLevelMid = -60;

    /**
     * B thresholds apply to emr3000, C to emr3500/esr530, D to emr5000/esr580 and Default to any
     * other product in getSignalLevel; each pair is a high cut-off and a low cut-off in the same
     * units as the offset value.
     */
    public static int signalLevelBHigh = -51;
    public static int signalLevelBLow = -88;

    public static int signalLevelCHigh = -51;
    public static int signalLevelCLow = -88;

    public static int signalLevelDHigh = -61;
    public static int signalLevelDLow = -88;

    public static int signalLevelDefaultHigh = -51;
    public static int signalLevelDefaultLow = -85;

    public static int signalLevelHighAlt = -85;
    public static int signalLevelMidAlt = -60;

    public static String colorOrange= "#ea9000";
    public static String colorTeal= "#05c3c3";
    public static String colorPurple= "#733bc0";


    public static String toolVersion = "1.0.16";
    public static String sdkVersion = "1.3.10";
    public static String protocolVersion = "1.3.10";
    public static String apiVersion = "1.5.24";
    public static String buildVersion = "1.6.0";

    //log control
    private static boolean debugLogging = AppConfig.isDebug;

    public  static boolean isReady(){

        return ready;
    }
    /**
     * Public and written from outside, so isReady only reports whatever a caller last stored.
     */
    public  static boolean ready = false;
    private static int  retryCount = 0;

    /**
     * Cache for getScreenHeight; 0 means not yet measured.
     */
    private static int screenHeight = 0;

    public static void markStartTime() {
        startTime = System.currentTimeMillis();
        if(debugLogging){
            Log.i("StartTime", "" + System.currentTimeMillis());
        }
    }

    public static void markMiddleTimeSamsung() {
        middleTimeSamsung = System.currentTimeMillis();
        if(debugLogging){
            Log.i("middletime_samsung", "" + System.currentTimeMillis());
        }
    }

    public static void markMiddle1Time() {
        middle1Time = System.currentTimeMillis();
        if(debugLogging){
            Log.i("Middle1Time", "" + System.currentTimeMillis());
        }
    }

    public static void markMiddle2Time() {
        middle2Time = System.currentTimeMillis();
        if(debugLogging){
            Log.i("Middle2Time", "" + System.currentTimeMillis());
        }
    }

    /**
     * Closes the timing run by stamping endTime, then reports four consecutive intervals plus the
     * total. The marks are expected in the order start, Samsung middle, middle 1, middle 2; for
     * example start=1000, samsung=1300, m1=2000, m2=2100, end=2600 gives 300, 700, 100, 500 and a
     * total of 1600.
     */
    public static String getTimingReport(){
        endTime = System.currentTimeMillis();
        if(debugLogging){
            Log.i("EndTime", "" + System.currentTimeMillis());
        }

        String time1 = "" + (middleTimeSamsung - startTime);
        String time2 = ""+(middle1Time-middleTimeSamsung);
        String time3 = ""+(middle2Time-middle1Time);
        String time4 = ""+(endTime-middle2Time);
        String totalTime = ""+(endTime-startTime);



        String result = "\nGetSSID: "+time1+
                        "\nConnect: "+time2+
                        "\nUdp startime: "+time3+
                        "\nAPI: "+time4+
                        "\nTotal:"+totalTime;

        return result;
    }

    /**
     * Only the emr3000 router is gated; for any other AppConfig.routerModel every version passes.
     * A null or empty current version fails. Otherwise the parts are compared as major, then
     * minor, then patch: "1.3.2" vs "1.3.0" has equal major and minor and patch 2>=0, so it
     * passes; "1.2.9" vs "1.3.0" has equal major but minor 2<3, so it fails.
     */
    public static boolean isVersionCompatible(String currentVer, String destVer){
        if(!AppConfig.routerModel.toLowerCase().equals(modelEmr3000)){
            //compitable with all newer models.
            return true;
        }

        if(currentVer==null)
            return false;

        if(currentVer.equals(""))
            return false;

        String[] cv = currentVer.split("\\.");
        String[] dv = destVer.split("\\.");

        // Each nested test returns true when one rule holds: a higher major, an equal major with a
        // higher minor, or equal major and minor with patch at least the target. Only when all
        // three fail is false returned.
        if ( !(Integer.valueOf(cv[0]) > Integer.valueOf(dv[0])) ) {
            if (!(Integer.valueOf(cv[0])==Integer.valueOf(dv[0])&&Integer.valueOf(cv[1])>Integer.valueOf(dv[1]))){
                if (!((Integer.valueOf(cv[0])==Integer.valueOf(dv[0])&&Integer.valueOf(cv[1])==Integer.valueOf(dv[1]))&&(Integer.valueOf(cv[2])>=Integer.valueOf(dv[2])))){
                    return false;
                }
            }
        }
        return true;
    }

    public static void setCurrentVersion(String version){
        currentVersion = version;
    }

    /**
     * Same comparison as isVersionCompatible but against the static currentVersion, so for emr3000
     * setCurrentVersion must have stored a dotted numeric version first; there is no null or empty
     * guard here.
     */
    public static boolean isCurrentVersionCompatible(String destVer){
        if(!AppConfig.routerModel.toLowerCase().equals(modelEmr3000)){
            return true;
        }
        
        String[] cv = currentVersion.split("\\.");
        String[] dv = destVer.split("\\.");

        if ( !(Integer.valueOf(cv[0]) > Integer.valueOf(dv[0])) ) {
            if (!(Integer.valueOf(cv[0])==Integer.valueOf(dv[0])&&Integer.valueOf(cv[1])>Integer.valueOf(dv[1]))){
                if (!((Integer.valueOf(cv[0])==Integer.valueOf(dv[0])&&Integer.valueOf(cv[1])==Integer.valueOf(dv[1]))&&(Integer.valueOf(cv[2])>=Integer.valueOf(dv[2])))){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Turns each char into its hex code, zero-padded to two digits, so "A1" becomes "4131"; chars
     * above 0xFF produce more than two digits and cannot be read back by fromHex.
     */
    public  static  String toHex(String arg) {
        char[] data = arg.toCharArray();
        StringBuffer sb = new StringBuffer();
        String tmp;
        for (int i = 0; i < data.length; i++) {
            tmp = Integer.toHexString(data[i]);

            if(tmp.length()==1){
                tmp = "0"+tmp;
            }

            sb.append(tmp);
        }
        return sb.toString();
    }

    /**
     * Reads two hex digits at a time and appends the char with that code, so "4142" gives "AB";
     * with an odd length the final digit is ignored because the loop stops before a lone last
     * character.
     */
    public static  String fromHex(String envalue) {
        StringBuilder output = new StringBuilder();
        StringBuilder output2 = new StringBuilder();
        for(int i=0;i<envalue.length()-1;i+=2){
            int value = Integer.parseInt(envalue.substring(i, i + 2), 16);
            output.append((char)value);
            output2.append(value);
        }
        return output.toString();
    }

    public static boolean isNotBlank(String textString) {
        return !textString.trim().isEmpty();
    }

    /**
     * True unless the text contains whitespace or one of # ' ` " : ; \ / [ & ] , anywhere; an
     * empty string contains none of these and so returns true.
     */
    public static boolean isHostname(String textString) {
        Pattern p = Pattern.compile(".*[\\#\\'\\`\\\"\\:\\;\\\\\\/\\[\\&\\]\\,\\s]+.*");
        Matcher m = p.matcher(textString);
        return !m.matches();
    }

    /**
     * The array must have at least eight entries, in the order mesh id, password, remember, keep
     * login, account, uid, remote and server support, which is the same order loadLoginInfo
     * returns. Each value is committed on its own.
     */
    public static void saveLoginInfo(Context context, String[] loginInfo) {
        SharedPreferences pref = context.getSharedPreferences("LoginInfo", 0);
        pref.edit().putString("mesh_id", loginInfo[0]).commit();
        pref.edit().putString("password",loginInfo[1]).commit();
        pref.edit().putString("rememeber",loginInfo[2]).commit();
        pref.edit().putString("keep_login",loginInfo[3]).commit();
        pref.edit().putString("account",loginInfo[4]).commit();
        pref.edit().putString("uid",loginInfo[5]).commit();
        pref.edit().putString("remote",loginInfo[6]).commit();
        pref.edit().putString("Support_SenaoApiServer",loginInfo[7]).commit();
    }

    /**
     * Missing keys fall back to "" for text values and "0" for the flag values (remember, keep
     * login, remote, server support).
     */
    public static String[] loadLoginInfo(Context context) {

        String[] loginInfo = new String[8];
        SharedPreferences pref = context.getSharedPreferences("LoginInfo", 0);
        loginInfo[0] = pref.getString("mesh_id", "");
        loginInfo[1] = pref.getString("password", "");
        loginInfo[2] = pref.getString("rememeber", "0");
        loginInfo[3] = pref.getString("keep_login", "0");
        loginInfo[4] = pref.getString("account","");
        loginInfo[5] = pref.getString("uid","");
        loginInfo[6] = pref.getString("remote","0");
        loginInfo[7] = pref.getString("Support_SenaoApiServer","0");
        return loginInfo;
    }

    public static String[] validateStaticIpSegment(Context c, String ip, String netmask, String defaultgateway) {
        String[] result = new String[2]; // result[0]: pass or fail, result[1]: detail fail info
        result[0] = "fail";
        result[1] = c.getResources().getString(R.string.error_ip_gateway_netwoeksegment_error);

        if (defaultgateway.isEmpty()) {
            result[0] = "pass";
            return result;
        }
        final String networkIdOfIp = applyNetmask(ip, netmask);
        // Argument order does not matter here, because applyNetmask ANDs each octet and AND gives
        // the same result either way round.
        final String networkIdOfDefalutGateway = applyNetmask(netmask, defaultgateway);
        final String broadcastIdOfIp = applyWildcardMask(ip, netmask);
        final String broadcastIdOfDefalutGateway = applyWildcardMask(defaultgateway, netmask);

        // Different networks keep the default detail, the localized segment error string, which
        // callers treat as the fallback case.
        if (!networkIdOfIp.equals(networkIdOfDefalutGateway)) {
            return result;
        }

        if (networkIdOfDefalutGateway.equals(defaultgateway) || broadcastIdOfDefalutGateway.equals(defaultgateway)) {
            result[1] = "gateway";
        } else if (networkIdOfIp.equals(ip) || broadcastIdOfIp.equals(ip)) {
            result[1] = "ip";
        } else {
            result[0] = "pass";
        }
        return result;
    }

    /**
     * Fails (with the localized invalid-gateway message) when the gateway equals the IP, equals
     * the default gateway, or falls in the same masked network as networkIdOfDefalutGateway; an
     * empty gateway passes.
     */
    public static String[] validateGatewayIp(Context c, String ip, String networkGateway, String networkIdOfDefalutGateway, String subnetMask, String defaultgateway) {
        String[] result = new String[2]; // result[0]: pass or fail, result[1]: detail fail info
        result[0] = "fail";
        result[1] = c.getResources().getString(R.string.error_defaultgateway_invalid);

        //Gateway is not filled.
        if (networkGateway.isEmpty()) {
            result[0] = "pass";
            return result;
        }
        //Gateway equals the IP address
        else if (ip.equals(networkGateway)) {
            return result;
        } else {
            String networkIdOfNetworkGateway = applyNetmask(networkGateway, subnetMask);
            String networkIdOfNetworkIpAddress = applyNetmask(networkIdOfDefalutGateway, subnetMask);
            applyNetmask(ip, subnetMask);

            //Gateway equals the default gateway or lies in the same network segment
            if (networkGateway.equals(defaultgateway) || networkIdOfNetworkGateway.equals(networkIdOfNetworkIpAddress)) {
                return result;
            }

            result[0] = "pass";
            return result;
        }
    }

    public static boolean isSameSubnet(Context c, String destIp, String destMask, String destGateway){
        String networkIdOfDestIp = applyNetmask(destIp, destMask);
        String networkIdOfGatewayIp = applyNetmask(destGateway, destMask);
        if(networkIdOfDestIp.equals(networkIdOfGatewayIp))
            return true;
        return false;
    }


    /**
     * A non-empty default gateway passes at once. Without one, networkGateway must share a network
     * id with networkIdOfDefalutGateway under subnetMask; validateVpnSettings uses this to require
     * the VPN server to be inside the client's subnet when no gateway is given.
     */
    public static String[] validateGatewayPair(Context c, String networkGateway, String networkIdOfDefalutGateway, String subnetMask, String defaultgateway) {
        String[] result = new String[2]; // result[0]: pass or fail, result[1]: detail fail info
        result[0] = "fail";
        result[1] = c.getResources().getString(R.string.error_defaultgateway_invalid);
        String networkIdOfNetworkGateway = applyNetmask(networkGateway, subnetMask);
        String networkIdOfNetworkIpAddress = applyNetmask(networkIdOfDefalutGateway, subnetMask);

        //Default Gateway is not filled.
        if (defaultgateway.isEmpty()) {
            if (networkIdOfNetworkGateway.equals(networkIdOfNetworkIpAddress)) {
                result[0] = "pass";
                return result;
            }
        }
        else {
            result[0] = "pass";
            return result;
        }
        //Not within the same network segment
        return result;
    }

    /**
     * The anchored pattern matches the whole input or nothing, so collecting find() results just
     * tests for a full match. It needs dot-separated labels of 1 to 63 letters, digits or inner
     * hyphens, then a final label of 2 to 6 letters: "a.bc" matches, while a single label with no
     * dot does not.
     */
    public static boolean validateDomainName(Context c, String userinput) {
        String pattern = "^([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,6}$";
        Pattern regexp = Pattern.compile(pattern);

        Matcher mc = regexp.matcher(userinput);
        String info = "";
        while (mc.find()) {
            info = info + mc.group();
        }
        return !info.equals("");
    }

    public static String validateIpAddress(Context c, String type, String ipAddress) {
        //FORMAT CHECK: DIGITS ONLY (NOT EVEN SPACE)
        if (!isIpv4Format(ipAddress)) {
            return "fail";
        }
        //IP CHECK: DISALLOW ZERO ADDRESS
        if(( type.equals("ip") || type.equals("gateway")) &&
            ipAddress.equals("0.0.0.0")){
            return "fail";
        }
        if (!hasNonLatinChars(ipAddress)) {
            return "fail";
        }
        String[] strIp = ipAddress.split("\\.");

        //FORMAT CHECK: Max 4 segments
        if (strIp.length != 4) { return "fail"; }

        //FORMAT CHECK: Each segment fall on 0~255.
        for (int index = 0; index < 4; index++) {
            int ip = Integer.parseInt(strIp[index]);

            if (ip < 0 || ip > 255){
                return "fail";
            }
            //first segment 1~223
            if (index == 0 && (ip < 1 || ip > 223)) {
                return "fail";
            }
            //last segment 1~254
            if (index==3 && (ip < 1 || ip > 254)) {
                return "fail";
            }
        }

        // PREPROCESS FOR LOCALHOST AND  Link-local check.
        final String localHostNetworkSegment = applyNetmask("127.0.0.1", "255.0.0.0");
        final String networkIpClassA = applyNetmask(ipAddress, "255.0.0.0");
        final String networkIp254 = applyNetmask(ipAddress, "255.255.0.0");
        final String networkIpLinkLocal = applyNetmask("169.254.0.1", "255.255.0.0");


        //IP CHECK: IP (255.0.0.0) should not equal to local host (127.0.0.1)
        if (localHostNetworkSegment.equals(networkIpClassA)) {
            return "fail";
        }

        //IP CHECK: Link local
        if (networkIp254.equals(networkIpLinkLocal)) {
            return "fail";
        }

        //IP CHECK: Multicast range is not allowed
        if (isMulticastIp(ipAddress)) {
            return "fail";
        }

        return "pass";
    }

    /**
     * Each of the four octets may be one or two digits (leading zeros allowed, such as "05") or a
     * three-digit value up to 255; the anchors make any extra text fail.
     */
    public static boolean isIpv4Format(String userinput) {
        String pattern = "^(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])$";
        Pattern regexp = Pattern.compile(pattern);

        Matcher mc = regexp.matcher(userinput);
        String info = "";
        while (mc.find()) {
            info = info + mc.group();
        }
        return !info.equals("");
    }


    /**
     * Matches dotted addresses whose first octet is 224 to 255, which covers multicast and
     * everything above it.
     */
    public static boolean isMulticastIp(String userinput) {
        String pattern = "^(22[4-9]|2[3-4][0-9]|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])$";
        Pattern regexp = Pattern.compile(pattern);

        Matcher mc = regexp.matcher(userinput);
        String info = "";
        while (mc.find()) {
            info = info + mc.group();
        }
        return !info.equals("");
    }

    /**
     * Compares the input with the phone's current Wi-Fi address, both masked by the netmask from
     * DHCP info; true when both give the same network id.
     */
    public static boolean isIpInLocalSubnet(Context c, String userinput) {
        WifiManager wifiManager= (WifiManager)c.getSystemService(Context.WIFI_SERVICE);
        String currentWlanIp= Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
        String currentWlanMask=intToIp(wifiManager.getDhcpInfo().netmask);

        if (currentWlanIp.isEmpty() || currentWlanMask.isEmpty()) {
            return false;
        }

        String networkIdOfUserInput = applyNetmask(userinput, currentWlanMask);
        String networkIdOfMyIp = applyNetmask(currentWlanIp, currentWlanMask);


        return networkIdOfUserInput.equals(networkIdOfMyIp);
    }
    public static String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
    }

    public static String applyNetmask(String address, String netmask) {
        final String[] addrArray = address.split("\\.");
        final String[] netmaskArray = netmask.split("\\.");

        if (addrArray.length == 4 && netmaskArray.length == 4) {
            String[] networkSegment = new String[4];
            for (int index = 0; index < 4; index++) {
                int andValue = Integer.parseInt(addrArray[index]) & Integer.parseInt(netmaskArray[index]);
                networkSegment[index] = String.valueOf(andValue);
            }
            return networkSegment[0] + "." + networkSegment[1] + "." + networkSegment[2] + "." + networkSegment[3];
        }
        return null;
    }

    public static String applyWildcardMask(String address, String netmask) {
        final String[] addrArray = address.split("\\.");
        final String[] netmaskArray = netmask.split("\\.");

        if (addrArray.length == 4 && netmaskArray.length == 4) {
            String[] networkSegment = new String[4];
            for (int index = 0; index < 4; index++) {
                int netmaskValue = 255 - Integer.parseInt(netmaskArray[index]);
                int orValue = Integer.parseInt(addrArray[index]) | netmaskValue;
                networkSegment[index] = String.valueOf(orValue);
            }
            return networkSegment[0] + "." + networkSegment[1] + "." + networkSegment[2] + "." + networkSegment[3];
        }
        return "";
    }

    public static String validateSubnetMask(Context c, String userinput) {
        if (!hasNonLatinChars(userinput)) {
            return "fail";
        }
        String[] strIp = userinput.split("\\.");

        if (strIp.length != 4) {
            return "fail";
        }

        //COMPARE THE MASK BYTES TO BINARY
        if (!isContiguousMask(userinput)) {
            return "fail";
        }

        //MASK OCTET TEST : correct masks.
        if (!strIp[0].equals("255")) {
            return "fail";
        }
        else if (!strIp[1].equals("0")&&!strIp[1].equals("128")&&!strIp[1].equals("192")&&!strIp[1].equals("224")&&!strIp[1].equals("240")&&!strIp[1].equals("248")&&!strIp[1].equals("252")&&!strIp[1].equals("254")&&!strIp[1].equals("255")) {
            return "fail";
        }
        else if (!strIp[2].equals("0")&&!strIp[2].equals("128")&&!strIp[2].equals("192")&&!strIp[2].equals("224")&&!strIp[2].equals("240")&&!strIp[2].equals("248")&&!strIp[2].equals("252")&&!strIp[2].equals("254")&&!strIp[2].equals("255")) {
            return "fail";
        }
        else if (!strIp[3].equals("0")&&!strIp[3].equals("128")&&!strIp[3].equals("192")&&!strIp[3].equals("224")&&!strIp[3].equals("240")&&!strIp[3].equals("248")&&!strIp[3].equals("252")){
            return "fail";
        }
        return "pass";
    }

    public static boolean isContiguousMask(String userinput) {

        String[] sp = userinput.split("\\.");
        String binaryString = "";
        for (int i = 0; i < 4; i++) {
            String bin;
            try {
                int current = Integer.parseInt(sp[i]);
                if (current < 0 || current > 255) {
                    return false;
                }
                bin = Integer.toBinaryString(current);
            } catch (NumberFormatException nfe) {
                continue;
            }
            //left-pad the binary string with zeros
            if (bin.length() < 8) {
                for (int n = 0; n < (8 - bin.length()); n++) {
                    bin = "0" + bin;
                }
            }
            binaryString += bin;
        }
        //STRING MATCH THE BINARY MASK STRING. CONTIGIOUS MASK ARE IN FORM 1*0*
        String CONTIGUOUS_MASK_PATTERN = "^1*0*$";
        Pattern regexp = Pattern.compile(CONTIGUOUS_MASK_PATTERN);

        Matcher mc = regexp.matcher(binaryString);
        String info = "";
        while (mc.find()) {
            info = info + mc.group();
        }
        return !info.equals("");
    }

    public static boolean hasNonLatinChars(String userinput) {
        String pattern = "[^\\\\x00-\\\\xff]";
        Pattern regexp = Pattern.compile(pattern);

        Matcher mc = regexp.matcher(userinput);
        String info = "";
        while (mc.find()) {
            info = info + mc.group();
        }
        return !info.equals("");
    }

    /**
     * True when every character is in 0x00 to 0x7F; the '+' and '$' inside the class are already
     * in that range and change nothing.
     */
    private static boolean isPrintableAscii(String username) {
        String regex = "[^\\x00-\\x7F+$]";
        String pattern = regex;
        Pattern regexp = Pattern.compile(pattern);

        Matcher mc = regexp.matcher(username);
        String info = "";
        while (mc.find()) {
            info = info + mc.group();
        }
        return info.equals("");
    }

    /**
     * Inverse of isPrintableAscii: true as soon as any character lies outside 0x00 to 0x7F.
     */
    public static boolean containsNonAsciiChars(String input) {
        String pattern = "[^\\x00-\\x7F+$]";
        Pattern regexp = Pattern.compile(pattern);

        Matcher mc = regexp.matcher(input);
        String info = "";
        while (mc.find()) {
            info = info + mc.group();
        }
        return !info.equals("");
    }

    /**
     * Also used for passwords, PPPoE credentials and VPN accounts: 1 to 64 characters, all ASCII.
     */
    public static boolean isValidUsername(String username) {
        if (username.length() == 0) {
            return false;
        }
        if (!(username.length() <= 64)) {
            return false;
        }
        if (!isPrintableAscii(username)) {
            return false;
        }
        return true;
    }

    /**
     * The 32 limit counts bytes in the platform's default charset rather than characters; the
     * ASCII check that follows keeps the two equal for any input that passes.
     */
    public static boolean isValidSsid(String ssid) {
        if(ssid.length()==0) {
            return false;
        }
        if(ssid.getBytes().length> 32) {
            return false;
        }
        if (!isPrintableAscii(ssid)) {
            return false;
        }
        return true;
    }

    /**
     * Length 8 to 63 accepts any ASCII passphrase. Exactly 64 characters is treated as a raw hex
     * key and must be all hex digits, so a 64-character key containing 'g' fails.
     */
    public static boolean isValidWpaKey(String wpakey) {
        if (!(wpakey.length() >= 8 && wpakey.length() <= 64)) {
            return false;
        }
        String regex = "[^a-fA-F0-9]";
        String pattern = regex;
        Pattern regexp = Pattern.compile(pattern);

        if (!isPrintableAscii(wpakey)) {
            return false;
        }
        if (wpakey.length() != 64) {
            return true;
        }

        Matcher mc = regexp.matcher(wpakey);
        String info = "";
        while (mc.find()) {
            info = info + mc.group();
        }
        if (info.equals("")) {
            return true;
        } else {
            return false;

        }
    }

    /**
     * On OK, sends the user back to the login screen, clearing activities above it if it is
     * already in the stack.
     */
    public static void showNetworkErrorDialog(final Activity activity){
        showAlertDialog(activity, activity.getString(R.string.network_error_title), activity.getString(R.string.network_error_message), Activity_Login.class);
    }

    public static void showBluetoothErrorDialog(final Activity activity){
        showAlertDialog(activity, activity.getString(R.string.error_alert_title), activity.getString(R.string.bt_error_message), Activity_Walkthrough_step_1_pager.class);
    }

    public static void showWifiErrorDialog(final Activity activity){
        showAlertDialog(activity, activity.getString(R.string.error_alert_title), activity.getString(R.string.wizard_wifi_error_message), Activity_Walkthrough_step_1_pager.class);
    }

    /**
     * Pressing OK dismisses the dialog and, when targetClass is non-null, starts it with CLEAR_TOP
     * and finishes the current activity. A null targetClass makes the dialog informational only.
     */
    public static void showAlertDialog(final Activity activity, String title, String message, final Class targetClass){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (targetClass!=null) {
                    Intent intent = new Intent(activity, targetClass);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                    activity.finish();
                }
                else if(activity.getClass()==targetClass){
                    activity.onBackPressed();
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * "AUTO" is returned when no language has been saved.
     */
    public static String getSavedLanguage(Context context){
        SharedPreferences pref = context.getSharedPreferences("Preference_language", Context.MODE_PRIVATE);
        return pref.getString("language", "AUTO");
    }

    public static void saveLanguage(Context context, String language){
        SharedPreferences pref = context.getSharedPreferences("Preference_language", Context.MODE_PRIVATE);
        pref.edit().putString("language", language).commit();
    }

    /**
     * Returns a localized error message for the first failing field, or "pass"; both fields must
     * be non-empty and meet isValidUsername.
     */
    public static String validatePppoeCredentials(Context context, String pppoeUsername, String pppoePw){
        if(!pppoeUsername.isEmpty() && isValidUsername(pppoeUsername)){
            //pass
        } else{
            return context.getResources().getString(R.string.error_pppoe_username_invalid);
        }

        if(!pppoePw.isEmpty() && isValidUsername(pppoePw)){
            //pass
        } else{
            return context.getResources().getString(R.string.error_pppoe_password_invalid);
        }

        return "pass";
    }

    /**
     * Checks run in a fixed order and the first failure returns its localized message, so the user
     * sees one error at a time. IP, mask and gateway are required, while both DNS fields are
     * optional. The host LAN overlap check runs only when hostLanIp is given.
     */
    public static String validateStaticWan(Context context, String ipText, String maskText, String gatewayText, String dns1Text, String dns2Text, String hostLanIp, String hostLanMask){
        if(!ipText.isEmpty() && !validateIpAddress(context, "ip", ipText).equals("fail")){
            //pass
        } else{
            return context.getResources().getString(R.string.error_ip_invalid);
        }

        if(!maskText.isEmpty() && !validateSubnetMask(context, maskText).equals("fail")){
            //pass
        } else{
            return context.getResources().getString(R.string.error_subnetmask_invalid);
        }

        if(!gatewayText.isEmpty() && !validateIpAddress(context, "geteway", gatewayText).equals("fail")){
            //pass
        } else{
            return context.getResources().getString(R.string.error_gateway_invalid);
        }

        //check seqment
        String[] check = validateStaticIpSegment(context, ipText, maskText, gatewayText);
        if (check[0].equals("fail")) {
            if (check[1].equals("gateway"))
                return context.getResources().getString(R.string.error_gateway_invalid);
            else if (check[1].equals("ip"))
                return context.getResources().getString(R.string.error_ip_invalid);
            else
                return context.getResources().getString(R.string.error_ip_gateway_netwoeksegment_error);
        }

        // DNS entries are only checked when filled in; a DNS server must pass the same rules as a
        // host IP.
        if(!dns1Text.isEmpty() && !validateIpAddress(context, "ip", dns1Text).equals("pass")){
            return context.getResources().getString(R.string.error_primartdns_invalid);
        }

        if(!dns2Text.isEmpty() && !validateIpAddress(context, "ip", dns2Text).equals("pass")){
            return context.getResources().getString(R.string.error_secondarydns_invalid);
        }


        //check ip and gateway is the same
        if(ipText.equals(gatewayText)) {
            return context.getResources().getString(R.string.error_ip_gateway_thesame);
        }

        //check overlap with host device
        if(!hostLanIp.isEmpty()){
            //check ip
            if(isSameSubnet(context, hostLanIp, hostLanMask, ipText)){
                return context.getResources().getString(R.string.error_ip_invalid);
            }

            //check gateway
            if(isSameSubnet(context, hostLanIp, hostLanMask, gatewayText)){
                return context.getResources().getString(R.string.error_gateway_invalid);
            }
        }

        return "pass";
    }

    /**
     * Only a JSON object is accepted; an array such as "[1]" returns false.
     */
    public static boolean isValidJson(String string) {
        try {
            new JSONObject(string);
        } catch (JSONException ex) {
            return false;
        }
        return true;
    }

    /**
     * Username and password errors use their own PPTP or L2TP strings, while later errors get
     * "PPTP " or "L2TP " put in front of a shared message. The server may be an IPv4 address or a
     * domain name, but it may not sit in the host LAN. The static-IP block runs only when
     * checkStaticIp is set; the first failure returns its message.
     */
    public static String validateVpnSettings(Context context, boolean checkPptp, String account, String pw, String server,
                                             boolean checkStaticIp, String clientStaticIp, String peerStaticIp, String mask, String gateway,
                                             String hostLanIp, String hostLanMask){
        String prefix = "L2TP ";
        if(checkPptp)
            prefix = "PPTP ";


        if(!account.isEmpty() && isValidUsername(account)){

        } else{
            if(checkPptp)
                return context.getResources().getString(R.string.error_pptp_username_invalid);
            else
                return context.getResources().getString(R.string.error_l2tp_username_invalid);
        }

        if(!pw.isEmpty() && isValidUsername(pw)){

        } else{
            if(checkPptp)
                return context.getResources().getString(R.string.error_pptp_password_invalid);
            else
                return context.getResources().getString(R.string.error_l2tp_password_invalid);
        }

        if(server.isEmpty()){
            return prefix + context.getResources().getString(R.string.error_gateway_invalid);
        }

        //server may be an IP address or a domain name
        if(validateIpAddress(context, "geteway", server).equals("fail") && !validateDomainName(context, server)){
            return prefix + context.getResources().getString(R.string.error_gateway_invalid);
        }

        if(!hostLanIp.isEmpty() && isIpv4Format(server) && isSameSubnet(context, hostLanIp, hostLanMask, server)){
            return prefix + context.getResources().getString(R.string.error_gateway_invalid);
        }


        if(checkStaticIp){
            if(!clientStaticIp.isEmpty() && !validateIpAddress(context, "ip", clientStaticIp).equals("fail")){

            } else{
                return prefix + context.getResources().getString(R.string.error_ip_invalid);
            }

            if(!peerStaticIp.isEmpty() && !validateIpAddress(context, "ip", peerStaticIp).equals("fail")){
                //pass
            } else{
                return prefix + context.getResources().getString(R.string.error_ip_invalid);
            }

            if(!mask.isEmpty() && !validateSubnetMask(context, mask).equals("fail")){
                //pass
            } else{
                return prefix + context.getResources().getString(R.string.error_subnetmask_invalid);
            }
            // Only checked for a numeric server: with no gateway entered, the server must be in
            // the client IP's subnet, as validateGatewayPair requires.
            if(isIpv4Format(server) && validateGatewayPair(context, server, clientStaticIp, mask, gateway)[0].equals("fail")) {
                return prefix + context.getResources().getString(R.string.error_defaultgateway_invalid);
            }

            if(gateway.isEmpty()){
                //pass
            } else if(validateIpAddress(context, "gateway", gateway).equals("fail")){
                return prefix + context.getResources().getString(R.string.error_defaultgateway_invalid);
            }

            //check seqment
            String[] check = validateStaticIpSegment(context, clientStaticIp, mask, gateway);
            if (check[0].equals("fail")) {
                if (check[1].equals("gateway"))
                    return prefix + context.getResources().getString(R.string.error_defaultgateway_invalid);
                else if (check[1].equals("ip"))
                    return prefix + context.getResources().getString(R.string.error_ip_invalid);
                else
                    return prefix + context.getResources().getString(R.string.error_ip_gateway_netwoeksegment_error);
            }

            //check ip and server is the same
            if(clientStaticIp.equals(server)) {
                return prefix + context.getResources().getString(R.string.error_ip_gateway_thesame);
            }

        }

        return "pass";
    }

    /**
     * Returns a FirmwareInfo holding only empty strings whenever nothing usable comes back. Camera
     * and EMD models send a GET with the model in the query string and take the first element of
     * "fw_list". Router models POST "model" and "type=router" to AppConfig.firmwareListUrl, with a
     * "test_" prefix on the model when fwUpdateTest is non-zero. A model not listed in either
     * branch is sent as "EMR3000v2".
     */
    public static FirmwareInfo fetchFirmwareInfo(Activity activity, String model, String fwtype, int fwUpdateTest) {
        FirmwareInfo f;
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        String modelName = "EMR3000v2";
        String apiUrl;
        HttpResponse response;
        apiUrl = AppConfig.firmwareListUrl;
        f = new FirmwareInfo("", "", "", "", "", "", "");
        if (model.equals("EWS1025")||model.equals(modelEws1025cam)||model.equals(modelEmd1)||model.equals(modelEmd11)||model.equals(modelEmd2)) {
            if (model.equals("EWS1025"))
                modelName = modelEws1025cam;
            else if (model.equals(modelEws1025cam))
                modelName = modelEws1025cam;
            else if (model.equals(modelEmd1))
                modelName = modelEmd1;
            else if (model.equals(modelEmd11))
                modelName = modelEmd11;
            else if (model.equals(modelEmd2))
                modelName = modelEmd2;

            String url = AppConfig.cameraFirmwareListUrl + "?device[0][type]=ap&device[0][sku]=FCC&device[0][ver]=&device[0][model]=" + modelName;
            response = HttpHelper.httpGet(url);
            HttpEntity resEntity = response.getEntity();
            f = new FirmwareInfo("", "", "", "", "", "", "");
            String result = "";
            try {
                result = EntityUtils.toString(resEntity);
                Log.d("parser", result);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            } catch (ParseException | IOException e) {

            }
            if (response == null)
                Log.d("json?", "no");
            else {
                Log.d("result", result);
                // A body of "0" means the server has no firmware entry, so the empty FirmwareInfo
                // is returned.
                if (result == null || result.equals("0"))
                    ;
                else {
                    // The AppConfig remote fields are cleared before parsing, so a failed parse
                    // leaves them empty rather than holding an older result.
                    AppConfig.remoteVersion = "";
                    AppConfig.remotePath = "";
                    AppConfig.remotePath = "";
                    AppConfig.remoteName = "";
                    f = new FirmwareInfo("", "", "", "", "", "", "");
                    try {
                        JSONObject allData = new JSONObject(result);
                        JSONArray array = allData.getJSONArray("fw_list");
                        if (array.length() != 0) {
                            JSONObject json = array.getJSONObject(0);
                            String model_top = json.getString("model");
                            String ver_top = json.getString("ver");
                            String id_top = json.getString("id");
                            String fsize_top = json.getString("file_size");
                            String rdate_top = json.getString("release_date");
                            String cl_top = json.getString("change_log");
                            String mdsum_top = json.getString("md5sum");
                            f = new FirmwareInfo(model_top, ver_top, id_top, fsize_top, rdate_top, cl_top, mdsum_top);
                        }
                    } catch (JSONException e) {
                        Log.d("exception", "" + e);
                    }
                }
            }
            return f;
        } else {
            if (model.equals(modelEmr5000))
                modelName = modelEmr5000;
            else if (model.equals(modelEmr5000))
                modelName = modelEmr5000;
            else if (model.equals(modelEmr3500))
                modelName = modelEmr3500;
            else if (model.equals(modelEsr530))
                modelName = modelEsr530;
            else if (model.equals(modelEsr580))
                modelName = modelEsr580;
            if (fwUpdateTest == 0)
                parameters.add(new BasicNameValuePair("model", modelName));
            else
                parameters.add(new BasicNameValuePair("model", "test_" + modelName));
            parameters.add(new BasicNameValuePair("type", "router"));
            response = HttpHelper.postForm(apiUrl, parameters, "", "");
            String rev = HttpHelper.getResponseBody(response);
            if (response == null || !isValidJson(rev))
                return f;
            Log.d("result", rev);
            if (rev == null || rev.equals("0"))
                return f;
            AppConfig.remoteVersion = "";
            AppConfig.remotePath = "";
            AppConfig.remotePath = "";
            AppConfig.remoteName = "";
            f = new FirmwareInfo("", "", "", "", "", "", "");
            try {
                JSONObject json = new JSONObject(rev);
                // Besides the returned object, the version, id, release date and change log are
                // copied into the shared AppConfig remote fields for other screens to read.
                AppConfig.remoteVersion = json.getString("version");
                AppConfig.remoteUrl = json.getString("id");
                AppConfig.remotePath = json.getString("release_date");
                AppConfig.remoteName = json.getString("change_log");
                f = new FirmwareInfo(json.getString("model"), json.getString("version"), json.getString("id"),
                        json.getString("file_size"), json.getString("release_date"), json.getString("change_log"), json.getString("md5sum"));
            } catch (JSONException e) {
                Log.d("exception", "" + e);
            }
        }
        return f;
    }

    /**
     * Writes a PNG to a folder named after the app on external storage, then asks the media
     * scanner to index it. Since the name only carries minutes, two captures in the same minute
     * overwrite each other. Write errors are printed, and the scan broadcast is still sent.
     */
    private static void saveBitmapToFile(Context context, Bitmap bitmap){
        String folder = Environment.getExternalStorageDirectory() + "/" + AppConfig.getAppName();
        File dir = new File(folder);
        if(!dir.exists()){
            dir.mkdir();
        }
        FileOutputStream outStream = null;
        String filePath = folder + "/" + buildScreenshotFileName() + ".png";
        if(AppConfig.isDebug){
            Log.d("ScreenShot", "saved in "+filePath);
        }
        try {
            outStream = new FileOutputStream(filePath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, outStream);
            outStream.flush();
            outStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        notifyMediaScanner(context, filePath);
    }

    private static void notifyMediaScanner(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(new File(path));
        intent.setData(uri);
        context.sendBroadcast(intent);
    }

    public static void captureAndSaveScreenshot(Activity activity){
        Bitmap bitmap = captureWindow(activity);
        saveBitmapToFile(activity, bitmap);
    }

    private static String buildScreenshotFileName(){
        Date now = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM_dd_HH_mm", Locale.US);
        return "EnMesh_WiFi_Info_" + simpleDateFormat.format(now);
    }

    /**
     * Takes the decor view's drawing cache and crops off the status bar, using the top of the
     * visible frame as its height. The crop width and height come from the default display. The
     * cache is destroyed after the crop has been copied into the new bitmap.
     */
    public static Bitmap captureWindow(Activity activity){

        //set drawingCache
        View v1 = activity.getWindow().getDecorView();
        v1.setDrawingCacheEnabled(true);
        v1.buildDrawingCache();

        //generate original drawingCache
        Bitmap b1 = v1.getDrawingCache();

        //get visible display frame
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        System.out.println(statusBarHeight);

        //cut off status bar and create new bitmap
        Bitmap b = Bitmap.createBitmap(b1, 0, statusBarHeight, activity.getWindowManager().getDefaultDisplay().getWidth(),
                activity.getWindowManager().getDefaultDisplay().getHeight() - statusBarHeight);
        v1.destroyDrawingCache();

        return b;
    }

    /**
     * Plain holder for one firmware entry, filled from the JSON string fields; an instance with
     * all fields empty means no firmware was found.
     */
    public static class FirmwareInfo{
        public String releaseDate="";
        public String id="";
        public String version="";
        public String fileSize="";
        public String model="";
        public String changeLog="";
        public String md5sum="";
        public FirmwareInfo(String model, String version, String id, String fileSize, String releaseDate, String changeLog, String md5sum){
            this.model = model;
            this.version = version;
            this.id = id;
            this.fileSize = fileSize;
            this.releaseDate = releaseDate;
            this.changeLog = changeLog;
            this.md5sum = md5sum;
        }
    }

    /**
     * Null or all-'0' ids are rejected here before the udptunnel check is asked.
     */
    public static boolean isValidUid(String uid){
        if(isAllZeros(uid))
            return false;

        return udptunnel.isValidUid(uid);
    }

    static boolean isAllZeros(String uid){
        if(uid==null)
            return true;

        for(int i=0; i<uid.length(); i++){
            char c = uid.charAt(i);
            if(c!='0')
                return false;
        }
        return true;
    }

    /**
     * Tries three sources in turn, Display.getSize, then DisplayMetrics, then the older
     * getWidth/getHeight, and returns the first whose width and height are both non-zero as
     * {width, height}.
     */
    public static int[] getScreenSize(Context context){
        int[] size = new int[2];
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        size[0] = 0;
        size[1] = 0;

        android.graphics.Point point = new android.graphics.Point();
        display.getSize(point);
        size = new int[]{point.x, point.y};

        if(isNonZeroSize(size)){
            return size;
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);
        size = new int[]{displaymetrics.widthPixels, displaymetrics.heightPixels};
        if(isNonZeroSize(size)){
            return size;
        }

        size = new int[]{display.getWidth(), display.getHeight()};
        return size;
    }

    static private boolean isNonZeroSize(int[] size){
        return (size[0]!=0&&size[1]!=0);
    }

    /**
     * A reading of -1 is passed through as "no signal". Otherwise the reading plus signalOffset is
     * compared with the model's thresholds: for emr5000, a raw 40 gives -55, which is at least
     * -61, so 0 (high); 20 gives -75, which is at least -88, so 1 (mid); 5 gives -90, so 2 (low).
     * The local threshold variables shadow the class fields of the same names.
     */
    public static int getSignalLevel(String productId, int currentRssi){
        // set a defualt
        if(currentRssi==-1)
            return -1;
        int signalLevelHigh = NetworkHelper.signalLevelDefaultHigh;
        int signalLevelLow = NetworkHelper.signalLevelDefaultLow;
        int rssi = 2;

        if(productId.equals(NetworkHelper.modelEmr5000)||productId.equals(NetworkHelper.modelEsr580)){
            signalLevelHigh = signalLevelDHigh;
            signalLevelLow = signalLevelDLow;
        } else if(productId.equals(NetworkHelper.modelEmr3500)||productId.equals(NetworkHelper.modelEsr530)){
            signalLevelHigh = signalLevelCHigh;
            signalLevelLow = signalLevelCLow;
        } else if(productId.equals(NetworkHelper.modelEmr3000)){
            signalLevelHigh = signalLevelBHigh;
            signalLevelLow = signalLevelBLow;
        }
        currentRssi += NetworkHelper.signalOffset;

        if(currentRssi>=signalLevelHigh) {
            rssi = 0;  // high signal
        }
        else if(currentRssi>=signalLevelLow) {
            rssi = 1; // mid signal
        }
        else
            rssi = 2; // low signal

        return rssi;
    }
    /**
     * Cycles through six group icons by position modulo 6, so position 7 gives the green icon; a
     * negative position gives a negative remainder, matches no case and returns the starting
     * value.
     */
    public static int getGroupIconRes(Context context, int groupPosition){
        int groupIcon_normal = context.getResources().getColor(R.color.color_group_grey);
        int groupPositionRest = groupPosition % 6;

        switch (groupPositionRest) {
            case 0:
                groupIcon_normal = R.drawable.icn_parental_control_group_navy;
                break;
            case 1:
                groupIcon_normal = R.drawable.icn_parental_control_group_green;
                break;
            case 2:
                groupIcon_normal = R.drawable.icn_parental_control_group_yellow;
                break;
            case 3:
                groupIcon_normal = R.drawable.icn_parental_control_group_red;
                break;
            case 4:
                groupIcon_normal = R.drawable.icn_parental_control_group_violet;
                break;
            case 5:
                groupIcon_normal = R.drawable.icn_parental_control_group_blue;
                break;
        }

        return groupIcon_normal;
    }

    /**
     * Same six-way cycle as getGroupIconRes but returns colour values, with grey for a negative
     * position.
     */
    public static int getGroupColor(Context context, int groupPosition){
        int groupColor_normal = context.getResources().getColor(R.color.color_group_grey);
        int groupPositionRest = groupPosition % 6;

        switch (groupPositionRest) {
            case 0:
                groupColor_normal = context.getResources().getColor(R.color.color_group_navy);
                break;
            case 1:
                groupColor_normal = context.getResources().getColor(R.color.color_group_green);
                break;
            case 2:
                groupColor_normal = context.getResources().getColor(R.color.color_group_yellow);
                break;
            case 3:
                groupColor_normal = context.getResources().getColor(R.color.color_group_red);
                break;
            case 4:
                groupColor_normal = context.getResources().getColor(R.color.color_group_violet);
                break;
            case 5:
                groupColor_normal = context.getResources().getColor(R.color.color_group_blue);
                break;

        }

        return groupColor_normal;
    }

    /**
     * Routers of the emr5000, emr3500 and esr family share the emr5000 image, and emd1/emd11 share
     * the emd1 image. The camera model, or a null model at position 4, gets the ews1025 image.
     * Everything else, including emd2 and a null model elsewhere, falls to the emr3000 image.
     */
    public static int getImageResForModel(int groupPosition, String modelName){
        int imgRes = R.drawable.img_wizard_ews1025;
        if(modelName==null&&groupPosition==4)
            return R.drawable.img_wizard_ews1025;
        else if(modelName!=null){
            if(modelName.equals(NetworkHelper.modelEmr5000)||modelName.equals(NetworkHelper.modelEmr3500)||modelName.equals(NetworkHelper.modelEsr530)||modelName.equals(NetworkHelper.modelEsr580)){
                return R.drawable.img_wizard_emr5000;
            } else if(modelName.equals(NetworkHelper.modelEmd1)||modelName.equals(NetworkHelper.modelEmd11)){
                return R.drawable.img_wizard_emd1;
            }
            else if(modelName.equals(NetworkHelper.modelEws1025cam)){
                return imgRes;
            }
        }
        return R.drawable.img_wizard_emr3000;
    }
    /**
     * groupPosition picks a drawable set: 0 wizard images, 2 pressed buttons, 3 device icons, 4
     * diagnosis icons, and anything else normal buttons. For the normal case only the mesh and
     * camera entries are reassigned, and the other models keep their normal defaults from the top.
     * The model then chooses within the set. A null or empty model uses itemType 4 to mean camera,
     * and an unknown model gets the normal mesh button whatever the group.
     */
    public static int getListButtonRes(int groupPosition, int itemType, String model){
        int listBtn = R.drawable.btn_main_list_mesh_normal;
        int listBtnEmr5000 = R.drawable.btn_main_list_emr5000_normal;
        int listBtnEmd1 = R.drawable.btn_main_list_emd1_normal;
        int listBtnEMD2 = R.drawable.btn_main_list_emd2_normal;
        int listBtnEames = R.drawable.btn_main_list_cam_normal;

        //Wizard
        if (groupPosition == 0) {
            listBtn = R.drawable.img_wizard_emr3000;
            listBtnEmr5000 = R.drawable.img_wizard_emr5000;
            listBtnEmd1 = R.drawable.img_wizard_emd1;
            listBtnEMD2 = R.drawable.img_wizard_emd2;
            listBtnEames = R.drawable.img_wizard_ews1025;
        }
        else if (groupPosition == 1) {  //normal
            listBtn = R.drawable.btn_main_list_mesh_normal;
            listBtnEames = R.drawable.btn_main_list_cam_normal;
        } else if (groupPosition == 2) {  //pressed
            listBtn = R.drawable.btn_main_list_mesh_pressed;
            listBtnEmr5000 = R.drawable.btn_main_list_emr5000_pressed;
            listBtnEmd1 = R.drawable.btn_main_list_emd1_pressed;
            listBtnEMD2 = R.drawable.btn_main_list_emd2_pressed;
            listBtnEames = R.drawable.btn_main_list_cam_pressed;
        }
        else if(groupPosition == 3) {  //main
            listBtn = R.drawable.icn_device_emr3000;
            listBtnEmr5000 = R.drawable.icn_device_er5000;
            listBtnEmd1 = R.drawable.icn_device_emd1;
            listBtnEMD2 = R.drawable.icn_device_emd2;
            listBtnEames = R.drawable.icn_device_camera_enviewer;
        } else {  //normal
            listBtn = R.drawable.btn_main_list_mesh_normal;
            listBtnEames = R.drawable.btn_main_list_cam_normal;
        }

        //Diagnosis
        if (groupPosition == 4) {
            listBtn = R.drawable.icn_diagnosis_list_mode;
            listBtnEmr5000 = R.drawable.icn_diagnosis_list_emr5000;
            listBtnEmd1 = R.drawable.icn_diagnosis_list_emd1;
            listBtnEMD2 = R.drawable.icn_diagnosis_list_emd2;
            listBtnEames = R.drawable.icn_diagnosis_list_cam;
        }

        if(model==null){
            if(itemType == 4)
                return listBtnEames;
            return listBtn;
        } else if(model!=null){
            if(model.isEmpty()){
                if(itemType == 4){
                    return listBtnEames;
                }
                return listBtn;
            } else if(model.isEmpty()||model.equals(modelEmr3000)){
                return listBtn;
            } else if (model.equals(modelEmr5000)||model.equals(modelEsr530)||model.equals(modelEsr580)||model.equals(modelEmr3500)) {
                return listBtnEmr5000;
            } else if (model.equals(modelEmd1)||model.equals(modelEmd11)) {
                return listBtnEmd1;
            } else if (model.equals(modelEmd2)) {
                return listBtnEMD2;
            } else if (model.toLowerCase().equals(modelEws1025cam.toLowerCase())) {
                return listBtnEames;
            }
        }
        return R.drawable.btn_main_list_mesh_normal;
    }
    /**
     * Scrolls so the view's top edge sits at the top of the scroll view, even when the view is
     * nested several layouts deep.
     */
    public static void scrollToView(final NestedScrollView scrollView, final View view) {
        // Get deepChild Offset
        Point childOffset = new Point();
        getDeepChildOffset(scrollView, view.getParent(), view, childOffset);
        // Scroll to child.
        scrollView.smoothScrollTo(0, childOffset.y);
    }

    /**
     * Walks up from the child, adding each view's left and top to reach its offset inside
     * mainParent. The child must be a descendant of mainParent, because the walk only stops on
     * reaching it.
     */
    private static void getDeepChildOffset(final ViewGroup mainParent,
                                           final ViewParent parent, final View child, final Point accumulatedOffset) {
        ViewGroup parentGroup = (ViewGroup) parent;
        accumulatedOffset.x += child.getLeft();
        accumulatedOffset.y += child.getTop();
        if (parentGroup.equals(mainParent)) {
            return;
        }
        getDeepChildOffset(mainParent, parentGroup.getParent(), parentGroup, accumulatedOffset);
    }

    /**
     * The app name, version and Android release, for the debug toast on the splash screen.
     */
    public static String getBuildInfo(Context context) {
        return AppConfig.getAppName() + " " + appVersion + " (" + context.getPackageName() + ", Android " + android.os.Build.VERSION.RELEASE + ")";
    }

    /**
     * True for the mesh routers and nodes, whose web interface is found by a local lookup.
     */
    public static boolean isMeshDevice(Context context, String model) {
        if (model == null) return false;
        String m = model.toLowerCase();
        return m.equals(modelEmr3000) || m.equals(modelEmr3500) || m.equals(modelEmr5000) || m.equals(modelEsr530)
                || m.equals(modelEsr580) || m.equals(modelEmd1) || m.equals(modelEmd11) || m.equals(modelEmd2);
    }

    /**
     * Picks the router's time-zone entry for the phone's zone: the entry whose "UTC+hh:mm" (or "GMT+hh:mm") offset
     * is nearest the zone's standard offset, preferring one that names the zone's city. Returns -1
     * for an empty list.
     */
    public static int getTimeZoneId(ZoneId zone, List<? extends MeshHttpConnector.SessionInfo.ItemEntry> timeZones) {
        // Uses the standard offset (daylight saving left out), so a zone at +01:00 matches
        // "+01:00" entries all year.
        int offset = zone.getRules().getStandardOffset(Instant.now()).getTotalSeconds();
        String zoneId = zone.getId();
        String city = zoneId.substring(zoneId.lastIndexOf('/') + 1).replace('_', ' ');
        Pattern gmt = Pattern.compile("(?:UTC|GMT)(?:([+-])(\\d{1,2}):(\\d{2}))?");
        int bestId = -1;
        long bestScore = Long.MAX_VALUE;
        for (MeshHttpConnector.SessionInfo.ItemEntry entry : timeZones) {
            Matcher m = gmt.matcher(entry.label);
            if (!m.find()) continue;
            int entryOffset = 0;
            if (m.group(1) != null) {
                entryOffset = Integer.parseInt(m.group(2)) * 3600 + Integer.parseInt(m.group(3)) * 60;
                if (m.group(1).equals("-")) entryOffset = -entryOffset;
            }
            // The offset gap is doubled so that the city bonus of 1 only breaks ties between equal
            // gaps. For Europe/Berlin (3600 s), "(GMT+01:00) Berlin" scores 0 and "(GMT+01:00)
            // Paris" scores 1. A label of bare "UTC" counts as offset 0. On equal scores the
            // earlier entry wins, because the comparison is strict.
            long score = Math.abs((long) entryOffset - offset) * 2 + (entry.label.contains(city) ? 0 : 1);
            if (score < bestScore) {
                bestScore = score;
                bestId = entry.id;
            }
        }
        return bestId;
    }

    /**
     * Drops the cached default time zone, so the next lookup reads the phone's current zone.
     */
    public static void resetTimeZone() {
        java.util.TimeZone.setDefault(null);
    }

    /**
     * Measured on the first call and then cached for the life of the process, so a later rotation
     * does not update it; a zero reading leaves the cache empty and is measured again next time.
     */
    public static int getScreenHeight(Context context) {
        if(screenHeight == 0) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenHeight = size.y;
        }
        return screenHeight;
    }
}

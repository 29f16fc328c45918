/*
 * Holds one API endpoint (host with its scheme prefix, port and SSL flag) and parses loose address
 * strings into ParsedAddress through extractScheme, extractHost and extractPort, which try
 * java.net.URL first and fall back to plain string handling. The setters initApiHost, setApiHost,
 * setApiPort and setUrl write host and port, and the getters getUrl, getHostWithPort and
 * getApiPort rebuild strings from them, filling in 9090 or 9091, picked by useSsl, when no port is
 * stored. Modes 9090 and 9091 are handled here, and other modes go to the subclass hooks
 * validateHost and buildUrlFor. Subclasses also supply the supported types and per-type schemes.
 * The regex caches are static and shared by all instances.
 */
package com.lorsara.connector;

import com.lorsara.log.FileLogger;

import java.net.URL;
import java.util.regex.Pattern;

public abstract class HostUrlsBase {

    /**
     * Seeded from HttpConnectorBase.DEBUG when the class loads; because it is static, changing it
     * switches the debug lines on or off for every instance.
     */
    public static boolean debugLogging = HttpConnectorBase.DEBUG;

    protected String host = null;
    protected boolean useSsl = false;

    /**
     * -1 means no port is stored, and the getters then fall back to a default port.
     */
    protected int port = -1;
    private static Pattern portPattern = null;
    private static Pattern bracketedPortPattern = null;
    private static Pattern hostPattern = null;

    /**
     * Scans getSupportedTypes() and returns true only on an exact match, so an empty array makes
     * every type unsupported.
     */
    public boolean isSupported(int type) {
        switch (type) {
            default:
                for (int t : getSupportedTypes()) {
                    if (type == t)
                        return true;
                }
        }
        return false;
    }

    /**
     * Lookup order is the fixed table (9090 gives http, 9091 gives https), then the subclass's
     * getSchemeFor, then "http" when both return null; a subclass cannot change the scheme of the
     * two fixed ports.
     */
    public String getScheme(int type) {
        String scheme = schemeForType(type);
        if (scheme != null) return scheme;

        scheme = getSchemeFor(type);
        if (scheme != null) return scheme;

        return "http";
    }

    /**
     * A stored port wins, then a positive defaultPort, then 9091 with SSL or 9090 without; e.g.
     * port -1, defaultPort 0 and useSsl true give 9091.
     */
    public final int getApiPort(int defaultPort) {
        if (debugLogging)
            FileLogger.debug("HostUrlsBase", "get API port: "+port+" (default: "+defaultPort+")");
        return port == -1 ?
                (defaultPort > 0 ?
                        defaultPort :
                        (useSsl ?
                                9091 :
                                9090)) :
                port;
    }

    protected static String buildBaseUrl(String address)
    {
        ParsedAddress result = parseAddress(address, null, -1);
        if(result == null)
        {
            return "";
        }
        return (result.scheme.isEmpty()? "" : result.scheme +"://") +
                result.host +
                (result.port >0? ":"+result.port : "")+"/";
    }

    /**
     * Null or empty input gives null, but input with no host part gives an empty ParsedAddress
     * (host "", port -1). A scheme found in url overrides defaultScheme, defaultPort is used only
     * when no positive port is found, and path is always left empty.
     */
    public static ParsedAddress parseAddress(String url, String defaultScheme, int defaultPort)
    {
        if (url == null)
            return null;
        else if(url.isEmpty())
            return null;

        String scheme = extractScheme(url);
        if(scheme != null)
            defaultScheme = scheme;
        String host = extractHost(url);
        if(host == null || host.isEmpty())
            return new ParsedAddress();
        int port = extractPort(url);
        if(port <= 0)
            port = defaultPort;

        return new ParsedAddress(defaultScheme, host, port, null);
    }

    /**
     * When TransferAgent judges the host as IPv6, only a port after "]" counts, so colons inside
     * the address are not taken as a port. Trailing slashes are allowed after the port.
     */
    public static boolean hasPort(String host) {
        if(TransferAgent.isIpv6Address(host))
        {
            if(bracketedPortPattern == null)
            {
                bracketedPortPattern = Pattern.compile("]:[0-9]+/*$");
            }
            return bracketedPortPattern.matcher(host).find();
        }
        if(portPattern == null)
        {
            portPattern = Pattern.compile(":[0-9]+/*$");
        }
        return portPattern.matcher(host).find();
    }

    private static String extractScheme(String url)
    {
        if (url == null)
            return null;

        // first use URL to parse normal scheme
        String scheme = null;
        try {
            scheme = new URL(url).getProtocol();
        } catch (Exception e) {
        }
        if(scheme != null) // found scheme
            return scheme;

        // might be an invalid URL:
        try {
            int index = url.indexOf("://");
            if (index > 0)
                scheme = url.substring(0, index);
            return scheme;
        }
        catch (Exception e) {
        }
        return null;
    }

    /**
     * Strips any scheme and path, then separates the host from a port: "h:8080" gives "h", and
     * "[::1]:9090" is cut after the bracket to "[::1]". In every other case no port is removed,
     * and an IPv6 result always ends up wrapped in brackets.
     */
    protected static String extractHost(String url) {
        if (url == null)
            return null;
        int portIndex = url.indexOf("://");
        if (portIndex >= 0) {
            portIndex += 3; //嘗試忽略 "://"
            url = url.substring(portIndex);
        }
        // Only the text before the first slash is kept, which drops any path.
        String host = url.split("/")[0];

        portIndex = -1;
        Boolean ipv6 = null; // 預設無法判斷
        String[] nipv6 = host.split("::");
        String[] ipv4 = host.split(":");
        // The "::" split keeps compressed IPv6 forms such as "fe80::1" out of the host:port branch
        // even when they have only one other colon.
        if (nipv6.length == 1 && ipv4.length == 2) { // ip 含有 1 個 colon
            ipv6 = false;
            portIndex = host.indexOf(":");
        } else {
            if (host.startsWith("[")) {
                int etmp = host.indexOf("]");
                // etmp > 1 requires at least one character between the brackets, so "[]" is left
                // for TransferAgent to judge.
                if (etmp > 1) {
                    ipv6 = true;
                    portIndex = etmp + 1;
                }
            }
        }
        if (HttpConnectorBase.DEBUG)
            FileLogger.debug("HostUrlsBase", "host2: " + host);
        if (ipv6 == null)
            ipv6 = TransferAgent.isIpv6Address(host); // 無法判斷時，交由 TransferAgent 判斷是否為 IPv6 地址
        if (portIndex > 0) {
            host = host.substring(0, portIndex);
        }
        // E.g. an unbracketed "fe80::1" that TransferAgent reports as IPv6 becomes "[fe80::1]".
        if (ipv6) { // 操作 ipv6 中括號
            if(!host.startsWith("[")) {
                host = "[" + host;
            }
            if(!host.endsWith("]")) {
                host = host + "]";
            }
        }
        return host;
    }

    protected static int getPortOrDefault(String url, int defaultPort) {
        int port = extractPort(url);
        if(port <=0)
            return defaultPort;
        else
            return port;
    }

    private static int extractPort(String url) {
        if (url == null)
            return -1;

        // first use URL to parse normal port
        int port = -1;
        try {
            port = new URL(url).getPort();
        } catch (Exception e) {
        }
        if(port > 0) // found a port
            return port;

        // might be an invalid URL:
        try {
            // ignore scheme since URL needs a scheme
            int index = url.indexOf("://");
            if (index >= 0) {
                index += 3;
                url = url.substring(index);
            }
            port = new URL("http://"+url).getPort();
        }
        catch (Exception e) {
        }
        return port;
    }

    public abstract int[] getSupportedTypes();
    protected abstract String getSchemeFor(int type);

    public final boolean isSsl() {
        return useSsl;
    }
    public final String getHostWithPort()
    {
        String host = this.host;
        if(host !=null && !host.isEmpty())
        {
            if(!hasPort(host))
            {
                int port = this.port;
                if(port <=0)
                    port = portForSsl(useSsl);
                host = host+":"+port+"/";
            }
        }
        return host;
    }

    public final String getHost()
    {
        return host;
    }

    /**
     * 以傳入的 host 初始化 API host 與 port
     */
    public final boolean initApiHost(String newHost)
    {
        ParsedAddress result = parseAddress(newHost,  null, -1);
        if(result == null)
        {
            port = -1;
            host = null;
        }
        else
        {
            port = result.port;
            host = (result.scheme.isEmpty()? "" : result.scheme +"://") +
                    result.host;
        }
        if (debugLogging)
            FileLogger.debug("HostUrlsBase", "init API host " + host + " : port"+port + (useSsl?" (SSL)":""));
        return true;
    }

    /**
     * Returns false only for null or empty input. A port in newHost replaces the stored one;
     * otherwise the stored port is kept, or set to 9090 or 9091 by useSsl if none was stored.
     * useSsl itself is not changed here.
     */
    public final boolean setApiHost(String newHost)
    {
        ParsedAddress result = parseAddress(newHost,  null, -1);
        if(result == null) // bad host
            return false;
        else
        {
            // use port from newHost first
            if(result.port > 0)
            {
                port = result.port;
                host = (result.scheme.isEmpty()? "" : result.scheme +"://") +
                        result.host;
            }
             else {
                // fall back to the default port when none is set
                if(port <= 0)
                    port = portForSsl(useSsl);
                host = (result.scheme.isEmpty()? "" : result.scheme +"://") +
                        result.host;
            }
        }
        if (debugLogging)
            FileLogger.debug("HostUrlsBase", "set API host " + host + " : port "+port + (useSsl?" (SSL)":""));
        return true;
    }

    /**
     * The SSL flag follows the port: 9091 turns it on, and any other value, including -1, turns it
     * off.
     */
    protected void setApiPort(int newPort)
    {
        port = newPort;
        useSsl = port == 9091;
    }

    public final boolean setUrl(int mode, String url) {
        if (url != null && url.endsWith("/")) {
            // the trimmed value is discarded
            url.substring(0, url.length() - 1);
        }
        switch (mode) {
            case 9090:
                if(port <= 0 || port == mode) {
                    ParsedAddress parsed = parseAddress(url, "http", mode);
                    if (parsed != null) {
                        port = parsed.port;
                        host = parsed.scheme + "://" + parsed.host;
                        if (debugLogging)
                            FileLogger.debug("HostUrlsBase", "set API open host " + host + " : " + port);
                        return true;
                    }
                }
                // Reached on a null or empty url or on a port mismatch, e.g. a stored port of 8443
                // makes setUrl(9090, ...) return false.
                return false;
            case 9091:
                if(port <= 0 || port == mode) {
                    ParsedAddress parsed = parseAddress(url, "https", mode);
                    if (parsed != null) {
                        port = parsed.port;
                        host = parsed.scheme + "://" + parsed.host;
                        if (debugLogging)
                            FileLogger.debug("HostUrlsBase", "set API SSL host " + host + " : " + port);
                        return true;
                    }
                }
                return false;
            default:
                // When mode matches the stored port but url is null or empty, control falls
                // through to the warning without calling validateHost.
                if(port > 0 && mode == port) {
                    ParsedAddress parsed = parseAddress(url, "http", mode);
                    if (parsed != null) {
                        port = parsed.port;
                        host = parsed.scheme + "://" + parsed.host;
                        if (debugLogging)
                            FileLogger.debug("HostUrlsBase", "set API open host " + host + " (port="+port+")");
                        return true;
                    }
                }
                else if(validateHost(mode, url, -1))
                    return true;
                if(debugLogging)
                    FileLogger.warn("HostUrlsBase",
                            "unknown type "+mode+" while setUrl: "+url);
                return false;
        }
    }

    public final String getUrl(int mode) {
        String url;
        switch (mode) {
            case 9090:
            case 9091:
                url = host == null ? null : host + ":"+(port >0? port : mode);
                if (debugLogging)
                    FileLogger.debug("HostUrlsBase", "get URL for API: "+url);
                break;
            default:
                if(port > 0 && mode == port)
                {
                    url = host == null ? null : host+":"+port+"/";
                }
                else
                    url = buildUrlFor(mode);
                break;
        }
        if(url == null) {
            if(debugLogging)
                FileLogger.info("HostUrlsBase", "get null URL for "+mode+" while setUrl: "+url);
            return null;
        }
        if(url.endsWith("/"))
        {
            url = url.substring(0, url.length()-1);
        }
        // Appends ":mode" only when no port is present and mode is positive, so a buildUrlFor
        // result without a port gets mode as its port.
        return !hasPort(url) && !url.isEmpty() && mode >0 ? url+":"+mode : url;
    }

    public static int portForSsl(boolean ssl)
    {
        return ssl ? 9091: 9090;
    }

    protected abstract boolean validateHost(int mode, String url, int port);
    protected static String schemeForType(int type)
    {
        switch(type)
        {
            case 9090:
                return "http";
            case 9091:
                return "https";
            default:
                break;
        }
        return null;
    }
    protected abstract String buildUrlFor(int mode);

    /**
     * Result of parseAddress; the constructor turns null strings into "" and any non-positive port
     * into -1, so callers can test scheme.isEmpty() and port > 0 without null checks.
     */
    public static class ParsedAddress
    {
        public final String scheme;
        public final String host;
        public final int port; // -1 when not given
        public final String path;

        /**
         * Empty result, returned when the input has no host part.
         */
        ParsedAddress()
        {
            scheme = "";
            host = "";
            port = -1;
            path = "";
        }

        ParsedAddress(String scheme, String host, int port, String path)
        {
            this.scheme = scheme == null ? "" : scheme;
            this.host = host == null ? "" : host;
            this.port = port <=0 ? -1 : port;
            this.path = path == null ? "" : path;
        }
    }
}

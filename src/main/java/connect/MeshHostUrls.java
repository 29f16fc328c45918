package connect;

import app.common.AppConfig;

import com.lorsara.log.FileLogger;
import com.lorsara.connector.HostUrlsBase;
import com.lorsara.connector.TransferAgent;

public class MeshHostUrls extends HostUrlsBase {
    public static final      boolean debugEnabled = AppConfig.isDebug;

    public String uploadHost    = null;
    public String downloadHost  = null;
    public String rtspHost      = null;
    public String snapshotHost  = null;

    @Override
    public int[] getSupportedTypes() {
        // 9091 and 9090 are listed here, but validateHost returns false for them and buildUrlFor
        // returns null.
        return new int[]{9091, 9090, 8080, 9000, 2000, 554, 5540};
    }

    @Override
    protected boolean validateHost(int type, String line, int defaultPort) {
        if(debugEnabled){
            FileLogger.debug("MeshHostUrls", "set other url: "+type+" => "+line);
        }

        ParsedAddress parsed;
        switch(type) {
            // RTSP stream types
            case 5540:
            case 554: {
                try {
                    parsed = parseAddress(line, "rtsp", defaultPort);
                    if(parsed != null){
                        // Brackets keep the colons of an IPv6 host apart from the port separator.
                        if(TransferAgent.isIpv6Address(parsed.host)){
                            this.rtspHost = parsed.scheme + "://[" + parsed.host + "]:" + parsed.port + "/";
                        }else{
                            this.rtspHost = parsed.scheme + "://" + parsed.host + ":" + parsed.port + "/";
                        }
                    }else{
                        // A line that does not parse clears the URL to "" rather than leaving the
                        // earlier value.
                        this.rtspHost = "";
                    }
                    if(debugEnabled){
                        FileLogger.debug("MeshHostUrls", "set RTSP host " + this.rtspHost);
                    }
                    return true;
                } catch(Exception ex) {
                    FileLogger.logException("MeshHostUrls", ex);

                    break;
                }
            }
            // upload type
            case 2000: {
                try {
                    parsed = parseAddress(line, "http", defaultPort);
                    if(parsed != null){
                        if(TransferAgent.isIpv6Address(parsed.host)){
                            this.uploadHost = parsed.scheme + "://[" + parsed.host + "]:" + parsed.port + "/";
                        }else {
                            this.uploadHost = parsed.scheme + "://" + parsed.host + ":" + parsed.port + "/";
                        }
                    }else {
                        this.uploadHost = "";
                    }
                    if(debugEnabled){
                        FileLogger.debug("MeshHostUrls", "set upload host " + this.uploadHost);
                    }
                    return true;
                } catch(Exception ex) {
                    FileLogger.logException("MeshHostUrls", ex);

                    break;
                }
            }
            // snapshot type
            case 8080: {
                try {
                    parsed = parseAddress(line, "http", defaultPort);
                    if(parsed != null){
                        if(TransferAgent.isIpv6Address(parsed.host)){
                            this.snapshotHost = parsed.scheme + "://[" + parsed.host + "]:" + parsed.port + "/";
                        }else {
                            this.snapshotHost = parsed.scheme + "://" + parsed.host + ":" + parsed.port + "/";
                        }
                    }else {
                        this.snapshotHost = "";
                    }
                    if(debugEnabled){
                        FileLogger.debug("MeshHostUrls", "set snapshot host " + this.snapshotHost);
                    }
                    return true;
                } catch(Exception ex) {
                    FileLogger.logException("MeshHostUrls", ex);

                    break;
                }
            }
            // download type
            case 9000: {
                try {
                    parsed = parseAddress(line, "http", defaultPort);
                    if(parsed != null){
                        if(TransferAgent.isIpv6Address(parsed.host)){
                            this.downloadHost = parsed.scheme + "://[" + parsed.host + "]:" + parsed.port + "/";
                        }else {
                            this.downloadHost = parsed.scheme + "://" + parsed.host + ":" + parsed.port + "/";
                        }
                    }else {
                        this.downloadHost = "";
                    }
                    if(debugEnabled){
                        FileLogger.debug("MeshHostUrls", "set download host " + this.downloadHost);
                    }
                    return true;
                } catch(Exception ex) {
                    FileLogger.logException("MeshHostUrls", ex);

                    break;
                }
            }

            default:
                return false;
        }
        return false;
    }

    @Override
    protected String getSchemeFor(int type) {
        switch(type) {
            case 9000:
            case 8080:
            case 2000:
                return "http";
            case 5540:
            case 554:
                return "rtsp";
            default:
                return null;
        }
    }

    @Override
    protected String buildUrlFor(int type){
        switch(type){
            case 554:
                if(debugEnabled){
                    FileLogger.debug("MeshHostUrls", "get RTSP host " + rtspHost);
                }
                return rtspHost;
            case 5540:
                if(debugEnabled){
                    FileLogger.debug("MeshHostUrls", "get RTSP host " + rtspHost);
                }
                return rtspHost;
            case 2000:
                if(debugEnabled){
                    FileLogger.debug("MeshHostUrls", "get upload host " + uploadHost);
                }
                return uploadHost;
            case 9000:
                if(debugEnabled){
                    FileLogger.debug("MeshHostUrls", "get download host " + downloadHost);
                }
                return downloadHost;
            case 8080:
                if(debugEnabled){
                    FileLogger.debug("MeshHostUrls", "get snapshot host " + snapshotHost);
                }
                return snapshotHost;
        }
        return null;
    }
}

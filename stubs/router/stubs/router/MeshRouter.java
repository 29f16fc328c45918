/*
 * Stand-in for the mesh router device that the app manages (a device: not rebuilt, only a plain
 * working stand-in so that the app's own code runs against it). It serves the router's API as the
 * app's connector speaks it: POST (GET without a body) to <scheme>://host:port/<path>/<Command>,
 * JSON in and out, the reply holding "<Command>Result" ("OK" or an error code):
 *  - the new API over https (default port 9091; paths api/sys, api, api/mesh; "Authorization:
 *    Bearer <token>"), with a self-signed key from router.p12 beside this file;
 *  - the old API over http (default port 9090; paths json, json/mesh; "Token: <token>"); its payload
 *    cipher is the tunnel library's, a pass-through in the tunnel stand-in, so this sees plain JSON.
 * Satellite nodes with their own loopback address get an http listener there too (the legacy
 * firmware download talks to each node); with a host other than 127.0.0.1 the API is also served
 * on two free ports of 127.0.0.1, where the tunnel stand-in leads a UID (tunnelPorts()). It also answers the UDP discovery broadcast (the reply's
 * srv_type picks the API), announces itself over mDNS as "_http._tcp." (jmdns on this machine's
 * default interface, where the dnssd stand-in browses) and serves the vendor's
 * firmware lists (routers: POST model=... to .../lastfwlist.php; cameras: GET .../ews/lastfwlist) on
 * the http port.
 * State and answers: RouterState and Commands. Tests start it in-process (RouterRule); from the
 * command line (README):
 *   mvn -q -B test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.router.MeshRouter \
 *       [-Dexec.args="host=127.0.0.1 https=9091 http=9090 udp=10000 uid=AB12cd9 password=emradmin"]
 */
package stubs.router;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubs.router.RouterState.Node;

public class MeshRouter {

    // settings: set before start()
    public String host = "127.0.0.1";
    public int httpsPort = 9091, httpPort = 9090;
    public int discoveryPort = 10000;          // 0: any free port, see discoveryPort()
    public boolean mdns = true, verbose = false;
    public long bindWaitMs = 120000;           // wait this long for a port another run still holds
    public String keystore = System.getProperty("router.keystore", "stubs/router/router.p12");

    private final RouterState state = new RouterState();
    private final Commands commands = new Commands(state);
    private final List<HttpServer> servers = new ArrayList<>();
    private DatagramSocket udp;
    private volatile JmDNS jmdns;
    private volatile boolean running;

    public RouterState state() {
        return state;
    }

    /** "httpPort:httpsPort" of the API on 127.0.0.1, where a UID tunnel leads (udptunnel.router). */
    public String tunnelPorts() {
        if (host.equals("127.0.0.1"))
            return httpPort + ":" + httpsPort;
        return servers.get(servers.size() - 1).getAddress().getPort() + ":" + servers.get(servers.size() - 2).getAddress().getPort();
    }

    public int discoveryPort() {
        return udp.getLocalPort();
    }

    public String firmwareListUrl() {
        return "http://" + host + ":" + httpPort + "/emr/lastfwlist.php";
    }

    public String cameraFirmwareListUrl() {
        return "http://" + host + ":" + httpPort + "/ews/lastfwlist";
    }

    public synchronized MeshRouter start() throws IOException {
        running = true;
        state.main().ip = host;
        HttpsServer https = bind(host, httpsPort, a -> HttpsServer.create(a, 0));
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        servers.add(https);
        servers.add(bind(host, httpPort, a -> HttpServer.create(a, 0)));
        for (Node n : state.nodes)
            if (!n.ip.equals(host) && n.ip.startsWith("127."))
                servers.add(bind(n.ip, httpPort, a -> HttpServer.create(a, 0)));
        if (!host.equals("127.0.0.1")) { // the tunnel stand-in maps a UID to 127.0.0.1:<port>
            HttpsServer tunnel = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            tunnel.setHttpsConfigurator(https.getHttpsConfigurator());
            servers.add(tunnel);
            servers.add(HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0));
        }
        for (HttpServer server : servers) {
            server.createContext("/", this::handle);
            server.start();
        }
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(host), discoveryPort));
        Thread discovery = new Thread(this::answerDiscovery, "router-discovery");
        discovery.setDaemon(true);
        discovery.start();
        if (mdns) {
            Thread announce = new Thread(this::announce, "router-mdns");
            announce.setDaemon(true);
            announce.start();
        }
        log("mesh router stand-in on " + host + ": https " + httpsPort + ", http " + httpPort + ", discovery udp "
                + discoveryPort() + ", UID " + state.uid + ", admin password " + state.adminPassword);
        return this;
    }

    public synchronized void stop() {
        running = false;
        for (HttpServer server : servers)
            server.stop(0);
        servers.clear();
        if (udp != null)
            udp.close();
        final JmDNS j = jmdns;
        jmdns = null;
        if (j != null) { // leaving the mDNS group takes a while: not on the caller's time
            Thread t = new Thread(() -> {
                try {
                    j.close();
                } catch (IOException e) {
                    // closing anyway
                }
            }, "router-mdns-close");
            t.setDaemon(true);
            t.start();
        }
    }

    private interface Server<T> {
        T create(InetSocketAddress address) throws IOException;
    }

    /** Binds now or, while another run holds the port, within bindWaitMs. */
    private <T> T bind(String address, int port, Server<T> server) throws IOException {
        InetSocketAddress a = new InetSocketAddress(InetAddress.getByName(address), port);
        long until = System.currentTimeMillis() + bindWaitMs;
        while (true) {
            try {
                return server.create(a);
            } catch (BindException e) {
                if (System.currentTimeMillis() > until)
                    throw e;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException x) {
                    throw e;
                }
            }
        }
    }

    private SSLContext sslContext() throws IOException {
        try (InputStream in = new FileInputStream(keystore)) {
            char[] pass = "standin".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean newApi = x instanceof HttpsExchange;
        if (path.endsWith("lastfwlist.php") || path.endsWith("ews/lastfwlist")) {
            reply(x, 200, firmwareList(body + "&" + x.getRequestURI().getRawQuery(), path.endsWith("ews/lastfwlist")));
            return;
        }
        int slash = path.lastIndexOf('/');
        String dir = slash < 0 ? "" : path.substring(0, slash);
        Commands.Req r = new Commands.Req();
        r.cmd = path.substring(slash + 1);
        r.newApi = newApi;
        r.in = new JsonObject();
        if (!body.trim().isEmpty()) {
            try {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet())
                    r.in.add(e.getKey(), e.getValue());
            } catch (RuntimeException e) {
                reply(x, 400, "");
                return;
            }
        }
        String auth = x.getRequestHeaders().getFirst(newApi ? "Authorization" : "Token");
        r.token = auth == null ? "" : auth.replaceFirst("^Bearer ?", "");
        boolean mesh = dir.endsWith("mesh");
        if (!(newApi ? dir.matches("api(/sys|/mesh)?") : dir.matches("json(/mesh)?"))) {
            reply(x, 404, "");
            return;
        }
        Method handler;
        try {
            handler = Commands.class.getDeclaredMethod(r.cmd, Commands.Req.class);
        } catch (NoSuchMethodException e) {
            System.err.println("mesh router stand-in: no handler for " + path);
            reply(x, 404, "");
            return;
        }
        JsonObject out = new JsonObject();
        synchronized (state) {
            state.commands.add(r.cmd);
            for (Node n : state.nodes)
                if (n.ip.equals(x.getLocalAddress().getAddress().getHostAddress()))
                    r.node = n;
            log("> " + path + " " + body);
            if (!open(r, mesh)) {
                out.addProperty("Result", "ERROR_TOKEN_EXPIRED");
            } else {
                JsonObject fields;
                try {
                    fields = (JsonObject) handler.invoke(commands, r);
                } catch (ReflectiveOperationException e) {
                    System.err.println("mesh router stand-in: " + r.cmd + " failed:");
                    e.getCause().printStackTrace();
                    reply(x, 500, "");
                    return;
                }
                JsonElement code = fields.remove("$");
                out.addProperty(r.cmd + "Result", code == null ? "OK" : code.getAsString());
                for (Map.Entry<String, JsonElement> e : fields.entrySet())
                    out.add(e.getKey(), e.getValue());
            }
        }
        log("< " + out);
        reply(x, 200, out.toString());
    }

    /** Login needs nothing; the rest a session token, or on the mesh paths the mesh admin account. */
    private boolean open(Commands.Req r, boolean mesh) {
        if (r.cmd.equals("Login") || r.cmd.equals("ForceLogin") || r.cmd.equals("probe") || state.tokens.contains(r.token))
            return true;
        String user = Commands.str(r.in, "MeshAdminUsername"), pass = Commands.str(r.in, "MeshAdminPassword");
        return mesh && (user.equals(state.adminUser) && pass.equals(state.adminPassword)
                || user.equals(state.meshId) && pass.equals(state.meshKey));
    }

    /**
     * The vendor's firmware list. Routers: POST model=... (lower case, "test_" before it for the
     * test channel, "EMR3000v2" for an EMR3000) -> the latest firmware for a model of this mesh.
     * Cameras and door phones: GET ...?device[0][model]=... -> {"fw_list": [...]} from
     * state.cameraFirmware. An unknown model gets "0".
     */
    private String firmwareList(String form, boolean camera) {
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2)
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String model = params.getOrDefault(camera ? "device[0][model]" : "model", "").replaceFirst("^test_", "").toLowerCase();
        String version = null;
        synchronized (state) {
            if (camera)
                version = state.cameraFirmware.get(model);
            else
                for (Node n : state.nodes)
                    if (!model.isEmpty() && model.startsWith(n.model.toLowerCase()))
                        version = state.latestFw;
            if (version == null)
                return "0";
            JsonObject o = new JsonObject();
            RouterState.put(o, "model", model, camera ? "ver" : "version", version, "id", version.replace(".", ""),
                    "file_size", state.latestFwSize, "release_date", state.latestFwDate, "change_log", state.latestFwLog,
                    "md5sum", md5(model + version));
            if (!camera)
                return o.toString();
            JsonObject list = new JsonObject();
            list.add("fw_list", RouterState.list());
            list.getAsJsonArray("fw_list").add(o);
            return list.toString();
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
                b.append(String.format("%02x", x));
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange x, int code, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0)
            x.getResponseBody().write(b);
        x.close();
    }

    /**
     * A request is "EG", 0 and a session key; the reply is "EG", 1, three more header bytes, then
     * key=value pairs and two trailing bytes, all ASCII, sent back to the asking socket.
     */
    private void answerDiscovery() {
        byte[] buf = new byte[512];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                if (p.getLength() < 3 || buf[0] != 'E' || buf[1] != 'G' || buf[2] != 0)
                    continue;
                String text;
                synchronized (state) {
                    Node m = state.main();
                    text = "EG\1\0\0\0ver=1,model=" + m.model + ",fwver=" + m.fw + ",ipaddr=" + host + ",macaddr=" + m.lanMac
                            + ",mesh_id=" + state.meshId + ",srv_type=" + (state.newApi ? 1 : 0) + "\0\0";
                }
                byte[] out = text.getBytes(StandardCharsets.ISO_8859_1);
                udp.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                log("discovery answered " + p.getSocketAddress());
            } catch (IOException e) {
                if (!running)
                    return;
            }
        }
    }

    /** The TXT record BonjourWatcher reads; stv_type "0" marks a router with the new API. */
    private void announce() {
        try {
            Map<String, String> txt = new HashMap<>();
            int port;
            synchronized (state) {
                Node m = state.main();
                String[] kv = {"macaddr", m.lanMac, "ipaddr", host, "ver", "1", "fwver", m.fw, "stv_type",
                        state.newApi ? "0" : "1", "mesh_id", state.meshId, "model", m.model};
                for (int i = 0; i < kv.length; i += 2)
                    txt.put(kv[i], kv[i + 1]);
                port = state.newApi ? httpsPort : httpPort;
            }
            JmDNS j = JmDNS.create();
            j.registerService(ServiceInfo.create("_http._tcp.local.", "EnMesh-" + state.uid, port, 0, 0, txt));
            jmdns = j;
            if (!running)
                stop();
        } catch (IOException e) {
            System.err.println("mesh router stand-in: no mDNS: " + e);
        }
    }

    private void log(String line) {
        if (verbose)
            System.out.println("router: " + line);
    }

    public static void main(String[] args) throws IOException {
        MeshRouter router = new MeshRouter();
        router.verbose = true;
        for (String arg : args) {
            String[] kv = arg.split("=", 2);
            switch (kv[0]) {
                case "host": router.host = kv[1]; break;
                case "https": router.httpsPort = Integer.parseInt(kv[1]); break;
                case "http": router.httpPort = Integer.parseInt(kv[1]); break;
                case "udp": router.discoveryPort = Integer.parseInt(kv[1]); break;
                case "uid": router.state.uid = router.state.main().uid = kv[1]; break;
                case "password": router.state.adminPassword = kv[1]; break;
                case "oldapi": router.state.newApi = false; break;
                default: throw new IllegalArgumentException("unknown setting " + arg);
            }
        }
        router.start();
    }
}

// Stand-in for the ad network's servers (SDK URL info, ads, AUID, installed-app gathering, ad
// images), for the tests and the example only. It listens on 127.0.0.1 and the JVM's proxy setting
// sends it every HTTP request, whatever host the SDK names; it answers by path from stubs/server/ads.json.
// HTTPS requests come through a tunnel to the same answers, under a certificate made at start with the
// JDK's keytool for the hosts in HTTPS_HOSTS, which the JVM then trusts.
package com.fennera.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdServer {
    /** The no-fill keyword, as the SDK's Key.EMPTY_AD_KEYWORD holds it. */
    static final String NO_FILL = "userid=demouser01";

    /** The hosts the SDK calls over HTTPS. */
    static final String HTTPS_HOSTS = "dns:www.ad-gateway.example";
    private static final String PASSWORD = "standin";

    /** The path of each request received, in order, after "https:" when it came over HTTPS. */
    public static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<String>());
    /** What /servlet/MSDKAppPackageGather received, one form a request. */
    public static final List<Map<String, String>> GATHERED = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private static final Map<String, String> AUIDS = new HashMap<>();
    private static JSONObject data;
    private static HttpServer server;

    /** Starts the server once and points the JVM's HTTP proxy at it. */
    public static synchronized void start() throws Exception {
        if (server != null)
            return;
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/ads.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", AdServer::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        Path store = Files.createTempDirectory("standin").resolve("tls.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-dname", "CN=standin", "-ext", "SAN=" + HTTPS_HOSTS,
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", PASSWORD)
                .inheritIO().start();
        if (keytool.waitFor() != 0)
            throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", AdServer::handle);
        https.start();
        System.setProperty("javax.net.ssl.trustStore", store.toString());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);

        ServerSocket tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (true) {
                try {
                    Socket client = tunnel.accept();
                    daemon(() -> connect(client, https.getAddress().getPort()));
                } catch (IOException e) {
                    return;
                }
            }
        });
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
    }

    /** Answers a proxy CONNECT, then copies bytes both ways between the client and the HTTPS server. */
    private static void connect(Socket client, int port) {
        try (Socket c = client; Socket server = new Socket("127.0.0.1", port)) {
            InputStream in = c.getInputStream();
            for (int last = 0, b; last != 0x0D0A0D0A; last = (last << 8) | b)
                if ((b = in.read()) < 0)
                    return;
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread back = daemon(() -> copy(server, c));
            copy(c, server);
            back.join();
        } catch (Exception e) {
            // the client went away
        }
    }

    private static Thread daemon(Runnable run) {
        Thread thread = new Thread(run);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // either side closed
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
        REQUESTS.add(ex instanceof HttpsExchange ? "https:" + path : path);
        try {
            if (path.endsWith("/api/sdkUrls.php")) {
                JSONObject media = data.getJSONObject("media").optJSONObject(q.getOrDefault("id", ""));
                if (media == null)
                    send(ex, 404, "text/plain", "unknown media".getBytes(StandardCharsets.UTF_8));
                else
                    sendText(ex, "application/json", media.toString());
            } else if (path.endsWith("/servlet/adbnMobileBanner")) {
                sendText(ex, "application/json", ads(q.get("s"), q.get("cntad")));
            } else if (path.endsWith("/servlet/auid")) {
                String auid;
                synchronized (AUIDS) {
                    auid = AUIDS.computeIfAbsent(q.getOrDefault("adid", ""), k -> "AU" + (1001 + AUIDS.size()));
                }
                sendText(ex, "text/html", "<html><head></head><body>"
                        + new JSONObject().put("data", new JSONObject().put("au_id", auid)) + "</body></html>");
            } else if (path.endsWith("/servlet/MSDKAppPackageGather")) {
                GATHERED.add(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                sendText(ex, "text/plain", "ok");
            } else if (path.matches(".*\\.(png|jpg|gif)$") || path.contains("/ad/imgfile/")) {
                send(ex, 200, "image/png", image(path));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The slot's ads, cntad of them at most, or the no-fill answer when it has none. */
    private static String ads(String slot, String cntad) throws Exception {
        JSONArray all = slot == null ? null : data.getJSONObject("slots").optJSONArray(slot);
        if (all == null || all.length() == 0) {
            return "{\"client\":[{\"length\":0,\"target\":\"\",\"data\":[]}],\"house\":\"/servlet/empty?" + NO_FILL + "\"}";
        }
        int n = all.length();
        if (cntad != null && cntad.matches("\\d+"))
            n = Math.min(n, Integer.parseInt(cntad));
        JSONArray picked = new JSONArray();
        for (int i = 0; i < n; i++)
            picked.put(all.get(i));
        JSONObject client = new JSONObject().put("length", n).put("target", "_blank").put("data", picked);
        // slashes go unescaped, as the ad network writes them
        return new JSONObject().put("client", new JSONArray().put(client)).toString().replace("\\/", "/");
    }

    /** A small solid PNG whose colour follows the path. */
    private static byte[] image(String path) throws IOException {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(path.hashCode() & 0xFFFFFF);
        for (int x = 0; x < 16; x++)
            for (int y = 0; y < 16; y++)
                img.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (query == null)
            return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static void sendText(HttpExchange ex, String type, String text) throws IOException {
        send(ex, 200, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}

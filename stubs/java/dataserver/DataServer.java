// Stands in for the storm data servers: serves the files of a data folder by host and path.
package dataserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443 (PKCS12 key store from the system properties
 * dataserver.keystore and dataserver.password). A request for host H, path P and query Q gets
 * data/H/P@Q, else data/H/P, else data/shared/P@Q, else data/shared/P, else 404 "404 Not Found".
 * A query ending in "&redirect=1" (widget image requests) gets a 302 to
 * https://H/storms/widgets/regions/REGION_data/TYPE.png, REGION and TYPE taken from the query.
 */
public class DataServer {

    private static DataServer running;
    private static final Map<String, String> TYPES = Map.of("html", "text/html; charset=utf-8",
            "php", "text/html; charset=utf-8", "png", "image/png", "gif", "image/gif",
            "kml", "application/vnd.google-earth.kml+xml", "xml", "text/xml; charset=utf-8",
            "json", "application/json");

    private final File data;
    private HttpServer http;
    private HttpsServer https;

    private DataServer(File data) {
        this.data = data;
    }

    /** Starts the server once per JVM; a port already taken is taken by this server (another Robolectric class loader). */
    public static synchronized DataServer start(File dataDir) throws Exception {
        if (running != null) return running;
        DataServer server = new DataServer(dataDir);
        try {
            server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            server.http.createContext("/", server::handle);
            server.http.start();
            String keyStore = System.getProperty("dataserver.keystore");
            if (keyStore != null) {
                char[] password = System.getProperty("dataserver.password", "changeit").toCharArray();
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (FileInputStream in = new FileInputStream(keyStore)) {
                    ks.load(in, password);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, password);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                server.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                server.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server.https.createContext("/", server::handle);
                server.https.start();
            }
        } catch (BindException e) {
            server.stop();
        }
        running = server;
        return server;
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        http = null;
        https = null;
        if (running == this) running = null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null && query.endsWith("&redirect=1")) {
            String region = query.replaceAll(".*region=([^&]*).*", "$1");
            String type = query.replaceAll(".*type=([^&]*).*", "$1");
            exchange.getResponseHeaders().set("Location", "https://" + host + "/storms/widgets/regions/" + region + "_data/" + type + ".png");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        File file = null;
        for (String dir : new String[]{host, "shared"}) {
            File plain = new File(data, dir + path);
            File withQuery = new File(data, dir + path + "@" + query);
            if (query != null && withQuery.isFile()) file = withQuery;
            else if (plain.isFile()) file = plain;
            if (file != null) break;
        }
        byte[] body = file != null ? Files.readAllBytes(file.toPath())
                : "<html><body><h1>404 Not Found</h1></body></html>".getBytes(StandardCharsets.UTF_8);
        String extension = file != null ? path.replaceAll(".*\\.", "") : "html";
        exchange.getResponseHeaders().set("Content-Type", TYPES.getOrDefault(extension, "text/plain; charset=utf-8"));
        exchange.sendResponseHeaders(file != null ? 200 : 404, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

/*
 * Stand-in for the video API server and its cover host: HTTPS on 127.0.0.1:443, answering
 * /x/web-interface/view?aid=N from stubs/api/data/view-N.json (an error without "data" for an
 * unknown aid) and /bfs/archive/NAME.png from stubs/api/data. The names reach it through
 * stubs/api/hosts; its certificate is made by keytool at build time (target/api.p12).
 */
package local.biliisland.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class VideoApiServer {
    private static final Path DATA = Path.of("stubs/api/data");
    private static final Pattern AID = Pattern.compile("(?:^|&)aid=([0-9]{1,18})(?:&|$)");
    private static final Pattern COVER = Pattern.compile("/bfs/archive/([0-9]+\\.png)");
    private static HttpsServer server;

    private VideoApiServer() {
    }

    /** Starts the server once in this JVM; a later start, also from another class loader, does nothing. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/api.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https;
        try {
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException alreadyServed) {
            return;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/x/web-interface/view", VideoApiServer::view);
        https.createContext("/bfs/archive/", VideoApiServer::cover);
        https.start();
        server = https;
    }

    private static void view(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Matcher aid = AID.matcher(query == null ? "" : query);
        Path file = aid.find() ? DATA.resolve("view-" + aid.group(1) + ".json") : null;
        if (file != null && Files.isRegularFile(file)) {
            answer(exchange, 200, "application/json", Files.readAllBytes(file));
        } else {
            answer(exchange, 200, "application/json",
                "{\"code\":-404,\"message\":\"no such video\",\"ttl\":1}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void cover(HttpExchange exchange) throws IOException {
        Matcher name = COVER.matcher(exchange.getRequestURI().getPath());
        Path file = name.matches() ? DATA.resolve(name.group(1)) : null;
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (file != null && Files.isRegularFile(file) && host != null && host.startsWith("i0.hdslb.com")) {
            answer(exchange, 200, "image/png", Files.readAllBytes(file));
        } else {
            answer(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

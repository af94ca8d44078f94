/*
 * A single handler bound to every path dispatches by request method and resolves each URL path
 * against the root folder; the constructor starts serving at once, and stop shuts down without
 * waiting for exchanges still in progress.
 */
package com.lanreria.stubs;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the update server and the upload service, on 127.0.0.1: GET serves the files of a
 * folder; PUT stores its body under its path (without the query), so a GET returns it;
 * POST /ossDeal/uploadImageByBase64 takes {"image_body":"<base64 of gzip of JPEG>"}, stores the
 * JPEG and answers {"full_url":"<its GET URL>"}.
 */
public class StubServer {
    public final Path root;
    public final String baseUrl;
    private final HttpServer server;
    private final AtomicInteger uploads = new AtomicInteger();

    /** HTTP on a free port, or HTTPS on the given port when an SSL context is given. */
    public StubServer(Path root, int port, SSLContext ssl) throws IOException {
        this.root = root;
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        if (ssl == null) {
            server = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        }
        server.createContext("/", this::handle);
        server.start();
        baseUrl = (ssl == null ? "http" : "https") + "://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path file = root.resolve(path.substring(1)).normalize();
        byte[] body = exchange.getRequestBody().readAllBytes();
        switch (exchange.getRequestMethod()) {
            case "GET":
                if (Files.isRegularFile(file)) {
                    answer(exchange, 200, Files.readAllBytes(file));
                } else {
                    answer(exchange, 404, new byte[0]);
                }
                break;
            case "PUT":
                Files.createDirectories(file.getParent());
                Files.write(file, body);
                answer(exchange, 200, new byte[0]);
                break;
            case "POST":
                if (!path.equals("/ossDeal/uploadImageByBase64")) {
                    answer(exchange, 404, new byte[0]);
                    break;
                }
                String image = JsonParser.parseString(new String(body, StandardCharsets.UTF_8))
                        .getAsJsonObject().get("image_body").getAsString();
                byte[] jpeg = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(image))).readAllBytes();
                // Uploads are numbered per server instance from 1, so the first gives oss/1.jpg
                // and the second oss/2.jpg.
                String name = "oss/" + uploads.incrementAndGet() + ".jpg";
                Files.createDirectories(root.resolve("oss"));
                Files.write(root.resolve(name), jpeg);
                String scheme = server instanceof HttpsServer ? "https" : "http";
                String url = scheme + "://" + exchange.getRequestHeaders().getFirst("Host") + "/" + name;
                answer(exchange, 200, ("{\"full_url\":\"" + url + "\"}").getBytes(StandardCharsets.UTF_8));
                break;
            default:
                answer(exchange, 405, new byte[0]);
        }
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        // For HttpServer a length of -1 means no response body, so empty answers are sent without
        // one.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

/*
 * Stand-in for the licence server (not available here). It answers every finder as not
 * activated: GET /licence?mac=... gets 404. A licensed finder would get 200 with its expiry time.
 *
 * Start: java stubs/host/standin/LicenceServer.java [port]   (port 30301 by default)
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServer {
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/licence", exchange -> {
            byte[] body = "not activated\n".getBytes(StandardCharsets.UTF_8);
            System.out.println("licence asked for " + exchange.getRequestURI().getQuery() + ": not activated");
            exchange.sendResponseHeaders(404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 30301;
        start(port);
        System.out.println("licence server stand-in on 127.0.0.1:" + port);
    }
}

// Stand-in for the PubNub server, which these machines can't reach: an HTTP server on 127.0.0.1
// that does the server's work for the two calls this app makes, push registration and publish,
// and keeps what it received. The client reaches it as its HTTP proxy (http.proxyHost/Port).
package pubnubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PubNubServer {

    /** Registration ids of the devices that receive push on each channel. */
    public static final Map<String, Set<String>> devices = new ConcurrentHashMap<>();
    /** Decoded messages published on each channel, in order. */
    public static final Map<String, List<String>> messages = new ConcurrentHashMap<>();

    private static HttpServer server;

    public static synchronized void start(int port) throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", PubNubServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getRawPath().split("/", 8);
        String query = exchange.getRequestURI().getQuery();
        String answer = null;
        if (path.length == 7 && path[1].equals("v1") && path[2].equals("push") && path[5].equals("devices") && query != null) {
            // /v1/push/sub-key/<sub key>/devices/<registration id>?add=<channel>|remove=<channel>
            for (String parameter : query.split("&")) {
                String[] pair = parameter.split("=", 2);
                if (pair[0].equals("add"))
                    devices.computeIfAbsent(pair[1], c -> ConcurrentHashMap.newKeySet()).add(decode(path[6]));
                else if (pair[0].equals("remove") && devices.containsKey(pair[1]))
                    devices.get(pair[1]).remove(decode(path[6]));
                else continue;
                answer = "[1,\"Modified Channels\"]";
            }
        }
        else if (path.length == 8 && path[1].equals("publish")) {
            // /publish/<pub key>/<sub key>/0/<channel>/0/<message>
            messages.computeIfAbsent(decode(path[5]), c -> new CopyOnWriteArrayList<>()).add(decode(path[7]));
            answer = "[1,\"Sent\",\"" + System.currentTimeMillis() * 10000 + "\"]";
        }
        byte[] body = (answer == null ? "[0,\"Invalid request\"]" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 400 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}

// Stand-in for the Salto Connect server (it can't be had here), a small working replacement on the
// JDK's HTTP server: on 127.0.0.1 and a free port, GET /v1.1/me/devices/{id}/mkey with the one
// bearer token it was started with answers {"mkey_data": ...}, a random key that it issues for that
// device the first time and returns again after. Any other token gets 401.
package saltoconnect;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SaltoConnectServer {

    private static final Pattern MKEY_PATH = Pattern.compile("/v1\\.1/me/devices/([^/]+)/mkey");

    private final String accessToken;
    private final Map<String, String> deviceKeys = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public SaltoConnectServer(String accessToken) throws IOException {
        this.accessToken = accessToken;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1.1";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher path = MKEY_PATH.matcher(exchange.getRequestURI().getPath());
        if (!exchange.getRequestMethod().equals("GET") || !path.matches()) {
            exchange.sendResponseHeaders(404, -1);
        } else if (!("Bearer " + accessToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.sendResponseHeaders(401, -1);
        } else {
            String mkey = deviceKeys.computeIfAbsent(path.group(1), id -> newKey());
            byte[] body = new Gson().toJson(Collections.singletonMap("mkey_data", mkey)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private String newKey() {
        byte[] key = new byte[32];
        random.nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }
}

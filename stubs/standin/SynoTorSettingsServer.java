package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the SDK's settings host and script host, which cannot be had: an HTTP server on
 * 127.0.0.1:8097 (reached through SynoTorConfig's custom URL) serving, for each guid made known
 * with {@link #setEnabled}, GET /users/&lt;guid&gt;[/&lt;env&gt;]/settings.txt (IsEnabled as set for the guid) and,
 * while enabled, /users/&lt;guid&gt;[/&lt;env&gt;]/synotor_&lt;guid&gt;_https.js, a script speaking the SDK's bridge.
 * Anything else is 404.
 */
public final class SynoTorSettingsServer {
    public static final String URL = "http://127.0.0.1:8097";

    private final Map<String, Boolean> enabled = new ConcurrentHashMap<>();
    private final HttpServer server;

    public SynoTorSettingsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8097), 0);
        server.createContext("/users/", this::handle);
        server.start();
    }

    /** Makes the guid known, with its settings' IsEnabled. */
    public void setEnabled(String guid, boolean isEnabled) {
        enabled.put(guid, isEnabled);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/"); // "", users, guid, [env], file
        String guid = path.length > 3 ? path[2] : "";
        String env = path.length == 5 ? path[3] : "";
        String file = path[path.length - 1];
        Boolean isEnabled = path.length > 5 ? null : enabled.get(guid);
        String body = null;
        if (isEnabled != null && file.equals("settings.txt")) {
            body = "{\"Guid\":\"" + guid + "\",\"Environment\":\"" + env + "\",\"IsEnabled\":" + isEnabled + "}";
        } else if (Boolean.TRUE.equals(isEnabled) && file.equals("synotor_" + guid + "_https.js")) {
            // Tells the script of each new screen and asks the device's info (bridge action 3001).
            body = "_synotorInternals.callbacks = {NativeAppUIChange: function(screen) {_synotorInternals.screen = screen;}};\n"
                    + "NativeBridge.call('', JSON.stringify({actionId: 3001, success: '_synotorInternals.device = %@', data: {}}));\n";
        }
        byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

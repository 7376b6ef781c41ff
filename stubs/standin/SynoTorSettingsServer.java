package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SDK's settings host and script host, which cannot be had: an HTTP server on
 * 127.0.0.1:8097 (reached through SynoTorConfig's custom URL) serving, for each guid made known
 * with {@link #setEnabled}, GET /users/&lt;guid&gt;[/&lt;env&gt;]/settings.txt (IsEnabled as set for the guid) and,
 * while enabled, /users/&lt;guid&gt;[/&lt;env&gt;]/synotor_&lt;guid&gt;_https.js, a script speaking the SDK's bridge.
 * It also stands in for the editor's screenshot host and the event collector (the same custom URL):
 * POST /ScreenshotApi/UploadImage keeps each form it receives (imageDataUrl must be a base64 data URL;
 * answers the imageId) and POST /event/bulkLog keeps each line of the text it receives (answers their count).
 * Anything else is 404.
 */
public final class SynoTorSettingsServer {
    public static final String URL = "http://127.0.0.1:8097";

    private final Map<String, Boolean> enabled = new ConcurrentHashMap<>();
    private final HttpServer server;
    /** The screenshot forms received (field name to value), and the event-log lines received. */
    public final List<Map<String, String>> uploads = new CopyOnWriteArrayList<>();
    public final List<String> logLines = new CopyOnWriteArrayList<>();

    public SynoTorSettingsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8097), 0);
        server.createContext("/users/", this::handle);
        server.createContext("/ScreenshotApi/UploadImage", this::upload);
        server.createContext("/event/bulkLog", this::bulkLog);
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
        answer(exchange, body == null ? 404 : 200, body);
    }

    private void upload(HttpExchange exchange) throws IOException {
        Map<String, String> form = TaxiService.form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String image = form.getOrDefault("imageDataUrl", "");
        try {
            if (!image.startsWith("data:image/jpeg;base64,") || form.get("imageId") == null) throw new IllegalArgumentException();
            Base64.getDecoder().decode(image.substring(image.indexOf(',') + 1));
        } catch (IllegalArgumentException e) {
            answer(exchange, 400, "");
            return;
        }
        uploads.add(form);
        answer(exchange, 200, form.get("imageId"));
    }

    private void bulkLog(HttpExchange exchange) throws IOException {
        String[] lines = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n");
        for (String line : lines) {
            if (!line.isEmpty()) logLines.add(line);
        }
        answer(exchange, 200, String.valueOf(logLines.size()));
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        TaxiService.send(exchange, code, "text/plain; charset=utf-8", body == null ? "" : body);
        exchange.close();
    }
}

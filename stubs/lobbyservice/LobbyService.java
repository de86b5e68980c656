/*
 * Stand-in for the lobby service, used by the tests and the start example only: an in-process HTTP
 * server on 127.0.0.1 (JDK's com.sun.net.httpserver) that serves GET /v1/catalog/all and
 * GET /v1/launch/all/<id>, both computed from stubs/games.json, and the routing that sends the
 * JVM's https://lobby-service.example/... requests to it while every other URL keeps the JDK's
 * own handler. Tests may add contexts of their own to server for replies it never gives.
 */
package lobbyservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LobbyService {

    public static final String HOST = "lobby-service.example";
    public static final String CATALOG_PATH = "/v1/catalog/all";
    public static final String LAUNCH_PATH = "/v1/launch/all/";

    /**
     * The port and "routed" live in system properties: the stream handler factory can be set once
     * per JVM, while Robolectric loads this class again in each sandbox.
     */
    private static final String PORT = "lobbyservice.port";
    private static final String ROUTED = "lobbyservice.routed";

    public final HttpServer server;
    private final byte[] catalog;
    private final String catalogEtag;
    private final Map<String, byte[]> launches = new HashMap<>();

    private LobbyService(JSONObject data) throws IOException, JSONException {
        final JSONArray games = data.getJSONArray("games");
        final JSONArray listed = new JSONArray();
        for (int index = 0; index < games.length(); index++) {
            final JSONObject game = games.getJSONObject(index);
            final String id = game.getString("id");
            final String playUrl = "https://" + HOST + "/play/all/" + id;
            listed.put(new JSONObject()
                .put("id", id).put("title", game.getString("title")).put("playUrl", playUrl));
            launches.put(id, utf8(new JSONObject()
                .put("id", id).put("playUrl", playUrl)
                .put("entryUrl", game.getString("entryUrl")).put("title", game.getString("title"))));
        }
        catalog = utf8(new JSONObject()
            .put("catalogVersion", data.get("catalogVersion")).put("games", listed));
        try {
            catalogEtag = "\"" + HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(catalog), 0, 8) + "\"";
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException(exception);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(CATALOG_PATH, exchange -> {
            exchange.getResponseHeaders().set("ETag", catalogEtag);
            if (catalogEtag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                send(exchange, 304, null, null);
            } else {
                send(exchange, 200, "application/json", catalog);
            }
        });
        server.createContext(LAUNCH_PATH, exchange -> {
            final byte[] launch =
                launches.get(exchange.getRequestURI().getPath().substring(LAUNCH_PATH.length()));
            send(exchange, launch == null ? 404 : 200, "application/json", launch);
        });
    }

    /** Reads stubs/games.json, starts the server and routes lobby-service.example to it. */
    public static LobbyService start() throws IOException {
        final LobbyService service;
        try {
            service = new LobbyService(new JSONObject(
                Files.readString(Path.of("stubs", "games.json"), StandardCharsets.UTF_8)));
        } catch (JSONException exception) {
            throw new IOException("Invalid games.json", exception);
        }
        service.server.start();
        System.setProperty(PORT, String.valueOf(service.server.getAddress().getPort()));
        route();
        return service;
    }

    public void stop() {
        server.stop(0);
    }

    /** Writes a reply; a null body sends none. */
    public static void send(HttpExchange exchange, int status, String contentType, byte[] body)
        throws IOException {
        if (contentType != null) exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            if (body != null) output.write(body);
        }
    }

    private static byte[] utf8(JSONObject json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void route() throws IOException {
        if (System.getProperty(ROUTED) != null) return;
        // Made before the factory is set, so it keeps the JDK's own https handler.
        final URL jdkHttps = new URL("https://" + HOST + "/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null
            : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!HOST.equals(url.getHost()) || (url.getPort() != -1 && url.getPort() != 443)) {
                        return new URL(jdkHttps, url.toString()).openConnection();
                    }
                    return new URL("http://127.0.0.1:" + System.getProperty(PORT) + url.getFile())
                        .openConnection();
                }
            });
        System.setProperty(ROUTED, "true");
    }
}

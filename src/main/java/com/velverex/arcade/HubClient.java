/*
 * Talks to the lobby service over HttpURLConnection: it checks play and entry links, resolves a
 * play link to its entry page, and serves the catalog as a WebView response. GameActivity shares
 * the static URL checks to decide which pages may load. Both requests go through open, requireJson
 * and read, so redirects are not followed, timeouts apply, a 200 JSON reply is required and bodies
 * are capped at 4 MiB. catalog keeps the last good body and its ETag in the instance and is
 * synchronized so that pair is never revalidated and replaced at the same time.
 */
package com.velverex.arcade;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class HubClient {

    static final String ORIGIN = "https://lobby-service.example";
    static final String CHANNEL = "all";
    static final String LOCAL_CATALOG_PATH = "/hub/catalog.json";

    /**
     * Lowercase hex ID in 8-4-4-4-12 groups; uppercase hex digits do not match.
     */
    private static final String ID =
        "[a-f0-9]{8}-(?:[a-f0-9]{4}-){3}[a-f0-9]{12}";

    /**
     * Last valid catalog and its ETag, replaced together and only after the body parses with a
     * games array and a catalogVersion.
     */
    private String catalogEtag;
    private byte[] catalogBody;

    /**
     * Rejects null, non-HTTPS schemes, a missing host, embedded user info and any explicit port
     * other than 443.
     */
    static boolean isHttps(Uri uri) {
        return uri != null
            && "https".equals(uri.getScheme())
            && uri.getHost() != null
            && uri.getUserInfo() == null
            && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    /**
     * The whole path must match: /play/all/ followed by one ID, with no query or fragment, so
     * extra segments or a trailing slash fail.
     */
    static boolean isPlayUrl(Uri uri) {
        return isHttps(uri)
            && "lobby-service.example".equals(uri.getHost())
            && uri.getQuery() == null
            && uri.getFragment() == null
            && uri.getEncodedPath() != null
            && uri.getEncodedPath().matches("/play/" + CHANNEL + "/" + ID);
    }

    /**
     * Entry paths are one lowercase slug of dash-joined words between /demo/ and a required
     * trailing slash: /demo/lucky-seven/ passes, but /demo/Lucky/ and /demo/a--b/ do not.
     */
    static boolean isEntryUrl(Uri uri) {
        return isHttps(uri)
            && "demo-titles.example".equals(uri.getHost())
            && uri.getQuery() == null
            && uri.getFragment() == null
            && uri.getEncodedPath() != null
            && uri.getEncodedPath().matches("/demo/[a-z0-9]+(?:-[a-z0-9]+)*/");
    }

    synchronized WebResourceResponse catalog() {
        final Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        headers.put("X-Content-Type-Options", "nosniff");
        HttpURLConnection connection = null;
        try {
            connection = open(ORIGIN + "/v1/catalog/" + CHANNEL + "?lang=en");
            // A conditional request is sent only when a body is cached, so a 304 can always be
            // answered from memory.
            if (catalogBody != null && catalogEtag != null) {
                connection.setRequestProperty("If-None-Match", catalogEtag);
            }
            final int status = connection.getResponseCode();
            // A 304 with no cached body falls through to requireJson and fails there as a non-200
            // status.
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED && catalogBody != null) {
                headers.put("X-Hub-Cache", "revalidated");
            } else {
                requireJson(connection, status);
                final byte[] body = read(connection.getInputStream());
                final JSONObject catalog = new JSONObject(new String(body, StandardCharsets.UTF_8));
                if (catalog.optJSONArray("games") == null || !catalog.has("catalogVersion")) {
                    throw new IOException("Invalid catalog");
                }
                catalogBody = body;
                // The ETag may be null, in which case the next request is unconditional.
                catalogEtag = connection.getHeaderField("ETag");
                headers.put("X-Hub-Cache", "fresh");
            }
            if (catalogEtag != null) headers.put("ETag", catalogEtag);
            return response(HttpURLConnection.HTTP_OK, "OK", headers, catalogBody);
        } catch (IOException | JSONException ignored) {
            return response(HttpURLConnection.HTTP_UNAVAILABLE, "Service Unavailable", headers,
                "{\"error\":\"Game library unavailable\"}".getBytes(StandardCharsets.UTF_8));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    static Launch resolveEntry(String playUrl) throws IOException {
        final Uri play = Uri.parse(playUrl);
        if (!isPlayUrl(play)) throw new IOException("Invalid play URL");
        // isPlayUrl has already matched the path, so the last segment is exactly the ID.
        final String id = play.getLastPathSegment();
        final HttpURLConnection connection = open(ORIGIN + "/v1/launch/" + CHANNEL + "/" + id + "?lang=en");
        try {
            final int status = connection.getResponseCode();
            // Checked before requireJson so these statuses surface as UnavailableGameException
            // rather than a generic failure.
            if (status == HttpURLConnection.HTTP_NOT_FOUND
                || status == HttpURLConnection.HTTP_CONFLICT) throw new UnavailableGameException();
            requireJson(connection, status);
            final JSONObject launch =
                new JSONObject(new String(read(connection.getInputStream()), StandardCharsets.UTF_8));
            final String entryUrl = launch.getString("entryUrl");
            // The reply must echo the same id and the exact play URL, and its entry URL must pass
            // isEntryUrl.
            if (!id.equals(launch.getString("id"))
                || !playUrl.equals(launch.getString("playUrl"))
                || !isEntryUrl(Uri.parse(entryUrl))) {
                throw new IOException("Invalid launch response");
            }
            return new Launch(entryUrl, launch.getString("title"));
        } catch (JSONException exception) {
            // Missing or mistyped JSON keys become IOException, so callers handle a single
            // exception type.
            throw new IOException("Invalid launch response", exception);
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // With redirects off, a 3xx reply reaches requireJson and fails as a non-200 status.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(4000);
        connection.setReadTimeout(8000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "VelveRex/1.0.0 Android");
        return connection;
    }

    private static void requireJson(HttpURLConnection connection, int status) throws IOException {
        final String contentType = connection.getContentType();
        // A substring test, so a content type with parameters such as a charset still passes.
        if (status != HttpURLConnection.HTTP_OK || contentType == null
            || !contentType.toLowerCase(Locale.ROOT).contains("application/json")) {
            throw new IOException("Hub response unavailable: " + status);
        }
    }

    private static byte[] read(InputStream input) throws IOException {
        try (InputStream source = input;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = source.read(buffer)) != -1) {
                // Checked before each write, so a body of exactly 4,194,304 bytes is accepted and
                // one byte more is rejected.
                if (output.size() + count > 4 * 1024 * 1024) {
                    throw new IOException("Hub response too large");
                }
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    private static WebResourceResponse response(
        int statusCode,
        String reason,
        Map<String, String> headers,
        byte[] body
    ) {
        return new WebResourceResponse(
            "application/json",
            "UTF-8",
            statusCode,
            reason,
            headers,
            new ByteArrayInputStream(body));
    }

    static final class Launch {
        final String entryUrl;
        final String title;

        Launch(String entryUrl, String title) {
            this.entryUrl = entryUrl;
            this.title = title;
        }
    }

    /**
     * Signals a game the hub reports as missing or in conflict, letting GameActivity show a
     * different message.
     */
    static final class UnavailableGameException extends IOException {}
}

/*
 * Tests HubClient's static URL checks on fixed inputs and its catalog cache against a LobbyService
 * whose catalog handler is swapped during the test. The cache test's steps depend on their order:
 * a fresh fetch stores body and ETag, and the later fetches revalidate, fail or recover against
 * that stored copy.
 */
package com.velverex.arcade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpHandler;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import lobbyservice.LobbyService;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HubClientTest {

    @Test
    public void urlRulesFollowTheirComments() {
        // isHttps accepts https with port 443 written out and rejects null, http, another port,
        // user info and a missing host.
        assertTrue(HubClient.isHttps(Uri.parse("https://a.example:443/x")));
        assertFalse(HubClient.isHttps(null));
        assertFalse(HubClient.isHttps(Uri.parse("http://a.example/x")));
        assertFalse(HubClient.isHttps(Uri.parse("https://a.example:8443/x")));
        assertFalse(HubClient.isHttps(Uri.parse("https://user@a.example/x")));
        assertFalse(HubClient.isHttps(Uri.parse("https:/x")));

        // A play link must match the lobby host and path exactly, with a lowercase id and no
        // trailing slash, query or fragment.
        assertTrue(HubClient.isPlayUrl(Uri.parse(GameActivityTest.PLAY)));
        assertFalse(HubClient.isPlayUrl(Uri.parse(
            "https://lobby-service.example/play/all/" + GameActivityTest.GAME.toUpperCase())));
        assertFalse(HubClient.isPlayUrl(Uri.parse(GameActivityTest.PLAY + "/")));
        assertFalse(HubClient.isPlayUrl(Uri.parse(GameActivityTest.PLAY + "?x=1")));
        assertFalse(HubClient.isPlayUrl(Uri.parse(GameActivityTest.PLAY + "#x")));
        assertFalse(HubClient.isPlayUrl(Uri.parse(GameActivityTest.PLAY.replace("lobby-service", "other"))));

        // An entry URL's last segment must be lowercase parts joined by single hyphens, end in a
        // slash, carry no query and sit on the demo host.
        assertTrue(HubClient.isEntryUrl(Uri.parse(GameActivityTest.ENTRY)));
        assertFalse(HubClient.isEntryUrl(Uri.parse("https://demo-titles.example/demo/Lucky/")));
        assertFalse(HubClient.isEntryUrl(Uri.parse("https://demo-titles.example/demo/a--b/")));
        assertFalse(HubClient.isEntryUrl(Uri.parse("https://demo-titles.example/demo/lucky")));
        assertFalse(HubClient.isEntryUrl(Uri.parse("https://demo-titles.example/demo/lucky/?x=1")));
        assertFalse(HubClient.isEntryUrl(Uri.parse("https://other.example/demo/lucky/")));
    }

    private static String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * createContext throws IllegalArgumentException for a path already bound, hence the removal
     * first.
     */
    private static void replaceCatalog(LobbyService service, HttpHandler handler) {
        service.server.removeContext(LobbyService.CATALOG_PATH);
        service.server.createContext(LobbyService.CATALOG_PATH, handler);
    }

    @Test
    public void catalogIsCachedRevalidatedAndKeptThroughFailures() throws Exception {
        LobbyService service = LobbyService.start();
        try {
            final HubClient hub = new HubClient();
            final WebResourceResponse fresh = hub.catalog();
            assertEquals(200, fresh.getStatusCode());
            assertEquals("fresh", fresh.getResponseHeaders().get("X-Hub-Cache"));
            final String etag = fresh.getResponseHeaders().get("ETag");
            final String catalog = body(fresh);
            assertEquals(3, new JSONObject(catalog).getJSONArray("games").length());

            // The stub answers 304 only to a matching If-None-Match, so this fetch is expected to
            // send the stored ETag and serve the stored body.
            final WebResourceResponse revalidated = hub.catalog();
            assertEquals("revalidated", revalidated.getResponseHeaders().get("X-Hub-Cache"));
            assertEquals(etag, revalidated.getResponseHeaders().get("ETag"));
            assertEquals(catalog, body(revalidated));

            replaceCatalog(service, exchange -> LobbyService.send(
                exchange, 200, "application/json", "{\"games\":[]}".getBytes()));
            // A 200 lacking catalogVersion and a stopped server both give 503 with a fixed body,
            // and neither drops the stored copy, as the 200 after restart shows.
            final WebResourceResponse invalid = hub.catalog();
            assertEquals(503, invalid.getStatusCode());
            assertEquals("{\"error\":\"Game library unavailable\"}", body(invalid));
            service.stop();
            assertEquals(503, hub.catalog().getStatusCode());

            // The new server listens on a new port, but routing reads the port property per
            // connection, so the lobby host reaches it.
            service = LobbyService.start();
            final WebResourceResponse back = hub.catalog();
            assertEquals(200, back.getStatusCode());
            assertEquals(catalog, body(back));

            // The handler shrinks the body per request. The first is 4 MiB plus one byte, 4194305,
            // and gets 503. The second is exactly 4194304 and gets 200, so the limit is inclusive.
            // Trailing spaces keep the JSON valid.
            final int[] size = {4 * 1024 * 1024 + 1};
            replaceCatalog(service, exchange -> {
                final byte[] padded = new byte[size[0]--];
                Arrays.fill(padded, (byte) ' ');
                final byte[] json = "{\"catalogVersion\":2,\"games\":[]}".getBytes();
                System.arraycopy(json, 0, padded, 0, json.length);
                LobbyService.send(exchange, 200, "application/json", padded);
            });
            assertEquals(503, hub.catalog().getStatusCode());
            assertEquals(200, hub.catalog().getStatusCode());
        } finally {
            service.stop();
        }
    }
}

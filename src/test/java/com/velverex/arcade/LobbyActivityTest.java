/*
 * Checks that the manifest's launcher is LobbyActivity and drives its WebViewClient by hand
 * against a LobbyService. The catalog request is answered from the lobby's HubClient, a play link
 * starts GameActivity, and other requests are left to the WebView.
 */
package com.velverex.arcade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;

import lobbyservice.LobbyService;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LobbyActivityTest {

    @Test
    public void lobbyServesCatalogAndOpensPlayLinksInGameActivity() throws Exception {
        // Resolved through the package manager, so a manifest that stops marking LobbyActivity as
        // launcher fails here.
        final Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.velverex.arcade");
        assertEquals(LobbyActivity.class.getName(), launcher.getComponent().getClassName());
        final LobbyService service = LobbyService.start();
        try {
            final LobbyActivity lobby = Robolectric.buildActivity(LobbyActivity.class, launcher).setup().get();
            // The WebView is the content root's only child, found there since the activity keeps
            // no field for it.
            final WebView web =
                (WebView) ((ViewGroup) lobby.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(HubClient.ORIGIN + "/", shadowOf(web).getLastLoadedUrl());
            final WebViewClient client = shadowOf(web).getWebViewClient();

            // Only the exact ORIGIN plus LOCAL_CATALOG_PATH is intercepted; its first game carries
            // PLAY, and a sibling path gets null so the WebView fetches it itself.
            final WebResourceResponse catalog = client.shouldInterceptRequest(web,
                GameActivityTest.request(HubClient.ORIGIN + HubClient.LOCAL_CATALOG_PATH, false));
            assertEquals(200, catalog.getStatusCode());
            assertEquals("fresh", catalog.getResponseHeaders().get("X-Hub-Cache"));
            assertEquals(GameActivityTest.PLAY, new JSONObject(new String(catalog.getData().readAllBytes(),
                StandardCharsets.UTF_8)).getJSONArray("games").getJSONObject(0).getString("playUrl"));
            assertNull(client.shouldInterceptRequest(web,
                GameActivityTest.request(HubClient.ORIGIN + "/lobby.js", false)));

            // true means the lobby handled the link by starting GameActivity with it as gameUrl;
            // false for another link on the same origin starts nothing.
            assertTrue(client.shouldOverrideUrlLoading(web, GameActivityTest.request(GameActivityTest.PLAY, true)));
            final Intent game = shadowOf(lobby).getNextStartedActivity();
            assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
            assertEquals(GameActivityTest.PLAY, game.getStringExtra("gameUrl"));
            assertFalse(client.shouldOverrideUrlLoading(web,
                GameActivityTest.request(HubClient.ORIGIN + "/help", true)));
            assertNull(shadowOf(lobby).getNextStartedActivity());
        } finally {
            service.stop();
        }
    }
}

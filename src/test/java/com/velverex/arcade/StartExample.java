/*
 * The app's start under Robolectric with the stand-in lobby service (mvn -B test -Dtest=StartExample,
 * optionally -Dgame=<id>): does the host's part only, as the launcher and the lobby page would, and
 * prints what the app shows. The default test run does not pick it up.
 */
package com.velverex.arcade;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import lobbyservice.LobbyService;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // Started first, so the lobby host is routed to the stub before anything fetches from it.
        final LobbyService service = LobbyService.start();
        try {
            final Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.velverex.arcade");
            // The launcher intent the package manager resolves, so the lobby starts as it would
            // from the home screen.
            final LobbyActivity lobby = Robolectric.buildActivity(LobbyActivity.class, launcher).setup().get();
            final WebView lobbyWeb =
                (WebView) ((ViewGroup) lobby.findViewById(android.R.id.content)).getChildAt(0);
            System.out.println("Lobby page: " + shadowOf(lobbyWeb).getLastLoadedUrl());

            // No page script runs here, so the catalog request and the click are made by hand on
            // the lobby's client, as the page would make them.
            final WebViewClient client = shadowOf(lobbyWeb).getWebViewClient();
            final WebResourceResponse catalog = client.shouldInterceptRequest(lobbyWeb,
                GameActivityTest.request(HubClient.ORIGIN + HubClient.LOCAL_CATALOG_PATH, false));
            final String body = new String(catalog.getData().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("Catalog: " + catalog.getStatusCode() + " "
                + catalog.getResponseHeaders().get("X-Hub-Cache") + " " + body);

            final String id = System.getProperty("game");
            // With -Dgame the link is built from ORIGIN and CHANNEL, so an id the stub lacks or a
            // malformed one can be tried; otherwise the first catalog entry's playUrl is used.
            final String playUrl = id == null
                ? new JSONObject(body).getJSONArray("games").getJSONObject(0).getString("playUrl")
                : HubClient.ORIGIN + "/play/" + HubClient.CHANNEL + "/" + id;
            System.out.println("Play link: " + playUrl + ", opened by the lobby: "
                + client.shouldOverrideUrlLoading(lobbyWeb, GameActivityTest.request(playUrl, true)));
            final Intent started = shadowOf(lobby).getNextStartedActivity();
            // Nothing started means the lobby kept the link for itself, as it does for a link
            // GameActivity refuses, so there is no game to report.
            if (started == null) return;

            final GameActivity game = Robolectric.buildActivity(GameActivity.class, started).setup().get();
            final View errorPanel = ReflectionHelpers.getField(game, "errorPanel");
            // The wait ends on either launch outcome, the entry URL recorded or the error panel
            // shown, and the branch below prints whichever came.
            GameActivityTest.waitFor(() -> ReflectionHelpers.getField(game, "entryUrl") != null
                || errorPanel.getVisibility() == View.VISIBLE);
            if (errorPanel.getVisibility() == View.VISIBLE) {
                System.out.println("Game error: "
                    + ((TextView) ReflectionHelpers.getField(game, "errorMessage")).getText());
            } else {
                System.out.println("Game title: "
                    + ((TextView) ReflectionHelpers.getField(game, "gameTitle")).getText());
                System.out.println("Game page: " + shadowOf(
                    (WebView) ReflectionHelpers.getField(game, "web")).getLastLoadedUrl());
            }
        } finally {
            // In finally so a failed run still frees the port; the routing stays for the JVM.
            service.stop();
        }
    }
}

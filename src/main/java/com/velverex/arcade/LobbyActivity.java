/*
 * The launcher: shows the lobby page of the lobby service in a WebView that fills the window. The
 * page's catalog request to LOCAL_CATALOG_PATH is answered by the one HubClient this activity
 * holds, so its cached body and ETag last as long as the lobby; a play link that GameActivity
 * accepts opens that game in GameActivity, and every other link loads in the lobby as usual.
 */
package com.velverex.arcade;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class LobbyActivity extends Activity {

    private final HubClient hub = new HubClient();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final WebView web = new WebView(this);
        final WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Called off the UI thread; HubClient.catalog is synchronized.
                return (HubClient.ORIGIN + HubClient.LOCAL_CATALOG_PATH).equals(request.getUrl().toString())
                    ? hub.catalog()
                    : null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (!GameActivity.isGameUrl(request.getUrl())) return false;
                startActivity(new Intent(LobbyActivity.this, GameActivity.class)
                    .putExtra("gameUrl", request.getUrl().toString()));
                return true;
            }
        });
        setContentView(web);
        web.loadUrl(HubClient.ORIGIN + "/");
    }
}

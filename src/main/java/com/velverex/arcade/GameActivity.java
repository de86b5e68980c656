/*
 * Hosts one game in a WebView by first resolving its play link to an entry page on a background
 * thread, then switching between the loading, game, error and fullscreen views. onCreate closes at
 * once if the gameUrl extra fails the play-URL check; otherwise it builds the view tree in code
 * and calls launchGame. launchGame bumps launchAttempt, asks HubClient for the entry on the single
 * network thread, and back on the UI thread stores entryUrl, starts a 60 second deadline and loads
 * the page. Main-frame navigation stays under that entry path, and every failure goes through
 * showError, whose pageFailed flag stops a late onPageFinished from revealing the game.
 */
package com.velverex.arcade;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GameActivity extends Activity {

    /**
     * Main-thread handler that owns the loadDeadline timer; onDestroy clears everything posted to
     * it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so hub requests from repeated retries run one after another, never
     * in parallel.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Posted when a page load starts; if onPageFinished has not removed it within 60 seconds, the
     * load is reported as a connection problem.
     */
    private final Runnable loadDeadline = () -> showError(R.string.game_connection_help);

    private WebView web;
    private LinearLayout content;
    private FrameLayout root;
    private LinearLayout loadingPanel;
    private ScrollView errorPanel;
    private TextView gameTitle;
    private TextView errorMessage;
    /**
     * Set together with fullscreen while page content is shown fullscreen, and cleared by
     * leaveFullscreen; a non-null fullscreen is the test for that mode.
     */
    private WebChromeClient.CustomViewCallback fullscreenCallback;
    private View fullscreen;
    private String gameUrl;
    /**
     * Null until the current launch resolves, and isGameDocument rejects everything while it is
     * null, so no main-frame page can load in between.
     */
    private String entryUrl;
    /**
     * Incremented by every launch and by onDestroy; a background result is applied only if the
     * value it captured still matches.
     */
    private int launchAttempt;
    /**
     * True once showError has run for the current attempt; reset by launchGame.
     */
    private boolean pageFailed;

    public static boolean isGameUrl(Uri uri) {
        return HubClient.isPlayUrl(uri);
    }

    /**
     * Accepts HTTPS pages on the entry host whose encoded path starts with the path of the
     * resolved entry URL. For an entry ending in /demo/slug/, any page beneath that folder passes,
     * while other folders and hosts do not.
     */
    private boolean isGameDocument(Uri uri) {
        return entryUrl != null && HubClient.isHttps(uri)
            && "demo-titles.example".equals(uri.getHost())
            && uri.getEncodedPath() != null
            && uri.getEncodedPath().startsWith(Uri.parse(entryUrl).getPath());
    }

    /**
     * Converts density-independent pixels to physical pixels with rounding; at density 2.75,
     * dp(48) gives 132.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameUrl = getIntent().getStringExtra("gameUrl");
        // Without a valid play link there is nothing to launch, so the activity closes before any
        // views or WebView are built.
        if (gameUrl == null || !isGameUrl(Uri.parse(gameUrl))) {
            finish();
            return;
        }

        final int background = getColor(R.color.app_background);
        getWindow().setStatusBarColor(background);
        getWindow().setNavigationBarColor(background);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setNavigationBarContrastEnforced(false);
        }
        // With decor fitting turned off the layout would run under the system bars, so the insets
        // listener below pads root by their size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        }

        root = new FrameLayout(this);
        root.setBackgroundColor(background);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            // The newer API also folds in the display cutout; older versions fall back to the
            // deprecated system-window insets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                final Insets bars = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                view.setPadding(
                    insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            }
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        setContentView(root);

        // Holds the top bar above the game area; it is hidden as a whole while a fullscreen view
        // covers root.
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        root.addView(content, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));

        final LinearLayout topBar = new LinearLayout(this);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(dp(8), dp(4), dp(12), dp(4));

        final Button back = new Button(this);
        back.setText(R.string.back_to_lobby);
        styleAction(back, Color.rgb(38, 56, 90), Color.rgb(235, 243, 255));
        back.setOnClickListener(view -> finish());
        topBar.addView(back, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, dp(48)));

        gameTitle = new TextView(this);
        gameTitle.setText(R.string.opening_game);
        gameTitle.setTextSize(16);
        gameTitle.setTextColor(Color.rgb(250, 245, 255));
        gameTitle.setMaxLines(2);
        gameTitle.setPadding(dp(12), 0, dp(8), 0);
        topBar.addView(gameTitle, new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        final ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.site_app);
        icon.setContentDescription(getString(R.string.app_name));
        topBar.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
        content.addView(topBar, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

        final FrameLayout gameArea = new FrameLayout(this);
        // A zero height with weight 1 lets the game area take all the vertical space left below
        // the top bar.
        content.addView(gameArea, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        web = new WebView(this);
        web.setBackgroundColor(background);
        final WebSettings settings = web.getSettings();
        // Game pages need JavaScript and DOM storage; file and content access stay off, and
        // insecure subresources are refused on these HTTPS pages.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSupportZoom(false);
        WebView.setWebContentsDebuggingEnabled(false);

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second fullscreen request while one is showing is declined at once, so only
                // one custom view is ever attached.
                if (fullscreen != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                fullscreen = view;
                fullscreenCallback = callback;
                // Hiding content instead of removing it keeps the WebView and its page state in
                // place under the custom view.
                content.setVisibility(View.GONE);
                root.addView(view, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // The insets controller is checked for null before hiding the bars.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    && getWindow().getInsetsController() != null) {
                    getWindow().getInsetsController().hide(WindowInsets.Type.systemBars());
                }
            }

            @Override
            public void onHideCustomView() {
                leaveFullscreen();
            }
        });

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                final Uri url = request.getUrl();
                // Returning true cancels the navigation: main-frame loads continue only inside the
                // current game path, and subframe loads only over HTTPS.
                if (request.isForMainFrame()) return !isGameDocument(url);
                return !HubClient.isHttps(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Stops the deadline and uncovers the WebView only when the current game page
                // finished without a reported error; a page outside the game path leaves the
                // loading panel up.
                if (!pageFailed && isGameDocument(Uri.parse(url))) {
                    handler.removeCallbacks(loadDeadline);
                    loadingPanel.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedError(
                WebView view,
                WebResourceRequest request,
                WebResourceError error
            ) {
                // Errors from subresources are ignored; only a failure of the page itself switches
                // to the error panel, and a DNS lookup failure gets its own message.
                if (request.isForMainFrame()) {
                    Log.w("AllYonoRummy91", "Game page network error " + error.getErrorCode());
                    showError(error.getErrorCode() == WebViewClient.ERROR_HOST_LOOKUP
                        ? R.string.game_dns_help
                        : R.string.game_connection_help);
                }
            }

            @Override
            public void onReceivedHttpError(
                WebView view,
                WebResourceRequest request,
                WebResourceResponse errorResponse
            ) {
                // Only main-frame responses with status 400 or above count as a failed game.
                if (request.isForMainFrame() && errorResponse.getStatusCode() >= 400) {
                    showError(R.string.game_unavailable_help);
                }
            }
        });
        gameArea.addView(web, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));

        // Added to gameArea after the WebView, so it draws on top of it until onPageFinished hides
        // it.
        loadingPanel = new LinearLayout(this);
        loadingPanel.setOrientation(LinearLayout.VERTICAL);
        loadingPanel.setGravity(Gravity.CENTER);
        loadingPanel.setBackgroundColor(background);
        loadingPanel.addView(new ProgressBar(this), new LinearLayout.LayoutParams(dp(48), dp(48)));
        final TextView loadingLabel = new TextView(this);
        loadingLabel.setText(R.string.opening_game);
        loadingLabel.setTextColor(Color.rgb(250, 245, 255));
        loadingLabel.setTextSize(18);
        loadingLabel.setPadding(dp(20), dp(20), dp(20), 0);
        loadingPanel.addView(loadingLabel);
        gameArea.addView(loadingPanel, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));

        // Added to root rather than gameArea, so it covers the top bar as well; that is why it
        // carries its own back button.
        errorPanel = new ScrollView(this);
        errorPanel.setFillViewport(true);
        errorPanel.setBackgroundColor(background);
        final LinearLayout errorContent = new LinearLayout(this);
        errorContent.setOrientation(LinearLayout.VERTICAL);
        errorContent.setGravity(Gravity.CENTER);
        errorContent.setPadding(dp(28), dp(20), dp(28), dp(20));
        errorContent.setBackgroundColor(background);
        final ImageView errorIcon = new ImageView(this);
        errorIcon.setImageResource(R.drawable.site_app);
        errorIcon.setContentDescription(getString(R.string.app_name));
        errorContent.addView(errorIcon, new LinearLayout.LayoutParams(dp(112), dp(112)));
        final TextView errorTitle = new TextView(this);
        errorTitle.setText(R.string.game_load_error);
        errorTitle.setTextColor(Color.rgb(250, 245, 255));
        errorTitle.setTextSize(24);
        errorTitle.setGravity(Gravity.CENTER);
        final LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = dp(24);
        errorContent.addView(errorTitle, textParams);
        errorMessage = new TextView(this);
        errorMessage.setText(R.string.game_connection_help);
        errorMessage.setTextColor(Color.rgb(200, 184, 223));
        errorMessage.setTextSize(16);
        errorMessage.setGravity(Gravity.CENTER);
        // The same params object is reused, so the title and the message both get the 24dp top
        // margin.
        errorContent.addView(errorMessage, textParams);
        final Button retry = new Button(this);
        retry.setText(R.string.try_again);
        styleAction(retry, Color.rgb(248, 213, 107), Color.rgb(41, 23, 53));
        // Retry runs a full new launch, resolving the entry from the hub again.
        retry.setOnClickListener(view -> launchGame());
        final LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        retryParams.topMargin = dp(24);
        errorContent.addView(retry, retryParams);
        final Button backHome = new Button(this);
        backHome.setText(R.string.back_to_lobby);
        styleAction(backHome, Color.rgb(38, 56, 90), Color.rgb(235, 243, 255));
        backHome.setOnClickListener(view -> finish());
        final LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        backParams.topMargin = dp(12);
        errorContent.addView(backHome, backParams);
        errorPanel.addView(errorContent, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT));
        errorPanel.setVisibility(View.GONE);
        root.addView(errorPanel, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));

        // From API 33 back gestures arrive through the dispatcher; older versions reach handleBack
        // through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                this::handleBack);
        }

        launchGame();
        // Forces an insets pass so root's padding is applied at the first layout.
        root.requestApplyInsets();
    }

    /**
     * Gives a button a rounded 12dp fill under a translucent ripple, light text styling and a 48dp
     * minimum touch height.
     */
    private void styleAction(Button button, int fill, int text) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(12));
        button.setBackground(new RippleDrawable(
            ColorStateList.valueOf(0x33291735), drawable, null));
        button.setTextColor(text);
        button.setTextSize(16);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setAllCaps(false);
        button.setMinHeight(dp(48));
        button.setPadding(dp(16), dp(12), dp(16), dp(12));
    }

    private void launchGame() {
        // Capturing the incremented counter lets the callbacks detect that a newer launch or
        // onDestroy has superseded this one.
        final int attempt = ++launchAttempt;
        pageFailed = false;
        // Clearing entryUrl blocks main-frame navigation until the new entry arrives.
        entryUrl = null;
        handler.removeCallbacks(loadDeadline);
        errorPanel.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
        loadingPanel.setVisibility(View.VISIBLE);
        network.execute(() -> {
            try {
                final HubClient.Launch launch = HubClient.resolveEntry(gameUrl);
                runOnUiThread(() -> {
                    // Results of superseded launches are dropped.
                    if (isFinishing() || isDestroyed() || attempt != launchAttempt) return;
                    entryUrl = launch.entryUrl;
                    gameTitle.setText(launch.title);
                    // The deadline covers only page loading; hub resolution is bounded by the
                    // connection timeouts in HubClient instead.
                    handler.postDelayed(loadDeadline, 60_000);
                    web.loadUrl(entryUrl);
                });
            } catch (IOException exception) {
                Log.w("AllYonoRummy91", "Hub launch failed", exception);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed() || attempt != launchAttempt) return;
                    // A 404 or 409 from the launch endpoint means the game itself is unavailable;
                    // every other failure is shown as a connection problem.
                    showError(exception instanceof HubClient.UnavailableGameException
                        ? R.string.game_unavailable_help
                        : R.string.game_connection_help);
                });
            }
        });
    }

    /**
     * The common end state for every failure: it sets pageFailed so onPageFinished cannot reveal
     * the game, cancels the deadline, stops the WebView and shows the error panel with the given
     * message resource.
     */
    private void showError(int message) {
        pageFailed = true;
        handler.removeCallbacks(loadDeadline);
        web.stopLoading();
        web.setVisibility(View.GONE);
        loadingPanel.setVisibility(View.GONE);
        errorMessage.setText(message);
        errorPanel.setVisibility(View.VISIBLE);
    }

    private void leaveFullscreen() {
        // Returns at once when not fullscreen, so handleBack and onDestroy can call it
        // unconditionally.
        if (fullscreen == null) return;
        root.removeView(fullscreen);
        fullscreen = null;
        content.setVisibility(View.VISIBLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            && getWindow().getInsetsController() != null) {
            getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        }
        final WebChromeClient.CustomViewCallback callback = fullscreenCallback;
        fullscreenCallback = null;
        // The field is cleared before the callback runs, so a nested onHideCustomView finds
        // nothing left to undo.
        if (callback != null) callback.onCustomViewHidden();
    }

    private void handleBack() {
        if (fullscreen != null) {
            // Asks the page to leave DOM fullscreen too, ignoring a rejected promise, before the
            // native view is dropped.
            web.evaluateJavascript(
                "if (document.fullscreenElement) document.exitFullscreen().catch(() => {})",
                null);
            leaveFullscreen();
        } else {
            finish();
        }
    }

    /**
     * Path for back presses below API 33; it shares handleBack with the dispatcher callback.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void onPause() {
        // web is null when onCreate closed early, and again after onDestroy.
        if (web != null) web.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
    }

    @Override
    protected void onDestroy() {
        // Bumping the counter makes any launch result still in flight be dropped; shutdownNow
        // interrupts the worker, and the custom view is released before the WebView is destroyed.
        launchAttempt++;
        handler.removeCallbacksAndMessages(null);
        network.shutdownNow();
        leaveFullscreen();
        if (web != null) {
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}

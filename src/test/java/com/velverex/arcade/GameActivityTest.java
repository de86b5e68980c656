/*
 * Robolectric tests of GameActivity against a LobbyService started before each test and stopped
 * after it. Each test builds the activity from an intent with a gameUrl extra and runs the main
 * looper until the launch has set entryUrl or shown the error panel. It then drives the activity's
 * WebViewClient, WebChromeClient, buttons and back key by hand. Private fields are read by name
 * through reflection, so renaming errorPanel, entryUrl, web, root, content or network in
 * GameActivity breaks these tests.
 */
package com.velverex.arcade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import lobbyservice.LobbyService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /**
     * The id the stub catalog is expected to list. PLAY is its play link in the form LobbyService
     * builds, with no trailing slash. ENTRY is the entry page its launch reply is expected to
     * name.
     */
    static final String GAME = "3f2a9c1e-7b4d-4e8a-9c21-5d6e7f8a9b0c";
    static final String PLAY = "https://lobby-service.example/play/all/" + GAME;
    static final String ENTRY = "https://demo-titles.example/demo/lucky-seven/";

    private LobbyService service;

    @Before
    public void startService() throws Exception {
        service = LobbyService.start();
    }

    @After
    public void stopService() {
        // Only the server stops; the https routing set up by start stays for the JVM and follows
        // the port the next start records.
        service.stop();
    }

    /**
     * Builds without creating, so each test picks how far the lifecycle runs; a null gameUrl
     * leaves the extra out entirely.
     */
    static ActivityController<GameActivity> open(String gameUrl) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
        if (gameUrl != null) intent.putExtra("gameUrl", gameUrl);
        return Robolectric.buildActivity(GameActivity.class, intent);
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round idles the main looper, running what the network thread has posted, then
        // sleeps 10 ms to give that thread time; 1000 rounds make the ten seconds, and the
        // assertion below turns a timeout into a failure.
        for (int round = 0; round < 1000 && !done.getAsBoolean(); round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // getUrl gets the parsed url and every other method gets mainFrame. So only getUrl and
        // boolean getters such as isForMainFrame may be called; any other return type receives a
        // Boolean and throws ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(
            WebResourceRequest.class.getClassLoader(),
            new Class<?>[] {WebResourceRequest.class},
            (proxy, method, args) -> "getUrl".equals(method.getName()) ? Uri.parse(url) : mainFrame);
    }

    private static <T> T field(GameActivity activity, String name) {
        return ReflectionHelpers.getField(activity, name);
    }

    /**
     * Child 3 of errorPanel's first child is the button the tests use to launch again, and child 4
     * the one that finishes, so reordering that layout shifts these indexes.
     */
    private static View errorButton(GameActivity activity, int index) {
        return ((ViewGroup) ((ViewGroup) field(activity, "errorPanel")).getChildAt(0)).getChildAt(index);
    }

    private static ShadowWebView web(GameActivity activity) {
        return shadowOf((WebView) field(activity, "web"));
    }

    /**
     * setup runs create, start and resume; the wait covers both launch outcomes, success setting
     * entryUrl and failure showing the error panel.
     */
    private static GameActivity launched(String gameUrl) throws InterruptedException {
        final GameActivity activity = open(gameUrl).setup().get();
        waitFor(() -> field(activity, "entryUrl") != null
            || ((View) field(activity, "errorPanel")).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static void assertError(GameActivity activity, int message) {
        assertEquals(View.VISIBLE, ((View) field(activity, "errorPanel")).getVisibility());
        assertEquals(activity.getString(message),
            ((TextView) field(activity, "errorMessage")).getText().toString());
    }

    private static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return code;
            }

            @Override
            public CharSequence getDescription() {
                return "error " + code;
            }
        };
    }

    /**
     * Neither a missing extra nor a play link whose last segment is not an id is expected to get
     * past onCreate: the activity finishes there without adding any view.
     */
    @Test
    public void missingOrInvalidPlayLinkFinishesWithoutViews() {
        for (String gameUrl : new String[] {null, "https://lobby-service.example/play/all/not-an-id"}) {
            final GameActivity activity = open(gameUrl).create().get();
            assertTrue(activity.isFinishing());
            assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        }
    }

    @Test
    public void launchShowsTitleLoadsEntryAndRevealsFinishedPage() throws Exception {
        final GameActivity activity = launched(PLAY);
        assertEquals("Lucky Seven", ((TextView) field(activity, "gameTitle")).getText().toString());
        assertEquals(ENTRY, web(activity).getLastLoadedUrl());
        final View loading = field(activity, "loadingPanel");
        // A finished page outside ENTRY's path leaves the loading panel up, while one under it,
        // ENTRY plus play.html, hides it.
        web(activity).getWebViewClient().onPageFinished(null, "https://demo-titles.example/other/");
        assertEquals(View.VISIBLE, loading.getVisibility());
        web(activity).getWebViewClient().onPageFinished(null, ENTRY + "play.html");
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void launchFailuresShowTheirMessageAndTryAgainLaunchesAnew() throws Exception {
        // A well-formed id the stub is expected not to list, so the launch ends in the unavailable
        // message.
        assertError(launched("https://lobby-service.example/play/all/00000000-0000-4000-8000-000000000000"),
            R.string.game_unavailable_help);

        // Longer than LAUNCH_PATH, this context wins the prefix match for GAME. It returns the
        // stub's reply except for a playUrl ending in a slash, which isPlayUrl rejects, so the
        // launch is expected to fail with the connection message.
        service.server.createContext(LobbyService.LAUNCH_PATH + GAME, exchange -> LobbyService.send(
            exchange, 200, "application/json",
            ("{\"id\":\"" + GAME + "\",\"playUrl\":\"" + PLAY + "/\",\"entryUrl\":\"" + ENTRY
                + "\",\"title\":\"Lucky Seven\"}").getBytes()));
        final GameActivity activity = launched(PLAY);
        assertError(activity, R.string.game_connection_help);

        // With the override removed, the stub's own reply returns, so trying again loads ENTRY and
        // hides the panel.
        service.server.removeContext(LobbyService.LAUNCH_PATH + GAME);
        final View errorPanel = field(activity, "errorPanel");
        errorButton(activity, 3).performClick();
        waitFor(() -> ENTRY.equals(web(activity).getLastLoadedUrl()));
        assertEquals(View.GONE, errorPanel.getVisibility());
    }

    @Test
    public void pageFailuresShowTheirMessageAndDeadlineExpires() throws Exception {
        final GameActivity activity = launched(PLAY);
        final WebViewClient client = web(activity).getWebViewClient();
        final View errorPanel = field(activity, "errorPanel");
        // Failures of subresources, marked by mainFrame false, leave the panel hidden whatever
        // their code or status.
        client.onReceivedError(null, request(ENTRY + "logo.png", false), error(-2));
        client.onReceivedHttpError(null, request(ENTRY + "logo.png", false),
            new WebResourceResponse("text/html", "UTF-8", 500, "Error", null, null));
        assertEquals(View.GONE, errorPanel.getVisibility());

        // Each main-frame failure picks its message: host lookup the DNS text, a timeout the
        // connection text, HTTP 404 the unavailable text; a finished page afterwards does not hide
        // the panel.
        client.onReceivedError(null, request(ENTRY, true), error(WebViewClient.ERROR_HOST_LOOKUP));
        assertError(activity, R.string.game_dns_help);
        client.onReceivedError(null, request(ENTRY, true), error(WebViewClient.ERROR_TIMEOUT));
        assertError(activity, R.string.game_connection_help);
        client.onReceivedHttpError(null, request(ENTRY, true),
            new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
        assertError(activity, R.string.game_unavailable_help);
        client.onPageFinished(null, ENTRY);
        assertEquals(View.VISIBLE, errorPanel.getVisibility());

        // After a fresh launch the page never reports finishing, so the deadline runs: hidden at
        // 59 seconds, connection message at 61, which puts the deadline between those marks.
        errorButton(activity, 3).performClick();
        waitFor(() -> field(activity, "entryUrl") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(View.GONE, errorPanel.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertError(activity, R.string.game_connection_help);
    }

    @Test
    public void navigationStaysUnderEntryPathAndSubframesOnHttps() throws Exception {
        // false lets the WebView load. Main-frame links stay under ENTRY's path; a sibling title,
        // another host or plain http are refused. Subframes may load from any https host, but not
        // over http.
        final WebViewClient client = web(launched(PLAY)).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(null, request(ENTRY + "level/2", true)));
        assertTrue(client.shouldOverrideUrlLoading(null, request(
            "https://demo-titles.example/demo/gem-rush/", true)));
        assertTrue(client.shouldOverrideUrlLoading(null, request(
            "https://other.example/demo/lucky-seven/", true)));
        assertTrue(client.shouldOverrideUrlLoading(null, request(
            "http://demo-titles.example/demo/lucky-seven/", true)));
        assertFalse(client.shouldOverrideUrlLoading(null, request("https://cdn.example/frame", false)));
        assertTrue(client.shouldOverrideUrlLoading(null, request("http://cdn.example/frame", false)));
    }

    @Test
    public void fullscreenCoversGameAndBackLeavesItBeforeFinishing() throws Exception {
        final GameActivity activity = launched(PLAY);
        final WebChromeClient chrome = web(activity).getWebChromeClient();
        final ViewGroup root = field(activity, "root");
        final View content = field(activity, "content");
        final View custom = new View(activity);
        final int[] hidden = new int[2];
        // A second custom view while one shows is expected to be refused at once through its own
        // callback, which hidden[1] counts, leaving the first in place.
        chrome.onShowCustomView(custom, () -> hidden[0]++);
        chrome.onShowCustomView(new View(activity), () -> hidden[1]++);
        assertEquals(View.GONE, content.getVisibility());
        assertSame(root, custom.getParent());
        assertEquals(1, hidden[1]);

        // Back during fullscreen leaves it instead of finishing: the view is detached, content
        // returns, the callback runs once and script containing exitFullscreen runs in the page.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, content.getVisibility());
        assertNull(custom.getParent());
        assertEquals(1, hidden[0]);
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("exitFullscreen"));

        chrome.onShowCustomView(custom, () -> hidden[0]++);
        chrome.onHideCustomView();
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals(2, hidden[0]);

        // Without fullscreen, back finishes; resetIsFinishing clears the flag so each later check
        // proves its own control finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        shadowOf(activity).resetIsFinishing();
        ((ViewGroup) ((ViewGroup) content).getChildAt(0)).getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
        shadowOf(activity).resetIsFinishing();
        errorButton(activity, 4).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void supersededAndDestroyedLaunchesAreDropped() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        // The server sets no executor, so its handlers run one at a time on its dispatcher thread.
        // The first launch to arrive waits here, at most 5 seconds, and gets 404. Requests queued
        // behind it reach the stub's own handler once removeContext has run.
        service.server.createContext(LobbyService.LAUNCH_PATH + GAME, exchange -> {
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
            LobbyService.send(exchange, 404, null, null);
        });
        final GameActivity superseded = open(PLAY).setup().get();
        // The click starts a second launch while the first is held, so the first one's later 404
        // belongs to a superseded launch and must not show the panel.
        errorButton(superseded, 3).performClick();
        // Torn down with its launch pending; destroy is expected to reach the WebView and shut
        // down the network executor.
        final ActivityController<GameActivity> destroyed = open(PLAY).setup();
        assertTrue(web(destroyed.get()).wasOnResumeCalled());
        destroyed.pause();
        assertTrue(web(destroyed.get()).wasOnPauseCalled());
        final ShadowWebView destroyedWeb = web(destroyed.get());
        destroyed.stop().destroy();
        assertTrue(destroyedWeb.wasDestroyCalled());
        assertTrue(((ExecutorService) field(destroyed.get(), "network")).isShutdown());

        service.server.removeContext(LobbyService.LAUNCH_PATH + GAME);
        release.countDown();
        waitFor(() -> ENTRY.equals(web(superseded).getLastLoadedUrl()));
        assertEquals(View.GONE, ((View) field(superseded, "errorPanel")).getVisibility());
        // Termination means the destroyed activity's network task has ended and posted whatever it
        // would.
        waitFor(((ExecutorService) field(destroyed.get(), "network"))::isTerminated);
        // A result applied after onDestroy would reach the destroyed WebView and throw here.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

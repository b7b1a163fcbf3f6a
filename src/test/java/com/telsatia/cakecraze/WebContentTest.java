package com.telsatia.cakecraze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.telsatia.lib.app.LeaderboardActivity;
import com.telsatia.lib.app.Preferences;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.app.YGFeedbackScreenActivity;
import com.telsatia.lib.app.YGGameActivity;
import com.telsatia.lib.app.YGUserFlowActivity;
import com.telsatia.lib.js.YGJSLibrary;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.widget.YGNicknameDialog;
import com.telsatia.lib.widget.YGWebView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The content configuration and packages, the pages' JS bridge and the screens hosting pages. */
@RunWith(RobolectricTestRunner.class)
public class WebContentTest {

    /** The device's app directory, which the code addresses as /data/data/<pkg>. */
    static File deviceAppDir() {
        // The code reads this fixed path, so the test creates it on the host file system.
        File dir = new File("/data/data/" + AppDriver.app().getPackageName());
        dir.mkdirs();
        return dir;
    }

    static void delete(File f) {
        // listFiles gives null for a plain file or an unreadable folder; delete results are
        // ignored.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    static YGFeedbackScreenActivity openFeedbackFromGame(AppDriver driver) throws Exception {
        try (BridgeClient bridge = driver.connectBridge()) {
            bridge.call("showFeedback");
            // Peeking leaves the intent queued for getNextStartedActivity below.
            AppDriver.waitFor(() -> shadowOf(driver.game).peekNextStartedActivity() != null);
        }
        // Read after the bridge closes; the started activity has already been recorded.
        Intent started = shadowOf(driver.game).getNextStartedActivity();
        return AppDriver.startActivity(YGFeedbackScreenActivity.class, started);
    }

    @Test
    public void bundledThenServerConfigurationLandInAppDataAndThePackageIsUnpacked() throws Exception {
        File game = new File(deviceAppDir(), "contents/game");
        // Removing an unpacked package left by an earlier run means index.html can only exist if
        // this run unpacked it.
        delete(game);
        try (AppDriver driver = new AppDriver()) {
            YGApplication app = AppDriver.app();
            Preferences prefs = app.getPreferences();
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Kept so the network can be restored after the offline launch.
            NetworkInfo network = cm.getActiveNetworkInfo();

            // First launch offline: only the bundled configuration can land.
            shadowOf(cm).setActiveNetworkInfo(null);
            driver.launch();
            // Version 1 is the bundled configuration, and version 2 the server's.
            AppDriver.waitFor(() -> prefs.getAppConfigVersion() == 1);
            assertEquals("bundled_assets", app.getAppState("game.root"));
            assertEquals("https://prod.platform.example/nuf", app.getAppState("nuf_registered.root"));
            assertEquals("registered.html", app.getAppState("nuf_registered.start_page"));

            // Back online, the base activity starts again and asks the server.
            shadowOf(cm).setActiveNetworkInfo(network);
            driver.mainController.pause().stop().restart().resume();
            // The package cache and root.save keys clear only once installing ends; asserting
            // before all of these hold would race the unpacking.
            AppDriver.waitFor(() -> prefs.getAppConfigVersion() == 2 && new File(game, "index.html").exists()
                && app.getAppState("game.package.cache") == null && app.getAppState("game.root.save") == null);

            assertEquals(2, prefs.getAppConfigVersion());
            String base = driver.server.getBaseUrl();
            assertEquals(base + "/pages/nuf_registered", app.getAppState("nuf_registered.root"));
            assertEquals("index.html", app.getAppState("nuf_registered.start_page"));
            assertNull(app.getAppState("nuf_registered.root.save"));
            assertEquals("contents/game", app.getAppState("game.root"));
            assertEquals(base + "/packages/content.zip", app.getAppState("game.package"));
            assertNull(app.getAppState("game.package.status"));
            assertNotNull(driver.server.lastRequest("packages/content.zip"));
            String page = new String(Files.readAllBytes(new File(game, "index.html").toPath()), StandardCharsets.UTF_8);
            assertTrue(page.contains("from the downloaded package"));
            assertTrue(new File(game, "game.css").exists());
            // Downloaded package files named ygpkg in the cache must be gone after unpacking.
            File[] cached = app.getCacheDir().listFiles((d, name) -> name.startsWith("ygpkg"));
            assertEquals(0, cached == null ? 0 : cached.length);
        }
    }

    @Test
    public void feedbackFromTheGameShowsTheRegisteredPageUnderTheSplashUntilItLoads() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            driver.launchGame();
            // Waits for the server configuration, so nuf_registered points at the server's pages.
            AppDriver.waitFor(() -> AppDriver.app().getPreferences().getAppConfigVersion() == 2);

            YGFeedbackScreenActivity feedback = openFeedbackFromGame(driver);

            YGWebView web = feedback.findViewById(R.id.wv_contents);
            assertEquals(driver.server.getBaseUrl() + "/pages/nuf_registered/index.html", shadowOf(web).getLastLoadedUrl());
            View splash = feedback.findViewById(R.id.grp_loading_screen);
            assertEquals(View.VISIBLE, splash.getVisibility());
            // The page exists, so no not-available alert is shown.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());

            // YGJsLib is the name the bridge object is registered under; calling it directly does
            // what the page's script would.
            YGJSLibrary page = (YGJSLibrary) shadowOf(web).getJavascriptInterface("YGJsLib");
            page.contentsLoaded();
            AppDriver.waitFor(() -> splash.getVisibility() == View.GONE);
            assertFalse(feedback.isFinishing());
            // An empty result finishes the feedback screen.
            page.contentsFinished("");
            AppDriver.waitFor(feedback::isFinishing);
        }
    }

    @Test
    public void pageStoresAppDataAndReadsItBackThroughTheBridge() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            driver.launchGame();
            YGFeedbackScreenActivity feedback = openFeedbackFromGame(driver);
            YGWebView web = feedback.findViewById(R.id.wv_contents);
            YGJSLibrary page = (YGJSLibrary) shadowOf(web).getJavascriptInterface("YGJsLib");

            page.setAppData("page.level", "7");
            assertEquals("7", AppDriver.app().getAppState("page.level"));
            page.getAppData("page.level", "onLevel");
            // The value comes back by loading a javascript: URL that calls the named function with
            // the value as a JSON string.
            AppDriver.waitFor(() -> "javascript:onLevel(\"7\")".equals(shadowOf(web).getLastLoadedUrl()));
        }
    }

    @Test
    public void feedbackWithoutItsPageShowsTheNotAvailableAlertWhoseOkClosesTheScreen() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            // Version 3 points nuf_registered at a local folder that the next line deletes, so the
            // page is missing.
            driver.server.setAppConfig("{\"version\":3,\"contents\":[{\"name\":\"nuf_registered\","
                + "\"root\":\"contents/nuf_registered\",\"start_page\":\"index.html\"}],\"files\":[]}");
            delete(new File(deviceAppDir(), "contents/nuf_registered"));
            driver.launchGame();
            AppDriver.waitFor(() -> AppDriver.app().getPreferences().getAppConfigVersion() == 3);

            YGFeedbackScreenActivity feedback = openFeedbackFromGame(driver);

            YGWebView web = feedback.findViewById(R.id.wv_contents);
            assertNull(shadowOf(web).getLastLoadedUrl());
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull(alert);
            // Only the alert is shown, with no loading dialog beside it.
            assertEquals(1, ShadowDialog.getShownDialogs().size());
            assertEquals(feedback.getText(R.string.nuf_not_available_title), shadowOf(alert).getTitle());
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppDriver.waitFor(feedback::isFinishing);
        }
    }

    @Test
    public void webGameOfflineLoadsTheBundledPageThatTheLocalHttpServiceServesFromAssetsAlone() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            ConnectivityManager cm = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Offline, only the bundled configuration lands, so the game root stays
            // bundled_assets.
            shadowOf(cm).setActiveNetworkInfo(null);
            driver.launch();
            AppDriver.waitFor(() -> AppDriver.app().getPreferences().getAppConfigVersion() == 1);

            YGGameActivity game = startWebGame(driver);

            String url = shadowOf((YGWebView) game.findViewById(R.id.wv_contents)).getLastLoadedUrl();
            // The local service listens on loopback at a port chosen at run time.
            assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/index\\.html"));
            // The web view's part: fetch the page from the loopback service.
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            assertEquals(200, conn.getResponseCode());
            try (InputStream in = conn.getInputStream()) {
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<p>Cake Craze</p>"));
            }
            // A path outside the assets, such as the app's own database file, is not served.
            String database = AppDriver.app().getReadableDatabase().getPath();
            // The database path is absolute, so the request path starts with a double slash.
            conn = (HttpURLConnection) new URL(url.replace("/index.html", "/" + database)).openConnection();
            assertEquals(404, conn.getResponseCode());
        }
    }

    /** The base activity's own way to a web game: the game class it is given. */
    static YGGameActivity startWebGame(AppDriver driver) {
        // Drains what the launch started, so the next started activity is the game.
        while (shadowOf(driver.main).getNextStartedActivity() != null) {
            // drop what the launch started
        }
        driver.main.setGameActivity(YGGameActivity.class);
        driver.main.startGameActivity();
        return AppDriver.startActivity(YGGameActivity.class, shadowOf(driver.main).getNextStartedActivity());
    }

    @Test
    public void webGameRunsTheUnpackedPackageAndItsGameOverAndScreenCallsReachTheirHandlers() throws Exception {
        File game = new File(deviceAppDir(), "contents/game");
        try (AppDriver driver = new AppDriver()) {
            YGApplication app = AppDriver.app();
            driver.launch();
            // Starts the game only after the package is unpacked and no root.save remains, so the
            // page loads from the file URL.
            AppDriver.waitFor(() -> "contents/game".equals(app.getAppState("game.root"))
                && app.getAppState("game.root.save") == null && new File(game, "index.html").exists());

            YGGameActivity web = startWebGame(driver);
            YGWebView view = web.findViewById(R.id.wv_contents);
            assertEquals("file:///data/data/" + app.getPackageName() + "/contents/game/index.html",
                shadowOf(view).getLastLoadedUrl());
            YGJSLibrary page = (YGJSLibrary) shadowOf(view).getJavascriptInterface("YGJsLib");

            // The picnic score goes to leaderboard 3, is sent to the server and kept on the local
            // player.
            page.gameOvered("{\"picnic\":1200}");
            AppDriver.waitFor(() -> driver.server.lastRequest("leaderboards/add") != null);
            String sent = driver.server.lastRequest("leaderboards/add").param("score");
            assertTrue(sent, sent.contains("\"lbid\":3") && sent.contains("\"score\":1200"));
            assertEquals(1200L, app.getPlayer().getScore(3).getScore());

            // Parameters come as a JSON array of name and value pairs; type picnic opens
            // leaderboard type 3.
            page.showLeaderboard("[{\"name\":\"type\",\"value\":\"picnic\"}]");
            AppDriver.waitFor(() -> shadowOf(web).peekNextStartedActivity() != null);
            Intent leaderboard = shadowOf(web).getNextStartedActivity();
            assertEquals(LeaderboardActivity.class.getName(), leaderboard.getComponent().getClassName());
            assertEquals(3, leaderboard.getIntExtra("LeaderboardType", 0));

            page.showFeedback("[]");
            AppDriver.waitFor(() -> shadowOf(web).peekNextStartedActivity() != null);
            assertEquals(YGFeedbackScreenActivity.class.getName(),
                shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void webSignUpFlowFromTheGameShowsItsPageAndStoresTheUserInfoItFinishesWith() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            YGApplication app = AppDriver.app();
            driver.launchGame();
            AppDriver.waitFor(() -> app.getPreferences().getAppConfigVersion() == 2);
            // Set before the bridge call, so the flow opens this activity class.
            driver.main.setUserFlowActivity(YGUserFlowActivity.class);
            try (BridgeClient bridge = driver.connectBridge()) {
                bridge.call("showNewUserFlow", "name", "nuf");
                AppDriver.waitFor(() -> shadowOf(driver.game).peekNextStartedActivity() != null);
            }
            Intent started = shadowOf(driver.game).getNextStartedActivity();
            assertEquals("nuf", started.getStringExtra("UserflowName"));
            YGUserFlowActivity flow = AppDriver.startActivity(YGUserFlowActivity.class, started);
            YGWebView web = flow.findViewById(R.id.wv_contents);
            assertEquals(driver.server.getBaseUrl() + "/pages/nuf/index.html", shadowOf(web).getLastLoadedUrl());
            assertEquals(View.VISIBLE, flow.findViewById(R.id.grp_loading_screen).getVisibility());

            YGJSLibrary page = (YGJSLibrary) shadowOf(web).getJavascriptInterface("YGJsLib");
            // A token, yid and display_name are enough for the flow to store the user and finish.
            page.contentsFinished("{\"yoink_token\":\"1000|fb|seed-baker\",\"yid\":1000,\"display_name\":\"Baker\"}");
            AppDriver.waitFor(flow::isFinishing);
            assertEquals("1000|fb|seed-baker", app.getPreferences().getYoinkToken());
            assertEquals(1000, app.getPreferences().loadPlayer().getYoinkId());
            assertEquals("Baker", app.getPreferences().loadPlayer().getNickname());
        }
    }

    @Test
    public void webSignUpFlowFinishingWithoutANicknameAsksForOneAndClosesOnceItIsSent() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            YGApplication app = AppDriver.app();
            driver.launchGame();
            AppDriver.waitFor(() -> app.getPreferences().getAppConfigVersion() == 2);
            driver.main.setUserFlowActivity(YGUserFlowActivity.class);
            try (BridgeClient bridge = driver.connectBridge()) {
                bridge.call("showNewUserFlow", "name", "nuf");
                AppDriver.waitFor(() -> shadowOf(driver.game).peekNextStartedActivity() != null);
            }
            YGUserFlowActivity flow = AppDriver.startActivity(YGUserFlowActivity.class,
                shadowOf(driver.game).getNextStartedActivity());
            YGJSLibrary page = (YGJSLibrary) shadowOf((YGWebView) flow.findViewById(R.id.wv_contents))
                .getJavascriptInterface("YGJsLib");

            // Without display_name the flow asks for a nickname and stays open.
            page.contentsFinished("{\"yoink_token\":\"1000|fb|seed-baker\",\"yid\":1000}");
            AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof YGNicknameDialog);
            Dialog prompt = ShadowDialog.getLatestDialog();
            assertTrue(prompt.isShowing());
            assertFalse(flow.isFinishing());

            ((EditText) prompt.findViewById(R.id.et_nickname)).setText("Pat the Baker");
            prompt.findViewById(R.id.btn_done).performClick();
            AppDriver.waitFor(flow::isFinishing);
            assertTrue(driver.server.lastRequest("user/update").param("data").contains("Pat the Baker"));
            assertEquals("Pat the Baker", app.getPreferences().loadPlayer().getNickname());
            assertEquals(1000, app.getPreferences().loadPlayer().getYoinkId());
        }
    }

    @Test
    public void webGameLeftBeforeItLoadsShowsNoLoadTimeoutAfterwards() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            driver.launch();
            while (shadowOf(driver.main).getNextStartedActivity() != null) {
                // drop what the launch started
            }
            driver.main.setGameActivity(YGGameActivity.class);
            driver.main.startGameActivity();
            // Built here rather than through AppDriver, so the test holds the controller and can
            // destroy the activity.
            ActivityController<YGGameActivity> controller =
                Robolectric.buildActivity(YGGameActivity.class, shadowOf(driver.main).getNextStartedActivity()).setup();
            YGGameActivity web = controller.get();

            // The page has not loaded when the player presses Back and confirms leaving the game.
            web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppDriver.waitFor(web::isFinishing);
            // The activity is destroyed before the clock moves on.
            controller.pause().stop().destroy();

            // Runs 35 seconds of main looper time, so a load timeout left pending by the destroyed
            // game would fire; no progress dialog may follow.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
            assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        }
    }

    @Test
    public void pageAsksTheRegistrationStateAndItsLogsReachTheServer() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            driver.launchGame();
            YGFeedbackScreenActivity feedback = openFeedbackFromGame(driver);
            YGWebView web = feedback.findViewById(R.id.wv_contents);
            YGJSLibrary page = (YGJSLibrary) shadowOf(web).getJavascriptInterface("YGJsLib");

            page.isRegisteredPlayer("onRegistered");
            // The answer is false before a token is stored and true after.
            AppDriver.waitFor(() -> "javascript:onRegistered(false)".equals(shadowOf(web).getLastLoadedUrl()));
            AppDriver.app().getPreferences().setYoinkToken("1000|fb|seed-baker");
            page.isRegisteredPlayer("onRegistered");
            AppDriver.waitFor(() -> "javascript:onRegistered(true)".equals(shadowOf(web).getLastLoadedUrl()));

            page.addLog("page.tip.click", "3");
            // The log is stored locally first and reaches the server only when posted.
            AppDriver.waitFor(() -> LogTest.storedLogs("app_log").contains("page.tip.click"));
            YGLogManager.getInstance().postLogs();
            AppDriver.waitFor(() -> {
                for (JSONObject log : driver.server.getLogs()) {
                    // On the server the tag arrives with the nom.cakecraze.platform. prefix.
                    if ("nom.cakecraze.platform.page.tip.click".equals(log.optString("tag")) && "3".equals(log.optString("value"))) {
                        return true;
                    }
                }
                return false;
            });
        }
    }
}

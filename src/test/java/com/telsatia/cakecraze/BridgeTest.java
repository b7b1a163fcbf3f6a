package com.telsatia.cakecraze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ImageView;

import com.chartboost.sdk.ChartBoost;
import com.telsatia.cakecraze.activity.GameActivity;
import com.telsatia.lib.app.FeedOverlay;
import com.telsatia.lib.app.Preferences;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.widget.YGErrorDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.platform.PlatformServer;

/** The game's calls over the bridge socket, from a client on the port the game activity published. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @Test
    public void setAppDataThenGetAppDataAnswersTheValue() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            driver.launchGame();
            try (BridgeClient client = driver.connectBridge()) {
                client.call("setAppData", "key", "game.level", "value", "7");
                client.call("getAppData", "key", "game.level");
                // setAppData sends back no frame, so the first reply is the answer to getAppData.
                assertEquals("7", client.awaitReply().getString("return_data"));
                // The value is also stored in the app_data table, under the key as its tag.
                assertEquals("7", queryOne("app_data", "value", "tag=?", "game.level"));

                // A key never set still gets an answer, an empty one.
                client.call("getAppData", "key", "game.never_set");
                assertEquals("", client.awaitReply().getString("return_data"));
            }
        }
    }

    @Test
    public void isRegisteredPlayerAnswersFromTheStoredToken() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            driver.launchGame();
            Preferences prefs = AppDriver.app().getPreferences();
            try (BridgeClient client = driver.connectBridge()) {
                // The device id the app sends before any sign-in.
                client.call("isRegisteredPlayer");
                assertEquals("false", client.awaitReply().getString("return_data"));

                // A guest token still counts as unregistered; only the fb token below answers
                // "true".
                prefs.setYoinkToken("1007|guest|g-1");
                client.call("isRegisteredPlayer");
                assertEquals("false", client.awaitReply().getString("return_data"));

                prefs.setYoinkToken("1000|fb|seed-baker");
                client.call("isRegisteredPlayer");
                assertEquals("true", client.awaitReply().getString("return_data"));
            }
        }
    }

    @Test
    public void platformEventsArriveOnTheListenersConnectionUntilTurnedOff() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            // The token is set before launch, so the game starts already signed in.
            AppDriver.app().getPreferences().setYoinkToken("1000|fb|seed-baker");
            driver.launchGame();
            // Events go to the connection that set the listener, not to the one whose call caused
            // them.
            try (BridgeClient listener = driver.connectBridge(); BridgeClient other = driver.connectBridge()) {
                listener.call("setYGPlatformEventListener", "callbackName", "onPlatformEvent");
                // Calls on one connection are handled in order: once this answer is back, the
                // listener is set.
                listener.call("getAppData", "key", "k");
                assertEquals("", listener.awaitReply().getString("return_data"));
                other.call("showFeeds");
                // The events' return_data counts up, 1 for the show and 2 for the hide.
                assertEquals("1", listener.awaitReply().getString("return_data"));
                other.call("hideFeeds");
                assertEquals("2", listener.awaitReply().getString("return_data"));

                // An empty name turns the events off: the next frame on that connection is the
                // answer to its own call, not the overlay's event.
                listener.call("setYGPlatformEventListener", "callbackName", "");
                listener.call("getAppData", "key", "k");
                assertEquals("", listener.awaitReply().getString("return_data"));
                other.call("showFeeds");
                // With the events off no frame comes, so the test waits for the overlay itself.
                AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof FeedOverlay
                        && ShadowDialog.getLatestDialog().isShowing());
                listener.call("setAppData", "key", "k", "value", "v");
                listener.call("getAppData", "key", "k");
                assertEquals("v", listener.awaitReply().getString("return_data"));
                // The other connection set no listener, and its calls send no reply, so it never
                // gets a frame.
                assertTrue(other.replies.isEmpty());
            }
        }
    }

    @Test
    public void gameOverStoresTheScoreAndSubmitsIt() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            driver.launchGame();
            try (BridgeClient client = driver.connectBridge()) {
                // gameOvered sends no reply; the helper waits for the server's request instead.
                gameOver(driver, client, "{\"picnic\":1200,\"cafe\":0}");

                // A mode scored 0 was not played: only the picnic board is submitted.
                JSONArray sent = new JSONArray(driver.server.lastRequest("leaderboards/add").param("score"));
                assertEquals(1, sent.length());
                // Picnic is board 3. Cafe, scored 0, leaves board 4 with no score.
                assertEquals(3, sent.getJSONObject(0).getInt("lbid"));
                assertEquals(1200, sent.getJSONObject(0).getLong("score"));

                assertEquals("1200", queryOne("leaderboard_scores", "score", "leaderboard_type=? AND score=?", "3", "1200"));
                Preferences prefs = AppDriver.app().getPreferences();
                assertEquals(3, prefs.getGameTypePlayedLast());
                assertEquals(1200, prefs.loadPlayer().getScore(3).getScore());
                assertNull(prefs.loadPlayer().getScore(4));

                // The reply's ranks are applied to the player: six seed players score above 1200.
                Player me = AppDriver.app().getPlayer();
                // The rank is set only once the server's reply is handled, so the test waits for
                // it first.
                AppDriver.waitFor(() -> me.getScore(3).getGlobalRank() > 0);
                assertEquals(7, me.getScore(3).getGlobalRank());
            }
        }
    }

    @Test
    public void earnedTimeOfAScoreKeepsItsValueThroughSaveAndLoad() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            driver.launchGame();
            try (BridgeClient client = driver.connectBridge()) {
                gameOver(driver, client, "{\"picnic\":1200}");
                Player me = AppDriver.app().getPlayer();
                AppDriver.waitFor(() -> me.getScore(3).getGlobalRank() > 0);
                // The server answers with the time the game sent (seconds) as earned_date.
                long earned = new JSONArray(driver.server.lastRequest("leaderboards/add").param("score"))
                        .getJSONObject(0).getLong("earned_timestamp") * 1000;
                assertEquals(earned, me.getScore(3).getCreatedTime());

                // The next game over saves the player with the picnic score as the reply left it.
                gameOver(driver, client, "{\"cafe\":300}");
                Player loaded = AppDriver.app().getPreferences().loadPlayer();
                assertEquals(earned, loaded.getScore(3).getCreatedTime());
            }
        }
    }

    @Test
    public void everyFourthGameOverPromptsForAReviewAndYesOpensTheMarketForGood() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            GameActivity game = driver.launchGame();
            try (BridgeClient client = driver.connectBridge()) {
                for (int i = 0; i < 3; i++) {
                    gameOver(driver, client, "{\"picnic\":100}");
                }
                // Games one to three show nothing; the fourth shows the prompt.
                assertNull(ShadowDialog.getLatestDialog());
                gameOver(driver, client, "{\"picnic\":100}");
                Dialog prompt = ShadowDialog.getLatestDialog();
                assertTrue(isReviewPrompt(prompt) && prompt.isShowing());
                ImageView bg = prompt.findViewById(R.id.iv_bg);
                assertEquals(R.drawable.rating_bg, shadowOf(bg.getDrawable()).getCreatedFromResId());

                prompt.findViewById(R.id.btn_yes).performClick();
                AppDriver.waitFor(() -> !prompt.isShowing());
                // The market is opened from MainActivity, not from the game.
                Intent market = shadowOf(driver.main).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, market.getAction());
                assertEquals("market://details?id=com.telsatia.cakecraze", market.getDataString());

                for (int i = 0; i < 4; i++) {
                    gameOver(driver, client, "{\"picnic\":100}");
                }
                // After yes, four more games bring no new dialog, because the latest one is still
                // the old prompt.
                assertSame(prompt, ShadowDialog.getLatestDialog());
                assertNull(shadowOf(game).getNextStartedActivity());
            }
        }
    }

    @Test
    public void laterAndCloseOnlyCloseTheReviewPromptAndNoStopsIt() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            driver.launchGame();
            try (BridgeClient client = driver.connectBridge()) {
                // Each round plays four games and must get a new prompt, so later and close leave
                // the count of games running.
                for (int button : new int[] {R.id.btn_later, R.id.btn_close, R.id.btn_no}) {
                    Dialog before = ShadowDialog.getLatestDialog();
                    for (int i = 0; i < 4; i++) {
                        gameOver(driver, client, "{\"picnic\":100}");
                    }
                    Dialog prompt = ShadowDialog.getLatestDialog();
                    assertTrue(prompt != before && isReviewPrompt(prompt) && prompt.isShowing());
                    prompt.findViewById(button).performClick();
                    AppDriver.waitFor(() -> !prompt.isShowing());
                }
                // None of the three buttons opens the market.
                assertNull(shadowOf(driver.main).getNextStartedActivity());

                Dialog last = ShadowDialog.getLatestDialog();
                for (int i = 0; i < 4; i++) {
                    gameOver(driver, client, "{\"picnic\":100}");
                }
                // After no, four more games bring no prompt.
                assertSame(last, ShadowDialog.getLatestDialog());
            }
        }
    }

    @Test
    public void launchMarketOpensTheUrlOfThatMarket() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            driver.launchGame();
            try (BridgeClient client = driver.connectBridge()) {
                client.call("launchMarket", "appId", "102", "market", "amzn");
                // launchMarket sends no reply and first asks the server for the app's details, so
                // the test waits for the started activity.
                AppDriver.waitFor(() -> shadowOf(driver.main).peekNextStartedActivity() != null);
                Intent market = shadowOf(driver.main).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, market.getAction());
                assertEquals("amzn://apps/android?p=com.example.piepanic", market.getDataString());
                assertEquals("102", driver.server.lastRequest("app/details").param("appid"));
            }
        }
    }

    @Test
    public void launchMarketWithNoAppOnTheDeviceForThatMarketLeavesTheGameRunning() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            GameActivity game = driver.launchGame();
            // Nothing on this device opens the market's links.
            shadowOf(AppDriver.app()).checkActivities(true);
            try (BridgeClient client = driver.connectBridge()) {
                client.call("launchMarket", "appId", "102", "market", "amzn");
                AppDriver.waitFor(() -> driver.server.lastRequest("app/details") != null);
                // Two more seconds of idling give the server's answer time to be handled before
                // the activities are checked.
                long answered = System.currentTimeMillis() + 2000;
                AppDriver.waitFor(() -> System.currentTimeMillis() > answered);
                assertFalse(game.isFinishing());
                assertFalse(driver.main.isFinishing());
            }
        }
    }

    @Test
    public void launchMarketShowsComingSoonWhenThereIsNoSuchMarketOrApp() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            GameActivity game = driver.launchGame();
            try (BridgeClient client = driver.connectBridge()) {
                // Cookie Quest is on no "amzn" market; app 999 is unknown to the server.
                for (String appId : new String[] {"103", "999"}) {
                    Dialog before = ShadowDialog.getLatestDialog();
                    client.call("launchMarket", "appId", appId, "market", "amzn");
                    AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != before);
                    Dialog error = ShadowDialog.getLatestDialog();
                    assertTrue(error instanceof YGErrorDialog);
                    assertTrue(error.isShowing());
                    // The dialog belongs to the game, so it shows over the game.
                    assertSame(game, error.getOwnerActivity());
                    ImageView bg = error.findViewById(R.id.iv_bg);
                    assertEquals(R.drawable.market_coming_soon, shadowOf(bg.getDrawable()).getCreatedFromResId());
                    error.findViewById(R.id.btn_done).performClick();
                    assertFalse(error.isShowing());
                }
                // Neither failure starts any activity.
                assertNull(shadowOf(driver.main).getNextStartedActivity());
            }
        }
    }

    @Test
    public void showAdsShowsTheChartboostInterstitialWithTheAppsIds() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            GameActivity game = driver.launchGame();
            try (BridgeClient client = driver.connectBridge()) {
                ChartBoost cb = ChartBoost.getSharedChartBoost(game);
                int shown = cb.getShownLocations().size();
                client.call("showAds", "provider", "cb", "name", "level_end");
                AppDriver.waitFor(() -> cb.getShownLocations().size() > shown);
                // The new location is appended, so it sits at the index that was the old size.
                assertEquals("level_end", cb.getShownLocations().get(shown));
                assertEquals(game.getString(R.string.cb_app_id), cb.getAppId());
                assertEquals(game.getString(R.string.cb_app_sig), cb.getAppSignature());
            }
        }
    }

    @Test
    public void contentsFinishedFinishesTheGameAndTheMainActivity() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            GameActivity game = driver.launchGame();
            try (BridgeClient client = driver.connectBridge()) {
                client.call("contentsFinished");
                AppDriver.waitFor(game::isFinishing);
                assertFalse(driver.main.isFinishing());
                // Android hands the finished game's result to MainActivity, which started it.
                shadowOf(driver.main).receiveResult(game.getIntent(), shadowOf(game).getResultCode(),
                        shadowOf(game).getResultIntent());
                // The game's result is what makes MainActivity finish.
                assertTrue(driver.main.isFinishing());
            }
        }
    }

    // ---------------------------------------------------------------------------------------

    /** Sends a game over and waits until the stand-in server has its leaderboards/add. */
    private static void gameOver(AppDriver driver, BridgeClient client, String scores) throws Exception {
        // Counting first lets a new request be seen even when earlier games already sent theirs.
        int before = addRequests(driver.server).size();
        client.call("gameOvered", "scores", scores);
        AppDriver.waitFor(() -> addRequests(driver.server).size() > before);
    }

    private static List<PlatformServer.Request> addRequests(PlatformServer server) {
        List<PlatformServer.Request> out = new ArrayList<>();
        for (PlatformServer.Request r : server.getRequests()) {
            // Matching on the path's end lets any base path in front of it match.
            if (r.path().endsWith("/leaderboards/add")) {
                out.add(r);
            }
        }
        return out;
    }

    private static boolean isReviewPrompt(Dialog dialog) {
        // Only the review prompt has a later button; other dialogs lack it.
        return dialog != null && dialog.findViewById(R.id.btn_later) != null;
    }

    private static String queryOne(String table, String column, String where, String... args) {
        try (Cursor c = AppDriver.app().getReadableDatabase().query(table, new String[] {column}, where, args,
                null, null, null)) {
            // Only the first row is read. No matching row gives null.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}

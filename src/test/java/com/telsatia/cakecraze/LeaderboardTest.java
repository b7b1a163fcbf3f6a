package com.telsatia.cakecraze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telsatia.cakecraze.activity.GameActivity;
import com.telsatia.lib.app.LeaderboardActivity;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.manager.YGPlatformEventManager;
import com.telsatia.lib.model.Feed;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;
import com.telsatia.lib.widget.YGNicknameDialog;
import com.telsatia.lib.widget.YGPlatformEvent;
import com.telsatia.lib.widget.YGPlatformEventListener;
import com.telsatia.lib.ws.model.AppActionObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stub.platform.PlatformServer;

/**
 * The leaderboard screen the game opens with showLeaderboard. The type passed to rows is the board
 * id sent as lbid: Picnic 3, Cafe 4, Bakery 5, Kitchen 6.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {

    /** The game asks for a board over the bridge; returns the intent the game started (request 103). */
    private static Intent showLeaderboard(GameActivity game, BridgeClient bridge, String type, String noBackground)
            throws Exception {
        // Drop what was started before (the game itself, request 101).
        while (shadowOf(game).getNextStartedActivityForResult() != null) {
        }
        bridge.call("showLeaderboard", "type", type, "noBackground", noBackground);
        // The bridge call is answered asynchronously; peek waits without consuming the intent
        // taken next.
        AppDriver.waitFor(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(103, started.requestCode);
        return started.intent;
    }

    /** Brings up the screen the app asked for, keeping its controller for the later lifecycle. */
    private static ActivityController<LeaderboardActivity> bringUp(Intent intent) {
        // Fails here if the app started some other screen.
        assertEquals(LeaderboardActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LeaderboardActivity.class, intent).setup();
    }

    private static void awaitLoaded(Activity screen) {
        // The spinner is hidden when a load ends, after a success or a failure, so the tests with
        // the server stopped use this too.
        AppDriver.waitFor(() -> screen.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
    }

    private static ListView list(Activity screen) {
        return screen.findViewById(R.id.lv_leader_board);
    }

    /** "nickname:score" of each row the list shows. */
    private static List<String> rows(Activity screen, int type) {
        ListView lv = list(screen);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Reads adapter items, not views, so rows off screen count too. A null nickname reads
            // as "null", as in "null:650".
            Player p = (Player) lv.getAdapter().getItem(i);
            out.add(p.getNickname() + ":" + p.getScore(type).getScore());
        }
        return out;
    }

    /** Runs what is due on the main looper, the list's layout included. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The laid-out row view at a position. */
    private static View rowView(Activity screen, int position) {
        ListView lv = list(screen);
        // Lays the list out first, or it may have no children yet.
        idle();
        // getChildAt takes an index among laid-out children, so the first visible position is
        // subtracted; a row out of view gives null.
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    private static long requestsTo(PlatformServer server, String path) {
        // endsWith keeps "leaderboards/globalAllTopOne" out of a count for "leaderboards/global".
        return server.getRequests().stream().filter(r -> r.path().endsWith(path)).count();
    }

    @Test
    public void showLeaderboardFromGameListsServerRowsWithOwnRowHighlighted() throws Exception {
        // Signs Baker in before the driver launches the game.
        Started.signInBaker();
        try (AppDriver driver = new AppDriver()) {
            GameActivity game = driver.launchGame();
            try (BridgeClient bridge = driver.connectBridge()) {
                // "cafe" becomes lbid 4 in the request below; "true" is noBackground.
                Intent intent = showLeaderboard(game, bridge, "cafe", "true");
                LeaderboardActivity screen = bringUp(intent).get();
                awaitLoaded(screen);

                PlatformServer.Request req = driver.server.lastRequest("leaderboards/friends");
                assertEquals("4", req.param("lbid"));
                assertEquals("1000", req.param("yid"));
                // Baker's circle on Cafe: Ann 2700, Baker 1500 (Ben has no Cafe score).
                assertEquals(List.of("Ann:2700", "Baker:1500"), rows(screen, 4));

                View ann = rowView(screen, 0);
                View baker = rowView(screen, 1);
                assertEquals("Baker", ((TextView) baker.findViewById(R.id.tv_nickname)).getText().toString());
                // Only the own row gets the highlight background and nickname colour.
                assertEquals(View.VISIBLE, baker.findViewById(R.id.iv_leaderboard_item_background).getVisibility());
                assertEquals(screen.getResources().getColor(R.color.leaderboard_nickname_highlighted),
                        ((TextView) baker.findViewById(R.id.tv_nickname)).getCurrentTextColor());
                assertEquals(View.GONE, ann.findViewById(R.id.iv_leaderboard_item_background).getVisibility());
                assertEquals(screen.getResources().getColor(R.color.leaderboard_nickname),
                        ((TextView) ann.findViewById(R.id.tv_nickname)).getCurrentTextColor());

                // NoBackground clears the screen's own background so the game shows through.
                assertEquals(Color.TRANSPARENT,
                        ((ColorDrawable) screen.findViewById(R.id.main_bg).getBackground()).getColor());
            }
        }
    }

    @Test
    public void pulldownAndTabsSwitchBoardAndRankOneFeedFills() throws Exception {
        Started.signInBaker();
        try (AppDriver driver = new AppDriver()) {
            GameActivity game = driver.launchGame();
            try (BridgeClient bridge = driver.connectBridge()) {
                LeaderboardActivity screen = bringUp(showLeaderboard(game, bridge, "picnic", "false")).get();
                awaitLoaded(screen);
                assertEquals(List.of("Ann:9000", "Baker:4200", "Ben:3100"), rows(screen, 3));

                // The rank-one flipper: one line per type from leaderboards/globalAllTopOne.
                AppDriver.waitFor(() -> driver.server.lastRequest("leaderboards/globalAllTopOne") != null);
                ViewFlipper flipper = screen.findViewById(R.id.flipper_feeds);
                // Waits for the first line to hold the Picnic leader before counting lines.
                AppDriver.waitFor(() -> ((TextView) flipper.getChildAt(0)).getText().toString().contains("Cleo"));
                // Four board types, one flipper line each; Kitchen's line is last.
                assertEquals(4, flipper.getChildCount());
                assertEquals("Picnic: No. 1 is Cleo with 12000", ((TextView) flipper.getChildAt(0)).getText().toString());
                assertEquals("Kitchen: No. 1 is Ann with 15000", ((TextView) flipper.getChildAt(3)).getText().toString());

                // Pulldown: four types; picking Bakery loads that board.
                ExpandableListView pulldown = screen.findViewById(R.id.spn_score_type);
                assertEquals(View.VISIBLE, pulldown.getVisibility());
                assertEquals(4, pulldown.getExpandableListAdapter().getChildrenCount(0));
                // Children have views only while their group is expanded; idle lays them out.
                pulldown.expandGroup(0);
                idle();
                // Child 2 of the only group is Bakery. getFlatListPosition gives its place in the
                // flat list, where the group header comes first.
                int flat = pulldown.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 2));
                pulldown.performItemClick(pulldown.getChildAt(flat), flat, 5);
                awaitLoaded(screen);
                assertEquals("5", driver.server.lastRequest("leaderboards/friends").param("lbid"));
                assertEquals(List.of("Ben:7000"), rows(screen, 5));
                idle();
                // The group header then names the chosen board.
                assertEquals("Bakery", ((TextView) pulldown.getChildAt(0).findViewById(R.id.tv_item)).getText().toString());

                // Tabs show for a registered player; Global asks leaderboards/global and shows global rows.
                assertEquals(View.VISIBLE, screen.findViewById(R.id.grp_leaderboard_types).getVisibility());
                screen.findViewById(R.id.tab_global).performClick();
                awaitLoaded(screen);
                PlatformServer.Request global = driver.server.lastRequest("leaderboards/global");
                assertEquals("5", global.param("lbid"));
                // The Global tab asks for 20 rows; Top 10 asks for 10 from offset 0.
                assertEquals("20", global.param("count"));
                assertEquals(List.of("Ben:7000", "Dan:6500", "Finn:400"), rows(screen, 5));
                // Global rows have no friend-rank view; the friends rows below do.
                assertNull(rowView(screen, 0).findViewById(R.id.tv_rank_friend));

                screen.findViewById(R.id.tab_top10).performClick();
                awaitLoaded(screen);
                PlatformServer.Request top = driver.server.lastRequest("leaderboards/global");
                assertEquals("0", top.param("offset"));
                assertEquals("10", top.param("count"));
                // One request per tab: neither tab fetched twice.
                assertEquals(2, requestsTo(driver.server, "leaderboards/global"));

                screen.findViewById(R.id.tab_friends).performClick();
                awaitLoaded(screen);
                assertEquals(List.of("Ben:7000"), rows(screen, 5));
                assertNotNull(rowView(screen, 0).findViewById(R.id.tv_rank_friend));
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void unregisteredPlayerWithoutNicknameIsAskedAndSeesNoTabs() throws Exception {
        // No sign-in: the device id is the token, the player has no yid and no nickname.
        try (AppDriver driver = new AppDriver()) {
            GameActivity game = driver.launchGame();
            try (BridgeClient bridge = driver.connectBridge()) {
                LeaderboardActivity screen = bringUp(showLeaderboard(game, bridge, "cafe", "false")).get();
                // The nickname prompt shows as soon as the screen is up, before the load ends.
                Dialog prompt = ShadowDialog.getLatestDialog();
                assertTrue(prompt instanceof YGNicknameDialog);
                assertTrue(prompt.isShowing());
                awaitLoaded(screen);
                // Unregistered, the friends request carries no yid.
                assertNull(driver.server.lastRequest("leaderboards/friends").param("yid"));
                assertEquals(View.GONE, screen.findViewById(R.id.grp_leaderboard_types).getVisibility());
                // The server has no circle for this player: the bundled row stays, as the player's (yid 0).
                assertEquals(List.of("Nobody:1000"), rows(screen, 4));

                EditText field = prompt.findViewById(R.id.et_nickname);
                View error = prompt.findViewById(R.id.iv_nickname_error);
                field.setText(" Bob ");
                prompt.findViewById(R.id.btn_done).performClick();
                // " Bob " is refused with the error icon shown, and the prompt stays open.
                assertEquals(View.VISIBLE, error.getVisibility());
                assertTrue(prompt.isShowing());
                // Seventeen characters are refused too; "Pat the Baker", thirteen, is accepted.
                field.setText("Seventeen letters");
                prompt.findViewById(R.id.btn_done).performClick();
                assertTrue(prompt.isShowing());

                field.setText("Pat the Baker");
                prompt.findViewById(R.id.btn_done).performClick();
                assertTrue(!prompt.isShowing());
                assertEquals("Pat the Baker", AppDriver.app().getPreferences().loadPlayer().getNickname());
                // The own row takes the new nickname at once and stays highlighted.
                View own = rowView(screen, 0);
                assertEquals("Pat the Baker", ((TextView) own.findViewById(R.id.tv_nickname)).getText().toString());
                assertEquals(View.VISIBLE, own.findViewById(R.id.iv_leaderboard_item_background).getVisibility());

                // Without the tabs nothing covers the close button.
                AppDriver.tapCentre(screen.findViewById(R.id.btn_navi_close), null);
                assertTrue(screen.isFinishing());
            }
        }
    }

    @Test
    public void boardWithAPlayerWithoutNamesOpensAndShowsTheRow() throws Exception {
        // Not signed in: the stand-in knows this player by the device's token, without names.
        try (AppDriver driver = new AppDriver()) {
            GameActivity game = driver.launchGame();
            try (BridgeClient bridge = driver.connectBridge()) {
                // Scores go as a JSON object keyed by board name.
                bridge.call("gameOvered", "scores", "{\"cafe\":1800,\"kitchen\":650}");
                Player me = AppDriver.app().getPlayer();
                // Kitchen is board 6; a global rank above zero means the server has answered the
                // game over.
                AppDriver.waitFor(() -> me.getScore(6) != null && me.getScore(6).getGlobalRank() > 0);
                LeaderboardActivity screen = bringUp(showLeaderboard(game, bridge, "kitchen", "false")).get();
                awaitLoaded(screen);
                assertTrue(rows(screen, 6).toString(), rows(screen, 6).contains("null:650"));
                View own = rowView(screen, rows(screen, 6).indexOf("null:650"));
                // Missing names show as an empty player name, not as "null".
                assertEquals("", ((TextView) own.findViewById(R.id.tv_playername)).getText().toString());
            }
        }
    }

    @Test
    public void closeReturnsToGameWithEventsAndTheGameCanOpenItAgain() throws Exception {
        Started.signInBaker();
        try (AppDriver driver = new AppDriver()) {
            GameActivity game = driver.launchGame();
            try (BridgeClient bridge = driver.connectBridge()) {
                bridge.call("setYGPlatformEventListener", "callbackName", "onPlatformEvent");
                Intent intent = showLeaderboard(game, bridge, "cafe", "true");
                ActivityController<LeaderboardActivity> controller = bringUp(intent);
                // Event 3 reaches the game once the board is brought up.
                assertEquals("3", bridge.awaitReply().getString("return_data"));
                LeaderboardActivity screen = controller.get();
                awaitLoaded(screen);

                screen.findViewById(R.id.btn_navi_close).performClick();
                assertTrue(screen.isFinishing());
                // Event 4 is awaited only after the controller has taken the screen through pause,
                // stop and destroy.
                controller.pause().stop().destroy();
                assertEquals("4", bridge.awaitReply().getString("return_data"));

                ShadowActivity shadow = shadowOf(screen);
                assertEquals(Activity.RESULT_OK, shadow.getResultCode());
                assertEquals(LeaderboardActivity.CLICK_BACK,
                        shadow.getResultIntent().getIntExtra(LeaderboardActivity.EXIT_TYPE, 0));
                // Delivers the board's result to the game before the game asks for the board
                // again.
                shadowOf(game).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());

                // Back in the game, the game can show the board again.
                assertNotNull(showLeaderboard(game, bridge, "picnic", "false"));
            }
        }
    }

    @Test
    public void aListenerThatStopsListeningAtTheBoardsEventLeavesTheGameItsEvent() throws Exception {
        Started.signInBaker();
        try (AppDriver driver = new AppDriver()) {
            // Registered ahead of the game, it stops listening once the board shows.
            YGPlatformEventManager events = AppDriver.app().getPFEventManager();
            List<Integer> heard = new ArrayList<>();
            // This listener unregisters itself while event 3 is being dispatched; that same event
            // must still reach the game's listener.
            events.registerListener(new YGPlatformEventListener() {
                @Override
                public void onReceivedEvent(YGPlatformEvent event) {
                    heard.add(event.getType());
                    if (event.getType() == 3) {
                        events.unregisterListener(this);
                    }
                }
            });
            GameActivity game = driver.launchGame();
            try (BridgeClient bridge = driver.connectBridge()) {
                bridge.call("setYGPlatformEventListener", "callbackName", "onPlatformEvent");
                bringUp(showLeaderboard(game, bridge, "cafe", "true"));
                // The game still gets event 3, though a listener was removed during its dispatch.
                assertEquals("3", bridge.awaitReply().getString("return_data"));
                assertTrue(heard.toString(), heard.contains(3));
            }
        }
    }

    @Test
    public void localBestAboveTheTopRowShowsFirst() throws Exception {
        Started.signInBaker();
        // A local best on Picnic that the server has not got yet (above Ann's 9000).
        YGApplication app = AppDriver.app();
        Player me = app.getPlayer();
        Score best = new Score();
        best.setYoinkId(1000);
        best.setScoreType(3);
        best.setScore(10000);
        me.setScore(best);
        // Saved before the game launches, so the board starts from this local best.
        app.getPreferences().savePlayer(me);
        try (AppDriver driver = new AppDriver()) {
            GameActivity game = driver.launchGame();
            try (BridgeClient bridge = driver.connectBridge()) {
                LeaderboardActivity screen = bringUp(showLeaderboard(game, bridge, "picnic", "false")).get();
                awaitLoaded(screen);
                // The local 10000 outranks Ann's 9000, so Baker's row comes first though the
                // server lacks it.
                assertEquals(List.of("Baker:10000", "Ann:9000", "Ben:3100"), rows(screen, 3));
                View top = rowView(screen, 0);
                // The rank shows as the position after a hash: "#1" for the top row.
                assertEquals("#1", ((TextView) top.findViewById(R.id.tv_rank_friend)).getText().toString());
                assertEquals(View.VISIBLE, top.findViewById(R.id.iv_new_score).getVisibility());
                AppDriver.assertUncovered(top.findViewById(R.id.tv_score_title));

                // The screen sorts by score; the cache itself holds the board in order, Baker moved to the top.
                List<Integer> stored = new ArrayList<>();
                try (Cursor cur = AppDriver.app().getReadableDatabase().query("leaderboard_scores",
                        new String[] {"yoink_id"}, "leaderboard_type=3", null, null, null, "_id")) {
                    while (cur.moveToNext()) {
                        stored.add(cur.getInt(0));
                    }
                }
                // Baker's yid 1000 was written first, ahead of the two friends' rows.
                assertEquals(List.of(1000, 1001, 1002), stored);
            }
        }
    }

    @Test
    public void ownRowWithAnEmptyLastNameShowsWithoutTheNames() throws Exception {
        Started.signInBaker();
        // A player who gave a first name and left the last name empty.
        Player me = AppDriver.app().getPlayer();
        me.setLastName("");
        AppDriver.app().getPreferences().savePlayer(me);
        try (AppDriver driver = new AppDriver()) {
            GameActivity game = driver.launchGame();
            try (BridgeClient bridge = driver.connectBridge()) {
                // A first Kitchen score: the game over stores the player's own row in the cache.
                bridge.call("gameOvered", "scores", "{\"kitchen\":650}");
                AppDriver.waitFor(() -> me.getScore(6) != null);
                // The stand-in answers one call at a time under its own lock: holding it keeps the
                // board from being answered, so the list shows the cached row.
                synchronized (driver.server) {
                    LeaderboardActivity screen = bringUp(showLeaderboard(game, bridge, "kitchen", "false")).get();
                    // Read while the server is held: the bundled row, plus the own row the game
                    // over cached with 650 on Kitchen.
                    assertEquals(List.of("Nobody:1000", "Baker:650"), rows(screen, 6));
                    View own = rowView(screen, 1);
                    assertEquals("Baker", ((TextView) own.findViewById(R.id.tv_nickname)).getText().toString());
                    // With an empty last name, the player name line stays empty while the nickname
                    // still shows.
                    assertEquals("", ((TextView) own.findViewById(R.id.tv_playername)).getText().toString());
                }
            }
        }
    }

    /**
     * The small screen keeps the seven global rows from all fitting, so the scroll to Baker's row
     * can be seen.
     */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void cachedRowsShowAtOnceScrolledToOwnRowAndStayWhenTheServerCannotBeReached() throws Exception {
        Started.signInBaker();
        try (AppDriver driver = new AppDriver()) {
            GameActivity game = driver.launchGame();
            try (BridgeClient bridge = driver.connectBridge()) {
                // First visit caches Baker's Picnic circle and the global Picnic board.
                ActivityController<LeaderboardActivity> first = bringUp(showLeaderboard(game, bridge, "picnic", "false"));
                awaitLoaded(first.get());
                first.get().findViewById(R.id.tab_global).performClick();
                awaitLoaded(first.get());
                first.get().findViewById(R.id.btn_navi_close).performClick();
                first.pause().stop().destroy();
                // Delivers the first board's result to the game before it asks for a second board.
                shadowOf(game).receiveResult(first.getIntent(), Activity.RESULT_OK, null);

                driver.server.stop();
                LeaderboardActivity screen = bringUp(showLeaderboard(game, bridge, "picnic", "false")).get();
                // Shown from the cache before any answer; the failed fetch leaves them and drops the spinner.
                assertEquals(List.of("Ann:9000", "Baker:4200", "Ben:3100"), rows(screen, 3));
                awaitLoaded(screen);
                assertEquals(List.of("Ann:9000", "Baker:4200", "Ben:3100"), rows(screen, 3));

                // The cached global board (seven rows, Baker fourth) opens scrolled down to Baker's row.
                screen.findViewById(R.id.tab_global).performClick();
                // Cached global rows show before the failed fetch ends; Baker is fourth, at index
                // 3.
                assertEquals("Baker:4200", rows(screen, 3).get(3));
                awaitLoaded(screen);
                idle();
                ListView lv = list(screen);
                // Scrolled: the top is past row 0, and Baker's row at index 3 is still in view.
                assertTrue(lv.getFirstVisiblePosition() > 0);
                assertTrue(lv.getLastVisiblePosition() >= 3);
            }
        }
    }

    @Test
    public void tabWithNothingCachedShowsNoRowsOfTheBoardBefore() throws Exception {
        Started.signInBaker();
        try (AppDriver driver = new AppDriver()) {
            GameActivity game = driver.launchGame();
            try (BridgeClient bridge = driver.connectBridge()) {
                LeaderboardActivity screen = bringUp(showLeaderboard(game, bridge, "picnic", "false")).get();
                awaitLoaded(screen);
                assertEquals(List.of("Ann:9000", "Baker:4200", "Ben:3100"), rows(screen, 3));

                // The global board was never fetched and the server cannot be reached now.
                driver.server.stop();
                screen.findViewById(R.id.tab_global).performClick();
                // A tab with nothing cached clears the list at once instead of keeping the
                // previous board's rows.
                assertEquals(List.of(), rows(screen, 3));
                awaitLoaded(screen);
                // The failed fetch leaves the list empty.
                assertEquals(List.of(), rows(screen, 3));
            }
        }
    }

    @Test
    public void feedRowAndLeaderboardActionOpenTheirBoard() throws Exception {
        Started.signInBaker();
        try (AppDriver driver = new AppDriver()) {
            GameActivity game = driver.launchGame();
            try (BridgeClient bridge = driver.connectBridge()) {
                // A feed row "Ann baked a new record in Picnic" (action leaderboard, lbid 3).
                bridge.call("showFeeds");
                AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null);
                Dialog overlay = ShadowDialog.getLatestDialog();
                overlay.findViewById(R.id.btn_expand_feeds).performClick();
                ListView feeds = overlay.findViewById(R.id.lv_feeds);
                // Once expanded, the overlay is left to load at least four feeds before one is
                // picked.
                AppDriver.waitFor(() -> feeds.getAdapter().getCount() >= 4);
                int row = -1;
                for (int i = 0; i < feeds.getAdapter().getCount(); i++) {
                    // Feed action 1 is the leaderboard action; the loop keeps the last such row.
                    if (((Feed) feeds.getAdapter().getItem(i)).getFeedAction() == 1) {
                        row = i;
                    }
                }
                assertTrue(row >= 0);
                // No view is passed; the click goes by position alone.
                feeds.performItemClick(null, row, row);
                ShadowActivity.IntentForResult fromFeed = shadowOf(game).getNextStartedActivityForResult();
                // A feed row starts the board with the same request code the bridge uses.
                assertEquals(103, fromFeed.requestCode);
                LeaderboardActivity screen = bringUp(fromFeed.intent).get();
                awaitLoaded(screen);
                assertEquals("3", driver.server.lastRequest("leaderboards/friends").param("lbid"));
                assertEquals(List.of("Ann:9000", "Baker:4200", "Ben:3100"), rows(screen, 3));

                // An action of type leaderboard (22) handed to the base activity.
                AppDriver.app().getBaseActivity().doAction(game, new AppActionObject(new JSONObject().put("type", "leaderboard").put("lbid", 6))
                        .toTypedActionObject());
                Intent fromAction = shadowOf(game).getNextStartedActivity();
                LeaderboardActivity kitchen = bringUp(fromAction).get();
                awaitLoaded(kitchen);
                assertEquals("6", driver.server.lastRequest("leaderboards/friends").param("lbid"));
                // Kitchen, lbid 6, shows only Ann's 15000.
                assertEquals(List.of("Ann:15000"), rows(kitchen, 6));
            }
        }
    }
}

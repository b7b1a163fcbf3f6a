package com.telsatia.cakecraze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telsatia.cakecraze.activity.GameActivity;
import com.telsatia.lib.app.FriendsManagerActivity;
import com.telsatia.lib.app.YGMainMenuActivity;
import com.telsatia.lib.model.Feed;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.widget.YGErrorDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stub.platform.PlatformServer;

/**
 * The friends manager is reached as a player would reach it: game, feed overlay, main menu,
 * Friends button, or a feed row.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsManagerTest {

    /** The game shows its feed overlay over the bridge. */
    private static Dialog showFeeds(BridgeClient bridge) throws Exception {
        bridge.call("showFeeds");
        // The next dialog to appear is taken as the overlay.
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Game -> feed overlay -> its logo -> the main menu. */
    private static YGMainMenuActivity openMainMenu(GameActivity game, BridgeClient bridge) throws Exception {
        showFeeds(bridge).findViewById(R.id.iv_main_menu_logo).performClick();
        // Other for-result launches of the game are skipped until the main menu's record is
        // reached.
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        while (!YGMainMenuActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
            started = shadowOf(game).getNextStartedActivityForResult();
        }
        // Robolectric only records started intents, so the activity is created here from the
        // recorded intent.
        return AppDriver.startActivity(YGMainMenuActivity.class, started.intent);
    }

    /** The main menu's Friends button. */
    private static FriendsManagerActivity openFromMainMenu(GameActivity game, BridgeClient bridge) throws Exception {
        YGMainMenuActivity menu = openMainMenu(game, bridge);
        menu.findViewById(R.id.btn_friend_list).performClick();
        return AppDriver.startActivity(FriendsManagerActivity.class, shadowOf(menu).getNextStartedActivity());
    }

    private static void idle() {
        // Runs work posted to the main thread, such as list layout and view updates after a reply.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long requestsTo(PlatformServer server, String path) {
        // This count is cumulative over the driver's life, so each threshold below counts every
        // earlier list request too.
        return server.getRequests().stream().filter(r -> r.path().endsWith(path)).count();
    }

    /** Waits for the n-th user/getUserList to be answered (the spinner of the current tab goes). */
    private static void awaitLists(PlatformServer server, FriendsManagerActivity fm, int n) {
        // Waits for the n-th list request, then for the spinner to go, then lets the list lay out
        // the new rows.
        AppDriver.waitFor(() -> requestsTo(server, "user/getUserList") >= n);
        AppDriver.waitFor(() -> spinner(fm).getVisibility() == View.GONE);
        idle();
    }

    /** Opens the friends manager from the main menu and switches to the pending tab. */
    private static FriendsManagerActivity openPendingTab(AppDriver driver, GameActivity game, BridgeClient bridge)
            throws Exception {
        // Opening the screen sends the first list request. The tab switch sends the second.
        FriendsManagerActivity fm = openFromMainMenu(game, bridge);
        awaitLists(driver.server, fm, 1);
        fm.findViewById(R.id.tab_pending).performClick();
        awaitLists(driver.server, fm, 2);
        return fm;
    }

    private static View visibleGroup(FriendsManagerActivity fm) {
        // Only one tab's group is visible at a time.
        for (int id : new int[] {R.id.grp_friends, R.id.grp_pending, R.id.grp_suggested}) {
            if (fm.findViewById(id).getVisibility() == View.VISIBLE) {
                return fm.findViewById(id);
            }
        }
        throw new AssertionError("no list shown");
    }

    /** The visible tab's own spinner (the rows hold spinners of the same id). */
    private static View spinner(FriendsManagerActivity fm) {
        // Only direct children are searched, because a findViewById on the group could return a
        // spinner inside a row.
        ViewGroup group = (ViewGroup) visibleGroup(fm);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i).getId() == R.id.pb_loading) {
                return group.getChildAt(i);
            }
        }
        throw new AssertionError("no spinner");
    }

    private static ListView list(FriendsManagerActivity fm) {
        return visibleGroup(fm).findViewById(R.id.lv_friends);
    }

    /** Nicknames of the visible list, in order. */
    private static List<String> names(FriendsManagerActivity fm) {
        ListView lv = list(fm);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            out.add(((Player) lv.getAdapter().getItem(i)).getNickname());
        }
        return out;
    }

    /** The laid-out row of a player in the visible list. */
    private static View row(FriendsManagerActivity fm, String nickname) {
        // The list must be laid out before its child views exist.
        idle();
        ListView lv = list(fm);
        int pos = names(fm).indexOf(nickname);
        // getChildAt counts from the first visible row, so the player's row must be on screen.
        return lv.getChildAt(pos - lv.getFirstVisiblePosition());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int checkedTab(FriendsManagerActivity fm) {
        return ((RadioGroup) fm.findViewById(R.id.grp_status_buttons)).getCheckedRadioButtonId();
    }

    private static int drawableOf(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /**
     * Opened from the main menu, the manager starts on the suggested tab. Its first request asks
     * for all four lists at once, which fills the counters.
     */
    @Test
    public void friendsTabListsTheServersFriends() throws Exception {
        Started.signInBaker();
        try (AppDriver driver = new AppDriver()) {
            GameActivity game = driver.launchGame();
            try (BridgeClient bridge = driver.connectBridge()) {
                FriendsManagerActivity fm = openFromMainMenu(game, bridge);
                awaitLists(driver.server, fm, 1);
                // The menu names "suggested"; the first request asks all four lists and fills the counters.
                assertEquals("[\"friend\",\"outgoing_request\",\"pending_request\",\"suggested\"]",
                        driver.server.lastRequest("user/getUserList").param("types"));
                // The suggested tab comes from the main menu's intent.
                assertEquals(R.id.tab_suggested, checkedTab(fm));
                assertEquals(View.VISIBLE, fm.findViewById(R.id.grp_friends_counters).getVisibility());
                assertEquals("3", text(fm, R.id.tv_friends_num));
                assertEquals("1", text(fm, R.id.tv_pending_num));
                assertEquals(List.of("Eve", "Finn"), names(fm));

                fm.findViewById(R.id.tab_friends).performClick();
                awaitLists(driver.server, fm, 2);
                // The Friends tab asks only for friends and outgoing requests.
                assertEquals("[\"friend\",\"outgoing_request\"]",
                        driver.server.lastRequest("user/getUserList").param("types"));
                assertEquals(fm.findViewById(R.id.grp_friends), visibleGroup(fm));
                assertEquals(List.of("Ann", "Ben"), names(fm));
                assertEquals("Ann", ((TextView) row(fm, "Ann").findViewById(R.id.tv_player_nickname)).getText().toString());
                // The empty-list message stays hidden while the list has rows.
                assertEquals(View.GONE, fm.findViewById(R.id.tv_error_message).getVisibility());

                fm.findViewById(R.id.btn_close).performClick();
                assertTrue(fm.isFinishing());
            }
        }
    }

    /**
     * Approving moves one player from pending to friends: the friends counter goes 3 to 4, and
     * pending goes 1 to 0.
     */
    @Test
    public void approvingAPendingRequestReachesTheServerAndMovesTheCounters() throws Exception {
        Started.signInBaker();
        try (AppDriver driver = new AppDriver()) {
            GameActivity game = driver.launchGame();
            try (BridgeClient bridge = driver.connectBridge()) {
                FriendsManagerActivity fm = openPendingTab(driver, game, bridge);
                assertEquals(List.of("Cleo"), names(fm));

                View cleo = row(fm, "Cleo");
                cleo.findViewById(R.id.btn_approve).performClick();
                AppDriver.waitFor(() -> cleo.findViewById(R.id.iv_message).getVisibility() == View.VISIBLE);
                // The approved ids are sent as a JSON array. Cleo's id is 1003.
                assertEquals("[1003]", driver.server.lastRequest("user/acceptFriendRequests").param("data"));
                assertEquals(R.drawable.fm_pending_text_approved, drawableOf(cleo.findViewById(R.id.iv_message)));
                assertEquals(View.INVISIBLE, cleo.findViewById(R.id.grp_buttons).getVisibility());
                assertEquals("4", text(fm, R.id.tv_friends_num));
                // The counter on the selected tab changes together with the plain one.
                assertEquals("4", text(fm, R.id.tv_friends_num_selected));
                assertEquals("0", text(fm, R.id.tv_pending_num));
                assertEquals("0", text(fm, R.id.tv_pending_num_selected));
            }
        }
    }

    /**
     * The friends counter stays at 3, and only the pending counter drops from 1 to 0.
     */
    @Test
    public void rejectingAPendingRequestLowersOnlyThePendingCounter() throws Exception {
        Started.signInBaker();
        try (AppDriver driver = new AppDriver()) {
            GameActivity game = driver.launchGame();
            try (BridgeClient bridge = driver.connectBridge()) {
                FriendsManagerActivity fm = openPendingTab(driver, game, bridge);

                View cleo = row(fm, "Cleo");
                cleo.findViewById(R.id.btn_reject).performClick();
                AppDriver.waitFor(() -> cleo.findViewById(R.id.iv_message).getVisibility() == View.VISIBLE);
                assertEquals("[1003]", driver.server.lastRequest("user/ignoreFriendRequests").param("data"));
                assertEquals(R.drawable.fm_pending_text_declined, drawableOf(cleo.findViewById(R.id.iv_message)));
                assertEquals("3", text(fm, R.id.tv_friends_num));
                assertEquals("0", text(fm, R.id.tv_pending_num));
            }
        }
    }

    @Test
    public void aFailedApprovalMarksTheRowAndLeavesTheCounters() throws Exception {
        Started.signInBaker();
        try (AppDriver driver = new AppDriver()) {
            GameActivity game = driver.launchGame();
            try (BridgeClient bridge = driver.connectBridge()) {
                FriendsManagerActivity fm = openPendingTab(driver, game, bridge);

                // With the server stopped, the approval fails. The row shows the failed image and
                // the counters keep their values.
                driver.server.stop();
                View cleo = row(fm, "Cleo");
                cleo.findViewById(R.id.btn_approve).performClick();
                AppDriver.waitFor(() -> cleo.findViewById(R.id.iv_message).getVisibility() == View.VISIBLE);
                assertEquals(R.drawable.fm_pending_text_failed, drawableOf(cleo.findViewById(R.id.iv_message)));
                assertEquals("3", text(fm, R.id.tv_friends_num));
                assertEquals("1", text(fm, R.id.tv_pending_num));
            }
        }
    }

    @Test
    public void addingASuggestedPlayerSendsTheRequestAndMarksTheRow() throws Exception {
        Started.signInBaker();
        try (AppDriver driver = new AppDriver()) {
            GameActivity game = driver.launchGame();
            try (BridgeClient bridge = driver.connectBridge()) {
                FriendsManagerActivity fm = openFromMainMenu(game, bridge);
                awaitLists(driver.server, fm, 1);

                View finn = row(fm, "Finn");
                finn.findViewById(R.id.btn_add).performClick();
                AppDriver.waitFor(() -> finn.findViewById(R.id.iv_message).getVisibility() == View.VISIBLE);
                assertEquals("[1006]", driver.server.lastRequest("user/addFriends").param("data"));
                assertEquals(R.drawable.fm_suggested_text_sent, drawableOf(finn.findViewById(R.id.iv_message)));
                assertEquals(View.INVISIBLE, finn.findViewById(R.id.grp_buttons).getVisibility());
                // Only the clicked row changes. Eve's buttons stay.
                assertEquals(View.VISIBLE, row(fm, "Eve").findViewById(R.id.grp_buttons).getVisibility());
            }
        }
    }

    /**
     * Finn's friend request to Baker is sent before the game starts, so Baker's feed already
     * carries it.
     */
    @Test
    public void feedRowOpensPendingTabAndApproveAllConfirmsThenSendsEveryPendingId() throws Exception {
        Started.signInBaker();
        try (AppDriver driver = new AppDriver()) {
            // Finn, on his own device, asks Baker to be friends; Baker's feed gets the request.
            String url = driver.server.getBaseUrl() + "/" + PlatformServer.PREFIX + "/user/addFriends?yoink_token="
                    + URLEncoder.encode("1006|fb|seed-finn", StandardCharsets.UTF_8) + "&data="
                    + URLEncoder.encode("[1000]", StandardCharsets.UTF_8);
            // The request is only sent when its stream is read.
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = http.getInputStream()) {
                assertEquals(200, http.getResponseCode());
            }

            GameActivity game = driver.launchGame();
            try (BridgeClient bridge = driver.connectBridge()) {
                Dialog overlay = showFeeds(bridge);
                overlay.findViewById(R.id.btn_expand_feeds).performClick();
                ListView feeds = overlay.findViewById(R.id.lv_feeds);
                AppDriver.waitFor(() -> feeds.getAdapter().getCount() >= 5);
                int pos = -1;
                for (int i = 0; i < feeds.getAdapter().getCount(); i++) {
                    Feed feed = (Feed) feeds.getAdapter().getItem(i);
                    // The request feed is the one whose action opens the friends manager with
                    // pending_request.
                    if (feed.getFeedAction() == 2 && feed.getFeedActionParams().contains("pending_request")) {
                        pos = i;
                    }
                }
                assertTrue(pos >= 0);
                // The view passed is null: the feed list handles the click by position alone.
                feeds.performItemClick(null, pos, pos);
                Intent intent = shadowOf(game).getNextStartedActivity();
                assertEquals("pending_request", intent.getStringExtra(FriendsManagerActivity.DEFAULT_LIST_TYPE));
                FriendsManagerActivity fm = AppDriver.startActivity(FriendsManagerActivity.class, intent);
                awaitLists(driver.server, fm, 1);
                assertEquals(R.id.tab_pending, checkedTab(fm));
                assertEquals(List.of("Cleo", "Finn"), names(fm));

                // Asked first; "no" sends nothing.
                fm.findViewById(R.id.btn_approve_all).performClick();
                // Approve-all first asks for confirmation, and answering no sends no request.
                Dialog confirm = ShadowDialog.getLatestDialog();
                assertTrue(confirm.isShowing());
                confirm.findViewById(R.id.btn_no).performClick();
                assertFalse(confirm.isShowing());
                assertEquals(0, requestsTo(driver.server, "user/acceptFriendRequests"));

                fm.findViewById(R.id.btn_approve_all).performClick();
                ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
                awaitLists(driver.server, fm, 2);
                // Every pending id is sent, in list order.
                assertEquals("[1003,1006]", driver.server.lastRequest("user/acceptFriendRequests").param("data"));
                // The pending list is asked again and is now empty: the empty message shows.
                assertEquals("[\"pending_request\"]", driver.server.lastRequest("user/getUserList").param("types"));
                // After approving, only the pending list is asked for again. It comes back empty,
                // so the empty message shows, the counter reads 0 and the button is enabled again.
                assertEquals(List.of(), names(fm));
                assertEquals(View.VISIBLE, fm.findViewById(R.id.tv_error_message).getVisibility());
                assertEquals("0", text(fm, R.id.tv_pending_num));
                assertTrue(fm.findViewById(R.id.btn_approve_all).isEnabled());
            }
        }
    }

    /**
     * While approve-all is waiting for its answer, the button stays disabled. Its answer then
     * reloads the tab now shown, not the pending tab it was sent from.
     */
    @Test
    public void switchingToFriendsWhileApproveAllIsAnsweredKeepsTheScreenAndFreesTheButton() throws Exception {
        Started.signInBaker();
        try (AppDriver driver = new AppDriver()) {
            GameActivity game = driver.launchGame();
            try (BridgeClient bridge = driver.connectBridge()) {
                FriendsManagerActivity fm = openPendingTab(driver, game, bridge);
                View approveAll = fm.findViewById(R.id.btn_approve_all);
                // The stand-in answers one call at a time under its own lock: holding it keeps
                // approve-all in flight while the player moves to the Friends tab.
                synchronized (driver.server) {
                    // The approve-all request is recorded but not answered until the lock is
                    // released.
                    approveAll.performClick();
                    ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
                    AppDriver.waitFor(() -> requestsTo(driver.server, "user/acceptFriendRequests") == 1);
                    assertFalse(approveAll.isEnabled());
                    fm.findViewById(R.id.tab_friends).performClick();
                    AppDriver.waitFor(() -> requestsTo(driver.server, "user/getUserList") == 3);
                }
                // Approve-all answered: the Friends tab is asked again and stays.
                awaitLists(driver.server, fm, 4);
                // The Friends tab is the fourth list request, sent after the approve-all answer,
                // and it now includes Cleo.
                assertEquals(fm.findViewById(R.id.grp_friends), visibleGroup(fm));
                assertEquals(List.of("Ann", "Ben", "Cleo"), names(fm));

                fm.findViewById(R.id.tab_pending).performClick();
                awaitLists(driver.server, fm, 5);
                // Returning to the pending tab finds the button enabled again.
                assertTrue(approveAll.isEnabled());
            }
        }
    }

    /**
     * Sorting reorders the Friends tab. "With pending" adds Baker's outgoing requests after the
     * sorted friends and removes them again.
     */
    @Test
    public void sortAndWithPendingChangeTheFriendsList() throws Exception {
        Started.signInBaker();
        try (AppDriver driver = new AppDriver()) {
            GameActivity game = driver.launchGame();
            try (BridgeClient bridge = driver.connectBridge()) {
                FriendsManagerActivity fm = openFromMainMenu(game, bridge);
                awaitLists(driver.server, fm, 1);
                fm.findViewById(R.id.tab_friends).performClick();
                awaitLists(driver.server, fm, 2);
                assertEquals(List.of("Ann", "Ben"), names(fm));

                // Last online: Ben played after Ann.
                ExpandableListView sort = fm.findViewById(R.id.spn_sort_type);
                // The sort options are the children of group 0. They are laid out only after the
                // group is expanded and the looper has run.
                sort.expandGroup(0);
                idle();
                int flat = sort.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1));
                // The option's drawable is passed as the item id. The header shows the same
                // drawable afterward.
                sort.performItemClick(sort.getChildAt(flat), flat, R.drawable.fm_friends_text_last_online);
                assertEquals(List.of("Ben", "Ann"), names(fm));
                idle();
                assertEquals(R.drawable.fm_friends_text_last_online,
                        drawableOf(sort.getChildAt(0).findViewById(R.id.iv_sort_type)));

                // With pending: Baker's outgoing request to Dan joins the list, and leaves it again.
                CheckBox withPending = fm.findViewById(R.id.cb_with_pending);
                // Dan is added last, after the sorted friends.
                withPending.performClick();
                assertEquals(List.of("Ben", "Ann", "Dan"), names(fm));
                withPending.performClick();
                assertEquals(List.of("Ben", "Ann"), names(fm));

                sort.expandGroup(0);
                idle();
                flat = sort.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
                sort.performItemClick(sort.getChildAt(flat), flat, R.drawable.fm_friends_text_a_to_z);
                assertEquals(List.of("Ann", "Ben"), names(fm));
            }
        }
    }

    /**
     * A failed list request shows the server error popup. The screen closes only once the popup is
     * dismissed.
     */
    @Test
    public void aFailedListRequestShowsTheErrorPopupThatClosesTheScreen() throws Exception {
        Started.signInBaker();
        try (AppDriver driver = new AppDriver()) {
            GameActivity game = driver.launchGame();
            try (BridgeClient bridge = driver.connectBridge()) {
                YGMainMenuActivity menu = openMainMenu(game, bridge);
                // The server is stopped after the menu is open, so only the friends list request
                // fails.
                driver.server.stop();
                menu.findViewById(R.id.btn_friend_list).performClick();
                FriendsManagerActivity fm = AppDriver.startActivity(FriendsManagerActivity.class,
                        shadowOf(menu).getNextStartedActivity());
                AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof YGErrorDialog);
                Dialog error = ShadowDialog.getLatestDialog();
                assertTrue(error.isShowing());
                assertEquals(R.drawable.error_msg_server, drawableOf(error.findViewById(R.id.iv_message)));
                // Behind the popup, the empty message shows and the spinner is gone.
                assertEquals(View.VISIBLE, fm.findViewById(R.id.tv_error_message).getVisibility());
                assertEquals(View.GONE, spinner(fm).getVisibility());
                assertFalse(fm.isFinishing());

                error.findViewById(R.id.btn_done).performClick();
                // The screen finishes from work posted to the main thread, so the looper must run
                // first.
                idle();
                assertTrue(fm.isFinishing());
            }
        }
    }
}

package com.telsatia.cakecraze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.ads.AdView;
import com.telsatia.cakecraze.activity.GameActivity;
import com.telsatia.lib.app.AppProfileActivity;
import com.telsatia.lib.app.FeedOverlay;
import com.telsatia.lib.app.FriendsManagerActivity;
import com.telsatia.lib.app.LeaderboardActivity;
import com.telsatia.lib.app.YGMainMenuActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

/** The feed overlay the game opens and closes over itself with showFeeds / hideFeeds. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /** Baker's feeds on the stand-in server, newest first. */
    private static final List<String> SERVER_FEEDS = Arrays.asList(
            "Ben tops the board in Pie Panic!",
            "Cleo wants to be your friend.",
            "Finn is new here. Say hi!",
            "Try Pie Panic from our kitchen!",
            "Ann baked a new record in Picnic!",
            "Welcome to Cake Craze!");

    /**
     * Signed in as Baker, the overlay shows the feed rotator rather than the ads. Only the first
     * five of the six feeds go on the rotator, and every row goes in the expanded list.
     */
    @Test
    public void showFeedsShowsTheServersFeedsAndARowStartsTheScreenItNames() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            // The token is set before the game starts, so the overlay opens already signed in.
            AppDriver.app().getPreferences().setYoinkToken("1000|fb|seed-baker");
            GameActivity game = driver.launchGame();
            try (BridgeClient client = driver.connectBridge()) {
                FeedOverlay overlay = showFeeds(client);
                ViewFlipper rotator = overlay.findViewById(R.id.flipper_feeds);
                // The rotator holds exactly five slides here, so a sixth slide or a change of
                // order fails this check.
                AppDriver.waitFor(() -> SERVER_FEEDS.subList(0, 5).equals(messages(rotator)));
                assertEquals(View.VISIBLE, overlay.findViewById(R.id.grp_feed_rotator).getVisibility());
                assertEquals(View.GONE, overlay.findViewById(R.id.grp_ads_rotator).getVisibility());
                // Each slide's photo is the feed's picture from the server.
                ImageView photo = rotator.getChildAt(0).findViewById(R.id.iv_photo);
                AppDriver.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);
                // The picture is fetched from the server by its own path, not bundled with the
                // app.
                assertTrue(driver.server.lastRequest("img/ben.png") != null);

                overlay.findViewById(R.id.btn_expand_feeds).performClick();
                ListView list = overlay.findViewById(R.id.lv_feeds);
                // Rows start screens from the game activity, so its shadow records the intent.
                clickRow(list, 1);
                Intent started = shadowOf(game).getNextStartedActivity();
                assertEquals(FriendsManagerActivity.class.getName(), started.getComponent().getClassName());
                // Cleo's friend request opens the friends manager on the pending tab.
                assertEquals("pending_request", started.getStringExtra("DefaultListType"));
            }
        }
    }

    /**
     * A row's background and its click must agree. Rows that start a screen get the clickable
     * background, and the others get the default one.
     */
    @Test
    public void eachRowStartsWhatItsActionNamesAndIsMarkedClickableAlike() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            AppDriver.app().getPreferences().setYoinkToken("1000|fb|seed-baker");
            GameActivity game = driver.launchGame();
            try (BridgeClient client = driver.connectBridge()) {
                FeedOverlay overlay = showFeeds(client);
                ListView list = overlay.findViewById(R.id.lv_feeds);
                AppDriver.waitFor(() -> list.getAdapter().getCount() == SERVER_FEEDS.size());
                overlay.findViewById(R.id.btn_expand_feeds).performClick();
                ShadowActivity shadowGame = shadowOf(game);

                // 0: the leaderboard of another app: nothing.
                assertEquals(R.drawable.feed_item_bg_default, clickRow(list, 0));
                // A leaderboard of another app counts as having no action: nothing is started.
                assertNull(shadowGame.getNextStartedActivity());

                // 2: the friends manager on its suggested list.
                assertEquals(R.drawable.feed_item_bg_clickable, clickRow(list, 2));
                Intent started = shadowGame.getNextStartedActivity();
                assertEquals(FriendsManagerActivity.class.getName(), started.getComponent().getClassName());
                assertEquals("suggested", started.getStringExtra("DefaultListType"));

                // 3: another app's profile.
                assertEquals(R.drawable.feed_item_bg_clickable, clickRow(list, 3));
                started = shadowGame.getNextStartedActivity();
                assertEquals(AppProfileActivity.class.getName(), started.getComponent().getClassName());
                // The profile is opened for the app id carried by the feed.
                assertEquals(102, started.getIntExtra("AppId", 0));

                // 4: this app's leaderboard, on that board.
                assertEquals(R.drawable.feed_item_bg_clickable, clickRow(list, 4));
                started = shadowGame.getNextStartedActivity();
                assertEquals(LeaderboardActivity.class.getName(), started.getComponent().getClassName());
                assertEquals(3, started.getIntExtra("LeaderboardType", 0));
                assertEquals(R.layout.leaderboard_screen, started.getIntExtra("LayoutId", 0));
                // The leaderboard is started for a result, so the same launch is also recorded
                // with request code 103.
                assertEquals(103, shadowGame.getNextStartedActivityForResult().requestCode);

                // 5: no action: nothing.
                assertEquals(R.drawable.feed_item_bg_default, clickRow(list, 5));
                assertNull(shadowGame.getNextStartedActivity());
            }
        }
    }

    /**
     * Rows are recycled, so a feed without a photo must reset the image view. Otherwise the
     * previous feed's photo would stay on it.
     */
    @Test
    public void aRowReusedForAFeedWithoutAPhotoDropsThePreviousPhoto() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            AppDriver.app().getPreferences().setYoinkToken("1000|fb|seed-baker");
            driver.launchGame();
            try (BridgeClient client = driver.connectBridge()) {
                FeedOverlay overlay = showFeeds(client);
                ListView list = overlay.findViewById(R.id.lv_feeds);
                AppDriver.waitFor(() -> list.getAdapter().getCount() == SERVER_FEEDS.size());
                // Row 0 (Ben's feed) shows Ben's photo; the list then reuses it for row 5, the
                // welcome feed, which has no photo.
                View row = list.getAdapter().getView(0, null, list);
                // A null convertView gives a fresh row.
                ImageView photo = row.findViewById(R.id.iv_photo);
                // Waits for Ben's real photo rather than the avatar_none placeholder. Only then
                // does the reuse below prove that the photo is replaced.
                AppDriver.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
                        && shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.avatar_none);
                // The adapter reuses the view it is given instead of inflating a new one.
                assertTrue(list.getAdapter().getView(5, row, list) == row);
                assertEquals(SERVER_FEEDS.get(5), ((TextView) row.findViewById(R.id.tv_feed_message)).getText().toString());
                assertEquals(R.drawable.avatar_none, shadowOf(photo.getDrawable()).getCreatedFromResId());
            }
        }
    }

    /**
     * The overlay first fills from its cache, here the bundled feeds on first launch. The server's
     * answer then replaces them.
     */
    @Test
    public void cachedFeedsShowAtOnceAndTheServersReplyThenReplacesThem() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            AppDriver.app().getPreferences().setYoinkToken("1000|fb|seed-baker");
            driver.launchGame();
            try (BridgeClient client = driver.connectBridge()) {
                FeedOverlay overlay;
                ViewFlipper rotator;
                // The stand-in answers one call at a time under its own lock: holding it keeps
                // feeds/listBefore from being answered while the overlay opens.
                synchronized (driver.server) {
                    overlay = showFeeds(client);
                    rotator = overlay.findViewById(R.id.flipper_feeds);
                    // First launch: the feeds bundled in default_feed.
                    assertEquals(Arrays.asList("Welcome to Cake Craze!", "Chef Pat baked a new record at the Picnic!",
                            "Invite your friends and compare scores."), messages(rotator));
                }
                // The lock is released, so the server's feeds arrive and replace the bundled ones.
                AppDriver.waitFor(() -> SERVER_FEEDS.subList(0, 5).equals(messages(rotator)));
                ListView list = overlay.findViewById(R.id.lv_feeds);
                assertEquals(SERVER_FEEDS.size(), list.getAdapter().getCount());
                String time = ((TextView) list.getAdapter().getView(5, null, list).findViewById(R.id.tv_feed_time))
                        .getText().toString();
                // The welcome feed is the oldest, so its time reads in days.
                assertTrue(time, time.matches("\\d+ days ago"));
            }
        }
    }

    /**
     * Finn gets his own text-only feed plus the four feeds for everyone: five rows.
     */
    @Test
    public void aFeedWithoutDataShowsItsMessageAsWrittenAndOpensNothing() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            AppDriver.app().getPreferences().setYoinkToken("1006|fb|seed-finn");
            GameActivity game = driver.launchGame();
            try (BridgeClient client = driver.connectBridge()) {
                FeedOverlay overlay = showFeeds(client);
                ListView list = overlay.findViewById(R.id.lv_feeds);
                // Finn's own text-only feed, newest, above the four feeds for everyone.
                AppDriver.waitFor(() -> list.getAdapter().getCount() == 5);
                overlay.findViewById(R.id.btn_expand_feeds).performClick();

                View row = list.getAdapter().getView(0, null, list);
                assertEquals("Bake-off tonight at 8:00!", ((TextView) row.findViewById(R.id.tv_feed_message)).getText().toString());
                // A feed with no action keeps the default background and starts nothing.
                assertEquals(R.drawable.feed_item_bg_default, clickRow(list, 0));
                assertNull(shadowOf(game).getNextStartedActivity());
            }
        }
    }

    /**
     * Back first closes the expanded list. Only with the list closed does it reach the game.
     */
    @Test
    public void expandShowsTheListAndHideOrBackClosesIt() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            AppDriver.app().getPreferences().setYoinkToken("1000|fb|seed-baker");
            GameActivity game = driver.launchGame();
            try (BridgeClient client = driver.connectBridge()) {
                FeedOverlay overlay = showFeeds(client);
                View list = overlay.findViewById(R.id.grp_feed_list);
                View rotator = overlay.findViewById(R.id.grp_feed_rotator);
                assertEquals(View.GONE, list.getVisibility());

                overlay.findViewById(R.id.btn_expand_feeds).performClick();
                assertEquals(View.VISIBLE, list.getVisibility());
                assertEquals(View.GONE, rotator.getVisibility());
                overlay.findViewById(R.id.btn_hide_feeds).performClick();
                assertEquals(View.GONE, list.getVisibility());
                assertEquals(View.VISIBLE, rotator.getVisibility());

                overlay.findViewById(R.id.btn_expand_feeds).performClick();
                // Back needs both the down and the up event to be acted on.
                overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                assertEquals(View.GONE, list.getVisibility());
                assertEquals(View.VISIBLE, rotator.getVisibility());
                // Closing the list leaves the overlay shown and the game running.
                assertTrue(overlay.isShowing());
                assertFalse(game.isFinishing());

                // With the list closed, Back is the game's: it closes.
                overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                // The list is closed now, so this second Back finishes the game.
                overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                assertTrue(game.isFinishing());
            }
        }
    }

    /**
     * No token is set, so the player is not signed in and the overlay shows ads instead of feeds.
     */
    @Test
    public void aPlayerNotSignedInSeesTheBannerAndItsButtonsOpenTheMainMenu() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            GameActivity game = driver.launchGame();
            try (BridgeClient client = driver.connectBridge()) {
                FeedOverlay overlay = showFeeds(client);
                assertEquals(View.VISIBLE, overlay.findViewById(R.id.grp_ads_rotator).getVisibility());
                assertEquals(View.GONE, overlay.findViewById(R.id.grp_feed_rotator).getVisibility());
                // The ad banner is the first child of the admob_ads container.
                View banner = ((ViewGroup) overlay.findViewById(R.id.admob_ads)).getChildAt(0);
                assertTrue(banner instanceof AdView);
                assertEquals(View.VISIBLE, banner.getVisibility());
                assertEquals(View.GONE, overlay.findViewById(R.id.iv_paid_ads).getVisibility());
                View closeAds = overlay.findViewById(R.id.btn_close_ads);
                // The close button for the ads only appears after a delay, so the test waits for
                // it.
                AppDriver.waitFor(() -> closeAds.getVisibility() == View.VISIBLE);

                Intent mainMenu = null;
                // Both the close button and the logo lead to the main menu, each time as a
                // for-result launch.
                for (int button : new int[] {R.id.btn_close_ads, R.id.iv_main_menu_logo}) {
                    overlay.findViewById(button).performClick();
                    mainMenu = shadowOf(game).getNextStartedActivity();
                    assertEquals(YGMainMenuActivity.class.getName(), mainMenu.getComponent().getClassName());
                    // In the game's own task, so the menu's result comes back when it closes.
                    assertEquals(0, mainMenu.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Reading the for-result record consumes it, so each loop pass checks its own
                    // launch.
                    assertEquals(104, shadowOf(game).getNextStartedActivityForResult().requestCode);
                }

                // Signed in from the main menu: back in the game, the rotator replaces the ads.
                AppDriver.app().getPreferences().setYoinkToken("1000|fb|seed-baker");
                // Robolectric matches the result to the request code recorded for this intent,
                // 104. The token was set first, so the overlay rereads the signed-in state when
                // the result arrives.
                shadowOf(game).receiveResult(mainMenu, Activity.RESULT_OK, null);
                assertEquals(View.VISIBLE, overlay.findViewById(R.id.grp_feed_rotator).getVisibility());
                assertEquals(View.GONE, overlay.findViewById(R.id.grp_ads_rotator).getVisibility());
            }
        }
    }

    @Test
    public void withoutAdsThePaidAdsImageShowsAndOpensTheMainMenu() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            GameActivity game = driver.launchGame();
            // A market where the app shows no ads.
            String pkg = AppDriver.app().getPackageName();
            // The market type is set before the overlay is built, because the overlay reads it
            // when it opens.
            shadowOf(AppDriver.app().getPackageManager()).getInternalMutablePackageInfo(pkg)
                    .applicationInfo.metaData.putString("com.telsatia.pkginfo.market.type", "motoe");
            try (BridgeClient client = driver.connectBridge()) {
                FeedOverlay overlay = showFeeds(client);
                assertEquals(View.VISIBLE, overlay.findViewById(R.id.grp_ads_rotator).getVisibility());
                View paidAds = overlay.findViewById(R.id.iv_paid_ads);
                assertEquals(View.VISIBLE, paidAds.getVisibility());
                // In this market the AdView is hidden, and the paid-ads image takes its place.
                assertEquals(View.GONE, ((ViewGroup) overlay.findViewById(R.id.admob_ads)).getChildAt(0).getVisibility());

                paidAds.performClick();
                Intent started = shadowOf(game).getNextStartedActivity();
                assertEquals(YGMainMenuActivity.class.getName(), started.getComponent().getClassName());
            }
        }
    }

    // ---------------------------------------------------------------------------------------

    private static FeedOverlay showFeeds(BridgeClient client) throws Exception {
        // The overlay appears asynchronously. Checking for a FeedOverlay that is showing skips any
        // other dialog that may be latest.
        client.call("showFeeds");
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof FeedOverlay
                && ShadowDialog.getLatestDialog().isShowing());
        return (FeedOverlay) ShadowDialog.getLatestDialog();
    }

    /**
     * Message texts of the rotator's slides, in slide order.
     */
    private static List<String> messages(ViewFlipper rotator) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rotator.getChildCount(); i++) {
            out.add(((TextView) rotator.getChildAt(i).findViewById(R.id.tv_feed_message)).getText().toString());
        }
        return out;
    }

    /** Clicks a list row as the list would; returns the row's background drawable. */
    private static int clickRow(ListView list, int position) {
        // A fresh row shows the background the adapter sets for this position. performItemClick
        // gets the adapter's item id, as a real tap would pass.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        return shadowOf(row.getBackground()).getCreatedFromResId();
    }
}

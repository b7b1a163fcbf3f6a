package com.telsatia.cakecraze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.telsatia.lib.app.AppProfileActivity;
import com.telsatia.lib.app.FeedOverlay;
import com.telsatia.lib.app.FriendsManagerActivity;
import com.telsatia.lib.app.UserProfileActivity;
import com.telsatia.lib.app.YGMainMenuActivity;
import com.telsatia.lib.app.YGNativeUserFlowActivity;
import com.telsatia.lib.widget.YGGallery;
import com.telsatia.lib.widget.YGGalleryIndicator;
import com.telsatia.lib.ws.model.AppProfileObject;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stub.platform.PlatformServer;

/** The main menu the feed overlay opens: featured apps, Go, My Profile, Friends, Feedback, Join. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * The colour filter Go and the unselected indicator images carry while dimmed.
     */
    static final int DIMMED = 0x80FFFFFF;

    /** Opens the main menu as the player does: the game shows the feed overlay and its logo is tapped. */
    static YGMainMenuActivity openMainMenu(AppDriver driver) throws Exception {
        return AppDriver.startActivity(YGMainMenuActivity.class, mainMenuIntent(driver));
    }

    /** The intent the feed overlay's logo starts the main menu with. */
    static Intent mainMenuIntent(AppDriver driver) throws Exception {
        // The bridge only asks for the overlay; it is closed once the overlay shows.
        try (BridgeClient bridge = driver.connectBridge()) {
            bridge.call("showFeeds");
            AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof FeedOverlay);
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_main_menu_logo).performClick();
        // The intent the game was asked to start; the caller starts the menu with it.
        return Started.next(YGMainMenuActivity.class, driver.game);
    }

    static YGGallery.GalleryAdapter gallery(YGMainMenuActivity menu) {
        return (YGGallery.GalleryAdapter) ((YGGallery) menu.findViewById(R.id.gal_game_gallery)).getAdapter();
    }

    /** The menu once its gallery has loaded (Go enabled). */
    static YGMainMenuActivity loadedMainMenu(AppDriver driver) throws Exception {
        YGMainMenuActivity menu = openMainMenu(driver);
        // Go is enabled only once the gallery has apps, so this never returns for an empty
        // featured list.
        AppDriver.waitFor(() -> menu.findViewById(R.id.btn_go_button).isEnabled());
        return menu;
    }

    static Integer filterColor(ImageView view) {
        // Null when unfiltered. Any filter other than PorterDuffColorFilter throws
        // ClassCastException.
        return view.getColorFilter() == null ? null : ((PorterDuffColorFilter) view.getColorFilter()).getColor();
    }

    static void awaitIndicatorSelected(YGGalleryIndicator indicator, int index) {
        AppDriver.waitFor(() -> {
            // Advances the main looper clock by 50 ms per check, so a delayed indicator update
            // comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return indicator.getChildAt(index).isSelected();
        });
    }

    @Test
    public void galleryShowsTheFeaturedAppsAndGoRunsTheSelectedOnesAction() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            driver.launchGame();
            // Created, before the main looper runs what the gallery's loading posts: Go is dimmed.
            ActivityController<YGMainMenuActivity> controller =
                Robolectric.buildActivity(YGMainMenuActivity.class, mainMenuIntent(driver)).create();
            ImageButton go = controller.get().findViewById(R.id.btn_go_button);
            // Only created, and the looper has not run the gallery's loading, so Go is still
            // dimmed.
            assertEquals(Integer.valueOf(DIMMED), filterColor(go));
            // The same go view is kept; it is checked again once loading ends.
            YGMainMenuActivity menu = controller.start().postCreate(null).resume().visible().get();
            AppDriver.waitFor(() -> go.isEnabled());
            assertNull(go.getColorFilter());
            assertFalse(menu.findViewById(R.id.grp_loading).getVisibility() == View.VISIBLE);

            PlatformServer.Request list = driver.server.lastRequest("app/listCrossSell");
            assertEquals("featured", list.param("type"));
            // The menu asks for up to five featured apps; the server here lists three.
            assertEquals("5", list.param("count"));
            YGGallery.GalleryAdapter apps = gallery(menu);
            assertEquals(3, apps.getCount());
            assertEquals("piepanic", ((AppProfileObject) apps.getItem(0)).getAppName());
            assertEquals("donutdash", ((AppProfileObject) apps.getItem(2)).getAppName());
            YGGalleryIndicator indicator = menu.findViewById(R.id.gal_indicator);
            assertEquals(3, indicator.getChildCount());

            // Each selection reaches the indicator 65 ms after it, unless a later one comes first: the
            // first app's is awaited before the next selection, which would otherwise drop it.
            awaitIndicatorSelected(indicator, 0);
            ((YGGallery) menu.findViewById(R.id.gal_game_gallery)).setSelection(1);
            awaitIndicatorSelected(indicator, 1);
            assertEquals(1, apps.getCurrentPosition());
            // The selected indicator image is undimmed and the others stay dimmed.
            assertNull(filterColor(indicator.getChildAt(1).findViewById(R.id.imgView)));
            assertEquals(Integer.valueOf(DIMMED), filterColor(indicator.getChildAt(0).findViewById(R.id.imgView)));

            go.performClick();
            Intent profile = Started.next(AppProfileActivity.class, menu);
            // Go opens the profile of the selected app; 103 is the app at position 1.
            assertEquals(103, profile.getIntExtra("AppId", 0));
        }
    }

    @Test
    public void featuredAppWithoutImagesStillEndsTheLoading() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            // The one featured app has no image fields; loading must still end.
            driver.server.setCrossSell("featured", "[{\"appid\": 105, \"name\": \"muffinmix\", \"title\": \"Muffin Mix\","
                + " \"package\": \"com.example.muffinmix\"}]");
            driver.launchGame();
            YGMainMenuActivity menu = loadedMainMenu(driver);
            assertEquals(1, gallery(menu).getCount());
            assertFalse(menu.findViewById(R.id.grp_loading).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void emptyFeaturedListLeavesGoDimmed() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            driver.server.setCrossSell("featured", "[]");
            driver.launchGame();
            YGMainMenuActivity menu = openMainMenu(driver);
            YGGallery apps = menu.findViewById(R.id.gal_game_gallery);
            // The adapter is awaited instead of Go, because Go never enables with no apps.
            AppDriver.waitFor(() -> apps.getAdapter() != null);
            assertEquals(0, apps.getAdapter().getCount());
            ImageButton go = menu.findViewById(R.id.btn_go_button);
            assertFalse(go.isEnabled());
            assertEquals(Integer.valueOf(DIMMED), filterColor(go));
            assertEquals(0, ((YGGalleryIndicator) menu.findViewById(R.id.gal_indicator)).getChildCount());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void signedInPlayerOpensMyProfileAndFriends() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            Started.signInBaker();
            driver.launchGame();
            YGMainMenuActivity menu = loadedMainMenu(driver);
            assertTrue(menu.findViewById(R.id.btn_profile).isEnabled());
            assertTrue(menu.findViewById(R.id.btn_friend_list).isEnabled());
            // Join is hidden for a signed-in player.
            assertFalse(menu.findViewById(R.id.btn_join).getVisibility() == View.VISIBLE);

            // The menu's own feed overlay shows over it; a tap passes through where the overlay takes none.
            Dialog overlay = ShadowDialog.getLatestDialog();
            assertTrue(overlay instanceof FeedOverlay && overlay.isShowing());
            // The menu's buttons must take taps through the overlay's empty areas.
            AppDriver.tapCentre(menu.findViewById(R.id.btn_profile), overlay);
            Started.next(UserProfileActivity.class, menu);
            AppDriver.tapCentre(menu.findViewById(R.id.btn_friend_list), overlay);
            // Friends opens on the suggested list.
            assertEquals("suggested", Started.next(FriendsManagerActivity.class, menu).getStringExtra("DefaultListType"));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void playerNotSignedInHasNoProfileAndJoinsThroughTheUserFlow() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            driver.launchGame();
            YGMainMenuActivity menu = loadedMainMenu(driver);
            ImageButton profile = menu.findViewById(R.id.btn_profile);
            assertFalse(profile.isEnabled());
            // A disabled profile button also shows the disabled drawable.
            assertEquals(R.drawable.mainmenu_btn_profile_disabled, shadowOf(profile.getDrawable()).getCreatedFromResId());
            assertFalse(menu.findViewById(R.id.btn_friend_list).isEnabled());
            assertEquals(View.VISIBLE, menu.findViewById(R.id.btn_join).getVisibility());

            // No overlay is passed here.
            AppDriver.tapCentre(menu.findViewById(R.id.btn_join), null);
            Started.next(YGNativeUserFlowActivity.class, menu);
            AppDriver.tapCentre(menu.findViewById(R.id.btn_feedback), null);
            // Feedback works without signing in.
            Started.nextWithAction(Intent.ACTION_SENDTO, menu);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void feedbackOpensAnEmailAndCloseAndBackFinish() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            Started.signInBaker();
            driver.launchGame();
            YGMainMenuActivity menu = loadedMainMenu(driver);
            AppDriver.tapCentre(menu.findViewById(R.id.btn_feedback), ShadowDialog.getLatestDialog());
            Intent mail = Started.nextWithAction(Intent.ACTION_SENDTO, menu);
            assertEquals("mailto:support@prod.platform.example", mail.getDataString());
            // The subject carries the signed-in player's name.
            assertEquals("Cake Craze feedback from Baker", mail.getStringExtra(Intent.EXTRA_SUBJECT));
            assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App: Cake Craze"));

            menu.findViewById(R.id.btn_close_button).performClick();
            assertTrue(menu.isFinishing());

            // A fresh menu, since the first is finishing.
            YGMainMenuActivity again = loadedMainMenu(driver);
            again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(again.isFinishing());
        }
    }
}

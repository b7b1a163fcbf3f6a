package com.telsatia.cakecraze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.telsatia.lib.app.AppProfileActivity;
import com.telsatia.lib.app.YGMainMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The cross-sell profile of another app, opened by the main menu's Go on a featured app. */
@RunWith(RobolectricTestRunner.class)
public class AppProfileTest {

    /**
     * The id must be in the profile's layout; a missing view throws before its visibility is read.
     */
    static boolean shown(AppProfileActivity profile, int id) {
        return profile.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void appProfileShowsTheAppAndItsMarketButtonStartsTheMarketIntent() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            driver.launchGame();
            YGMainMenuActivity menu = MainMenuTest.loadedMainMenu(driver);
            menu.findViewById(R.id.btn_go_button).performClick();
            AppProfileActivity profile = AppDriver.startActivity(AppProfileActivity.class,
                Started.next(AppProfileActivity.class, menu));
            // The featured app's id goes to the server as appid.
            assertEquals("102", driver.server.lastRequest("app/getCrossSell").param("appid"));
            AppDriver.assertUncovered(profile.findViewById(R.id.iv_android));

            // the images report first; the loading message stays until the description page has loaded too
            WebView page = profile.findViewById(R.id.wv_desc);
            ShadowWebView engine = shadowOf(page);
            int[] images = {R.id.iv_bg, R.id.iv_title, R.id.iv_footer_bg_app, R.id.iv_desc_bg_app};
            // The four images and the page load in no set order, so all are waited for together.
            AppDriver.waitFor(() -> {
                for (int id : images) {
                    if (((ImageView) profile.findViewById(id)).getDrawable() == null) {
                        return false;
                    }
                }
                return engine.getLastLoadedUrl() != null;
            });
            assertEquals(driver.server.getBaseUrl() + "/pages/apps/desc.html", engine.getLastLoadedUrl());
            assertTrue(shown(profile, R.id.grp_loading_message));

            // The web view shadow never finishes a load, so the test ends it here. This is the
            // call that hides the loading message.
            engine.getWebViewClient().onPageFinished(page, engine.getLastLoadedUrl());
            assertTrue(!shown(profile, R.id.grp_loading_message));
            assertTrue(shown(profile, R.id.wv_desc));
            assertTrue(shown(profile, R.id.iv_title));
            assertTrue(shown(profile, R.id.btn_market));

            profile.findViewById(R.id.btn_market).performClick();
            Intent market = Started.nextWithAction(Intent.ACTION_VIEW, profile);
            assertEquals("market://details?id=com.example.piepanic", market.getDataString());
        }
    }
}

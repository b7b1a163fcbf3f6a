package com.telsatia.cakecraze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsatia.lib.app.UserProfileActivity;
import com.telsatia.lib.app.YGMainMenuActivity;
import com.telsatia.lib.widget.SelectPhotoDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.platform.PlatformServer;

/** The player profile the main menu's My Profile opens: the player, the last played app, editing. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {

    /** Signs Baker in, opens the main menu and its My Profile, and waits for the profile to load. */
    static UserProfileActivity openProfile(AppDriver driver) throws Exception {
        // Signed in before the game launches, so the menu and profile open for Baker.
        Started.signInBaker();
        return openOwnProfile(driver);
    }

    /** Opens the signed-in player's My Profile from the main menu and waits for it to load. */
    static UserProfileActivity openOwnProfile(AppDriver driver) throws Exception {
        driver.launchGame();
        YGMainMenuActivity menu = MainMenuTest.loadedMainMenu(driver);
        menu.findViewById(R.id.btn_profile).performClick();
        // Robolectric only records started activities, so the profile is started by hand from the
        // intent the menu sent.
        UserProfileActivity profile = AppDriver.startActivity(UserProfileActivity.class,
            Started.next(UserProfileActivity.class, menu));
        // Edit enabled and the app text filled mean both loads, the player and the last played
        // app, are done; tests asserting on user/view or app/details rely on this wait.
        AppDriver.waitFor(() -> profile.findViewById(R.id.btn_edit).isEnabled()
            && text(profile, R.id.tv_app_text).length() > 0);
        return profile;
    }

    static String text(UserProfileActivity profile, int id) {
        // getText returns a CharSequence; String.valueOf gives plain text for comparison.
        return String.valueOf(((TextView) profile.findViewById(id)).getText());
    }

    static boolean shown(UserProfileActivity profile, int id) {
        return profile.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void playerWithoutAPhotoSeesTheNoPhotoAvatarAlsoWhileEditing() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            // Signed in with a Facebook account new to the server, which has no photo for it.
            AppDriver.app().getPreferences().setYoinkToken("2000|fb|new-player");
            UserProfileActivity profile = openOwnProfile(driver);
            ImageView photo = profile.findViewById(R.id.iv_user_photo);
            // getCreatedFromResId tells which drawable resource the image came from.
            assertEquals(R.drawable.avatar_none, shadowOf(photo.getDrawable()).getCreatedFromResId());

            profile.findViewById(R.id.btn_edit).performClick();
            assertTrue(shown(profile, R.id.et_nickname));
            // Entering edit mode must not replace the no-photo avatar.
            assertEquals(R.drawable.avatar_none, shadowOf(photo.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void profileShowsTheServersPlayerAndASavedNicknameReachesServerAndLocalPlayer() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            UserProfileActivity profile = openProfile(driver);
            // The player id sent is the one signInBaker stored.
            assertEquals("1000", driver.server.lastRequest("user/view").param("yid"));
            assertEquals("Baker", text(profile, R.id.tv_nickname));
            // The photo loads separately from the profile, so its request is checked only after a
            // drawable appears.
            AppDriver.waitFor(() -> ((ImageView) profile.findViewById(R.id.iv_user_photo)).getDrawable() != null);
            assertTrue(driver.server.lastRequest("img/baker.png") != null);
            assertEquals("101", driver.server.lastRequest("app/details").param("appid"));
            assertEquals("Cake Craze", text(profile, R.id.tv_app_text));

            profile.findViewById(R.id.btn_edit).performClick();
            assertTrue(shown(profile, R.id.et_nickname));
            ((EditText) profile.findViewById(R.id.et_nickname)).setText("Chef Baker");
            profile.findViewById(R.id.btn_save).performClick();
            // The Edit button showing again marks the end of the save, whether it succeeded or
            // failed.
            AppDriver.waitFor(() -> shown(profile, R.id.btn_edit));

            PlatformServer.Request update = driver.server.lastRequest("user/update");
            // The new nickname travels as display_name inside the JSON in the data parameter.
            assertEquals("Chef Baker", new JSONObject(update.param("data")).getString("display_name"));
            assertEquals("Chef Baker", text(profile, R.id.tv_nickname));
            // Both the in-memory player and the saved one must carry the new nickname.
            assertEquals("Chef Baker", AppDriver.app().getPlayer().getNickname());
            assertEquals("Chef Baker", AppDriver.app().getPreferences().loadPlayer().getNickname());
        }
    }

    @Test
    public void lastPlayedAppsButtonRunsItsAction() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            UserProfileActivity profile = openProfile(driver);
            profile.findViewById(R.id.btn_market).performClick();
            Intent market = Started.nextWithAction(Intent.ACTION_VIEW, profile);
            assertEquals("market://details?id=com.telsatia.cakecraze", market.getDataString());
        }
    }

    @Test
    public void nicknameOutsideFourToSixteenCharactersShowsTheErrorMark() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            UserProfileActivity profile = openProfile(driver);
            profile.findViewById(R.id.btn_edit).performClick();
            EditText nickname = profile.findViewById(R.id.et_nickname);
            View save = profile.findViewById(R.id.btn_save);

            // "Bak" has 3 characters and "Baker the Bakerer" 17, both outside 4 to 16; "Bake" has
            // 4 and is accepted.
            nickname.setText("Bak");
            assertTrue(shown(profile, R.id.iv_nickname_error));
            assertFalse(save.isEnabled());
            nickname.setText("Baker the Bakerer");
            assertTrue(shown(profile, R.id.iv_nickname_error));
            assertFalse(save.isEnabled());
            nickname.setText("Bake");
            assertFalse(shown(profile, R.id.iv_nickname_error));
            assertTrue(save.isEnabled());
        }
    }

    @Test
    public void cancelWithChangesAsksThroughTheExitPopup() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            UserProfileActivity profile = openProfile(driver);
            profile.findViewById(R.id.btn_edit).performClick();
            ((EditText) profile.findViewById(R.id.et_nickname)).setText("Chef Baker");
            profile.findViewById(R.id.btn_cancel).performClick();

            Dialog popup = ShadowDialog.getLatestDialog();
            assertTrue(popup.isShowing());
            assertTrue(shown(profile, R.id.et_nickname));
            // No discards the change: the profile leaves edit mode with the old nickname and sends
            // no update.
            popup.findViewById(R.id.btn_no).performClick();

            assertFalse(popup.isShowing());
            assertTrue(shown(profile, R.id.tv_nickname));
            assertEquals("Baker", text(profile, R.id.tv_nickname));
            // lastRequest gives null when no such request was made.
            assertNull(driver.server.lastRequest("user/update"));
        }
    }

    @Test
    public void exitPopupDismissedWithBackComesAgainOnTheNextCancel() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            UserProfileActivity profile = openProfile(driver);
            profile.findViewById(R.id.btn_edit).performClick();
            ((EditText) profile.findViewById(R.id.et_nickname)).setText("Chef Baker");
            profile.findViewById(R.id.btn_cancel).performClick();
            Dialog popup = ShadowDialog.getLatestDialog();
            assertTrue(popup.isShowing());
            // Back on the popup.
            popup.onBackPressed();
            AppDriver.waitFor(() -> !popup.isShowing());
            assertTrue(shown(profile, R.id.et_nickname));

            profile.findViewById(R.id.btn_cancel).performClick();
            Dialog again = ShadowDialog.getLatestDialog();
            // Each cancel shows a new popup instance; the one dismissed with Back is not shown
            // again.
            assertTrue(again != popup && again.isShowing());
            again.findViewById(R.id.btn_no).performClick();
            assertTrue(shown(profile, R.id.tv_nickname));
        }
    }

    @Test
    public void failedSaveShowsTheOldNicknameAndTheChangeIsStillUnsaved() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            UserProfileActivity profile = openProfile(driver);
            profile.findViewById(R.id.btn_edit).performClick();
            ((EditText) profile.findViewById(R.id.et_nickname)).setText("Chef Baker");
            // With the server stopped the save request fails.
            driver.server.stop();
            profile.findViewById(R.id.btn_save).performClick();
            AppDriver.waitFor(() -> shown(profile, R.id.btn_edit));
            assertEquals("Baker", text(profile, R.id.tv_nickname));
            // A failed save leaves the local player unchanged as well as the screen.
            assertEquals("Baker", AppDriver.app().getPlayer().getNickname());

            // Made again, the change asks before it is dropped.
            profile.findViewById(R.id.btn_edit).performClick();
            ((EditText) profile.findViewById(R.id.et_nickname)).setText("Chef Baker");
            profile.findViewById(R.id.btn_cancel).performClick();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void photoChosenInTheSelectPhotoDialogIsSaved() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            UserProfileActivity profile = openProfile(driver);
            profile.findViewById(R.id.btn_edit).performClick();
            profile.findViewById(R.id.iv_user_photo).performClick();

            SelectPhotoDialog dialog = (SelectPhotoDialog) ShadowDialog.getLatestDialog();
            GridView grid = dialog.findViewById(R.id.gv_selection);
            // Four cells means the whole default picture list has loaded; the loading group must
            // be hidden by then.
            AppDriver.waitFor(() -> grid.getChildCount() == 4);
            assertFalse(dialog.findViewById(R.id.grp_sad_loading).getVisibility() == View.VISIBLE);
            // Position 2 is the third picture, the one whose URL ends in pic_pie.png as checked
            // below.
            grid.performItemClick(grid.getChildAt(2), 2, grid.getItemIdAtPosition(2));
            dialog.findViewById(R.id.btn_okay).performClick();
            assertFalse(dialog.isShowing());
            assertTrue(profile.findViewById(R.id.btn_save).isEnabled());

            profile.findViewById(R.id.btn_save).performClick();
            AppDriver.waitFor(() -> shown(profile, R.id.btn_edit));
            // The saved photo URL is absolute, under the server's base URL.
            String pie = driver.server.getBaseUrl() + "/img/pic_pie.png";
            assertEquals(pie, new JSONObject(driver.server.lastRequest("user/update").param("data")).getString("profile_pic"));
            assertEquals(pie, AppDriver.app().getPlayer().getPhotoUrl1());
        }
    }

    @Test
    public void photoCheckedFurtherDownTheGridIsTheOneHandedOver() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            // Eighteen pictures: six rows of three, more than the grid shows at once.
            StringBuilder pics = new StringBuilder("[");
            for (int i = 0; i < 18; i++) {
                // Builds a JSON array of 18 quoted URLs; the server swaps {base} for its base URL,
                // as the final assertion expects.
                pics.append(i == 0 ? "" : ",").append("\"{base}/img/pic_").append(i).append(".png\"");
            }
            driver.server.setProfilePics(pics.append("]").toString());
            UserProfileActivity profile = openProfile(driver);
            profile.findViewById(R.id.btn_edit).performClick();
            profile.findViewById(R.id.iv_user_photo).performClick();

            SelectPhotoDialog dialog = (SelectPhotoDialog) ShadowDialog.getLatestDialog();
            GridView grid = dialog.findViewById(R.id.gv_selection);
            // Once the grid fills, the first picture is checked.
            AppDriver.waitFor(() -> grid.getChildCount() > 0 && ((Checkable) grid.getChildAt(0)).isChecked());
            // The player scrolls two rows down and checks the second picture of the row on top.
            grid.scrollListBy(2 * (grid.getChildAt(3).getTop() - grid.getChildAt(0).getTop()));
            assertEquals(6, grid.getFirstVisiblePosition());
            // After the scroll, child 1 shows position 7, so the click uses the adapter position
            // rather than the child index.
            grid.performItemClick(grid.getChildAt(1), 7, grid.getItemIdAtPosition(7));
            AppDriver.waitFor(() -> true);
            // Position 7 minus first visible position 6 gives child index 1.
            View checked = grid.getChildAt(7 - grid.getFirstVisiblePosition());
            assertTrue(((Checkable) checked).isChecked());
            // Exactly one visible cell may be checked; a recycled view that kept an old check
            // fails here.
            for (int i = 0; i < grid.getChildCount(); i++) {
                assertEquals(grid.getChildAt(i) == checked, ((Checkable) grid.getChildAt(i)).isChecked());
            }
            // Waits for the picture's bitmap, so the drawable handed to the profile is the loaded
            // one.
            AppDriver.waitFor(() -> ((ImageView) checked.findViewById(R.id.iv_image)).getDrawable() instanceof BitmapDrawable);

            dialog.findViewById(R.id.btn_okay).performClick();
            assertFalse(dialog.isShowing());
            // The profile must show the same drawable instance the checked cell holds.
            assertSame(((ImageView) checked.findViewById(R.id.iv_image)).getDrawable(),
                ((ImageView) profile.findViewById(R.id.iv_user_photo)).getDrawable());
            profile.findViewById(R.id.btn_save).performClick();
            AppDriver.waitFor(() -> shown(profile, R.id.btn_edit));
            // pic_7 follows the adapter position picked, not the child index 1.
            assertEquals(driver.server.getBaseUrl() + "/img/pic_7.png",
                new JSONObject(driver.server.lastRequest("user/update").param("data")).getString("profile_pic"));
        }
    }
}

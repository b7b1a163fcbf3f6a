package com.telsatia.cakecraze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telsatia.lib.app.YGInviteActivity;
import com.telsatia.lib.app.YGNativeUserFlowActivity;
import com.telsatia.lib.widget.ContactListView;
import com.telsatia.lib.widget.InviteDialog;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.platform.PlatformServer;

/** The invite screen the game opens with showInvite: platform friends, e-mail and SMS. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    /**
     * Given to ContactsFixture.add in place of the number or address list, for a contact with none
     * of that kind.
     */
    static final Object[] NONE = new Object[0];
    /**
     * Set as the token to sign the player in; the friends list and its count rely on it.
     */
    static final String BAKER = "1000|fb|seed-baker";

    /** The intent inside the next chooser the app started. */
    static Intent chosen(Activity from) {
        // The chooser wraps the real send intent in EXTRA_INTENT; the assertions check the wrapped
        // one.
        return Started.nextWithAction(Intent.ACTION_CHOOSER, from).getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Opens the invite screen as the game does: a showInvite frame on the bridge. */
    static YGInviteActivity openInvite(AppDriver driver, String type) throws Exception {
        try (BridgeClient bridge = driver.connectBridge()) {
            // A null type sends showInvite with no type, which opens the choice screen. "0" opens
            // the e-mail list, "1" the SMS list and "2" the platform friends.
            if (type == null) {
                bridge.call("showInvite");
            } else {
                bridge.call("showInvite", "type", type);
            }
            // Robolectric only records started intents, so the invite screen is built here from
            // the one the game started.
            return AppDriver.startActivity(YGInviteActivity.class, Started.next(YGInviteActivity.class, driver.game));
        }
    }

    /** The contact list once it shows count rows. */
    static ContactListView rows(Activity invite, int count) {
        ContactListView list = invite.findViewById(R.id.lv_contact_list);
        // Both counts are needed: the adapter can hold the rows before the list has laid them out,
        // and getChildAt needs laid-out children.
        AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count
            && list.getChildCount() == count);
        return list;
    }

    static String text(View root, int id) {
        // String.valueOf turns the CharSequence from getText into a String so equals can compare
        // it.
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    static String bubble(Activity invite, int id) {
        return text(invite.findViewById(id), R.id.tv_count_bubble_text);
    }

    @Test
    public void friendsInviteReachesTheServer() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            ContactsFixture.install();
            AppDriver.app().getPreferences().setYoinkToken(BAKER);
            driver.launchGame();
            YGInviteActivity invite = openInvite(driver, "2");
            rows(invite, 2);
            invite.findViewById(R.id.btn_select_all).performClick();
            invite.findViewById(R.id.btn_send).performClick();
            // Waits for both the feeds/add request and the popup shown after sending.
            AppDriver.waitFor(() -> driver.server.lastRequest("feeds/add") != null
                && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

            JSONObject data = new JSONObject(driver.server.lastRequest("feeds/add").param("data"));
            assertEquals("gameInvite", data.getString("type"));
            // Select all picked both friends, so both yids are sent in list order.
            assertEquals("[1001,1002]", data.getJSONArray("yid").toString());
            ImageView popup = ShadowDialog.getLatestDialog().findViewById(R.id.iv_bg);
            assertEquals(R.drawable.invite_bg_pop, shadowOf(popup.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void emailInviteStartsTheChooserWithTheSelectedAddress() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            ContactsFixture.install();
            ContactsFixture.add("Ann", "Brown", NONE, new Object[] {"ann@example.com", 1});
            ContactsFixture.add("Carl", "Diaz", new Object[] {"5550199", Phone.TYPE_MOBILE}, NONE);
            ContactsFixture.add("Dora", "Evans", NONE, new Object[] {"dora@example.com", 1});
            driver.launchGame();
            YGInviteActivity invite = openInvite(driver, "0");
            // Carl has no e-mail address, so the e-mail list has two rows: Ann and Dora.
            ContactListView list = rows(invite, 2);
            View dora = list.getChildAt(1);
            // Waits until the second row is bound to Dora before tapping it.
            AppDriver.waitFor(() -> text(dora, R.id.tv_display_subdata).equals("dora@example.com"));
            dora.performClick();
            invite.findViewById(R.id.btn_send).performClick();

            Intent send = chosen(invite);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            // Only the tapped contact is in BCC, though Ann is listed too.
            assertEquals("[dora@example.com]", Arrays.toString(send.getStringArrayExtra(Intent.EXTRA_BCC)));
            assertEquals("Play Cake Craze with me!", send.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals("I am playing Cake Craze. Get it here: https://prod.platform.example/invite/cakecraze/goog/email",
                send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void smsInviteStartsSmstoWithTheSelectedNumber() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            ContactsFixture.install();
            ContactsFixture.add("Ann", "Brown", NONE, new Object[] {"ann@example.com", 1});
            ContactsFixture.add("Carl", "Diaz", new Object[] {"5550199", Phone.TYPE_MOBILE}, NONE);
            driver.launchGame();
            YGInviteActivity invite = openInvite(driver, "1");
            // Carl is the only contact with a number, so the SMS list has a single row.
            rows(invite, 1).getChildAt(0).performClick();
            invite.findViewById(R.id.btn_send).performClick();

            Intent sms = chosen(invite);
            assertEquals(Intent.ACTION_SENDTO, sms.getAction());
            assertEquals("smsto:5550199;", sms.getData().toString());
            assertEquals("Play Cake Craze with me: https://prod.platform.example/invite/cakecraze/goog/sms",
                sms.getStringExtra("sms_body"));
        }
    }

    @Test
    public void contactWithSeveralNumbersIsAskedWhichOne() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            ContactsFixture.install();
            // Numbers come as value and type pairs: a home and a mobile number for one contact.
            ContactsFixture.add("Eli", "Ford", new Object[] {"5550111", Phone.TYPE_HOME, "5550122", Phone.TYPE_MOBILE}, NONE);
            driver.launchGame();
            YGInviteActivity invite = openInvite(driver, "1");
            ContactListView list = rows(invite, 1);
            View eli = list.getChildAt(0);
            eli.performClick();

            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof InviteDialog);
            // Tapping a contact with several numbers asks first; the row stays unchecked until a
            // number is picked.
            assertFalse(list.isItemChecked(0));
            assertEquals("Eli Ford", text(dialog.findViewById(android.R.id.content), R.id.tv_name));
            ListView choices = ((InviteDialog) dialog).getListView();
            AppDriver.waitFor(() -> choices.getChildCount() == 2);
            assertEquals("Mobile 5550122", text(choices.getChildAt(1), R.id.tv_btn_text));
            // The pick goes through the button inside the choice row, not through a tap on the
            // row.
            choices.getChildAt(1).findViewById(R.id.btn_item).performClick();

            assertFalse(dialog.isShowing());
            assertTrue(list.isItemChecked(0));
            // The row then shows the chosen number, and only that number goes into the smsto URI.
            AppDriver.waitFor(() -> text(eli, R.id.tv_display_subdata).equals("5550122"));
            invite.findViewById(R.id.btn_send).performClick();
            assertEquals("smsto:5550122;", chosen(invite).getData().toString());
        }
    }

    @Test
    public void sendingWithNoneSelectedShowsTheToast() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            ContactsFixture.install();
            ContactsFixture.add("Ann", "Brown", NONE, new Object[] {"ann@example.com", 1});
            driver.launchGame();
            YGInviteActivity invite = openInvite(driver, "0");
            ContactListView list = rows(invite, 1);
            list.getChildAt(0).performClick();
            // The second tap unchecks the row again, leaving nothing selected.
            list.getChildAt(0).performClick();
            invite.findViewById(R.id.btn_send).performClick();

            assertEquals(invite.getString(R.string.invite_error_toast), ShadowToast.getTextOfLatestToast());
            // With nothing selected, the toast shows and no chooser is started.
            assertNull(shadowOf(invite).getNextStartedActivity());
        }
    }

    @Test
    public void choiceScreenCountsAndBackAndClose() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            ContactsFixture.install();
            ContactsFixture.add("Ann", "Brown", NONE, new Object[] {"ann@example.com", 1});
            ContactsFixture.add("Dora", "Evans", NONE, new Object[] {"dora@example.com", 1});
            AppDriver.app().getPreferences().setYoinkToken(BAKER);
            driver.launchGame();
            YGInviteActivity invite = openInvite(driver, null);
            View choice = invite.findViewById(R.id.grp_choice_wrapper);
            assertEquals(View.VISIBLE, choice.getVisibility());
            // Signed in: two platform friends, two e-mail contacts and no numbers.
            AppDriver.waitFor(() -> bubble(invite, R.id.grp_nom_count).equals("2")
                && bubble(invite, R.id.grp_email_count).equals("2") && bubble(invite, R.id.grp_sms_count).equals("0"));
            PlatformServer.Request friends = driver.server.lastRequest("user/getUserList");
            assertEquals("[\"friend\"]", friends.param("types"));
            assertTrue(invite.findViewById(R.id.btn_choice_email).isEnabled());
            // A count of zero disables its choice button.
            assertFalse(invite.findViewById(R.id.btn_choice_sms).isEnabled());

            // a list, then Back to the choice screen
            invite.findViewById(R.id.btn_choice_email).performClick();
            rows(invite, 2);
            AppDriver.assertUncovered(invite.findViewById(R.id.iv_title));
            AppDriver.assertUncovered(invite.findViewById(R.id.tv_count));
            assertEquals(View.VISIBLE, invite.findViewById(R.id.grp_friend_wrapper).getVisibility());
            assertFalse(choice.getVisibility() == View.VISIBLE);
            invite.findViewById(R.id.btn_back).performClick();
            assertEquals(View.VISIBLE, choice.getVisibility());
            assertFalse(invite.findViewById(R.id.grp_friend_wrapper).getVisibility() == View.VISIBLE);
            // Back returns to the choice screen without finishing; only close finishes it.
            assertFalse(invite.isFinishing());

            invite.findViewById(R.id.btn_close_button).performClick();
            assertTrue(invite.isFinishing());
        }
    }

    @Test
    public void smsListOpenedWhileABackedOutEmailListStillLoadsShowsOnlyNumbers() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            ContactsFixture.install();
            ContactsFixture.add("Ann", "Brown", NONE, new Object[] {"ann@example.com", 1});
            ContactsFixture.add("Carl", "Diaz", new Object[] {"5550199", Phone.TYPE_MOBILE}, NONE);
            driver.launchGame();
            YGInviteActivity invite = openInvite(driver, null);
            AppDriver.waitFor(() -> invite.findViewById(R.id.btn_choice_email).isEnabled()
                && invite.findViewById(R.id.btn_choice_sms).isEnabled());

            // The phone's contacts answer slowly: the e-mail list is still loading when the
            // player backs out of it and opens the SMS list.
            ContactsFixture.slowEmails = new CountDownLatch(1);
            invite.findViewById(R.id.btn_choice_email).performClick();
            // The e-mail list's lookup has begun and now waits on slowEmails.
            AppDriver.waitFor(() -> ContactsFixture.emailLookups.get() == 1);
            invite.findViewById(R.id.btn_back).performClick();
            invite.findViewById(R.id.btn_choice_sms).performClick();
            // Leaves the SMS list time to load while the e-mail lookup is still held by the latch.
            Thread.sleep(500);
            ContactsFixture.slowEmails.countDown();
            // Once released, the held lookup finishes; the count reaching 2 marks that before the
            // list is checked.
            AppDriver.waitFor(() -> ContactsFixture.emailLookups.get() == 2);
            // Gives the late e-mail result time to reach the list. Had it replaced the SMS rows,
            // Ann would show and the checks below would fail.
            Thread.sleep(100);

            ContactListView list = rows(invite, 1);
            assertEquals("Carl Diaz", text(list.getChildAt(0), R.id.tv_display_name));
        }
    }

    @Test
    public void playerNotSignedInJoinsAndComesBackToTheFriends() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            ContactsFixture.install();
            driver.launchGame();
            YGInviteActivity invite = openInvite(driver, null);
            // Without a token, the player has no friends to count.
            AppDriver.waitFor(() -> bubble(invite, R.id.grp_nom_count).equals("0"));
            invite.findViewById(R.id.btn_choice_nom).performClick();
            assertEquals(View.VISIBLE, invite.findViewById(R.id.grp_empty_wrapper).getVisibility());
            // The friend list is not requested while the player is not signed in.
            assertNull(driver.server.lastRequest("user/getUserList"));

            invite.findViewById(R.id.btn_join_now).performClick();
            Intent flow = Started.next(YGNativeUserFlowActivity.class, invite);
            // the user flow signs the player in and returns
            AppDriver.app().getPreferences().setYoinkToken(BAKER);
            shadowOf(invite).receiveResult(flow, Activity.RESULT_OK, null);

            rows(invite, 2);
            assertEquals(View.VISIBLE, invite.findViewById(R.id.grp_friend_wrapper).getVisibility());
            assertFalse(invite.findViewById(R.id.grp_empty_wrapper).getVisibility() == View.VISIBLE);
        }
    }
}

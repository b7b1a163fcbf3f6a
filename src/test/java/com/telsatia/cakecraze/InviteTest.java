package com.telsatia.cakecraze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.telsatia.cakecraze.activity.GameActivity;
import com.telsatia.lib.app.YGInviteActivity;
import com.telsatia.lib.widget.ContactListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    /** The next activity the app started for the given class (others started before it are skipped). */
    static Intent started(Class<? extends Activity> type, Activity from) {
        Intent[] got = new Intent[1];
        AppDriver.waitFor(() -> {
            Intent i;
            while ((i = shadowOf(from).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                    got[0] = i;
                    return true;
                }
            }
            return false;
        });
        return got[0];
    }

    /** Opens the invite screen the way the game does: a showInvite frame on the bridge. */
    static YGInviteActivity openInvite(AppDriver driver, BridgeClient bridge, String type) throws Exception {
        if (type == null) {
            bridge.call("showInvite");
        } else {
            bridge.call("showInvite", "type", type);
        }
        return AppDriver.startActivity(YGInviteActivity.class, started(YGInviteActivity.class, driver.game));
    }

    /** The next implicit intent the app started. */
    static Intent startedImplicit(Activity from) {
        Intent[] got = new Intent[1];
        AppDriver.waitFor(() -> {
            Intent i;
            while ((i = shadowOf(from).getNextStartedActivity()) != null) {
                if (i.getComponent() == null) {
                    got[0] = i;
                    return true;
                }
            }
            return false;
        });
        return got[0];
    }

    /** The list's rows once it shows count of them. */
    static ContactListView rows(Activity invite, int count) {
        ContactListView list = invite.findViewById(R.id.lv_contact_list);
        AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count
            && list.getChildCount() == count);
        return list;
    }

    static final Object[] NONE = new Object[0];

    @Test
    public void emailInviteStartsTheChooserWithTheSelectedAddress() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            ContactsFixture.install();
            ContactsFixture.add("Ann", "Brown", NONE, new Object[] {"ann@example.com", 1});
            ContactsFixture.add("Carl", "Diaz", new Object[] {"5550199", 2}, NONE);
            ContactsFixture.add("Dora", "Evans", NONE, new Object[] {"dora@example.com", 1});
            driver.launchGame();
            try (BridgeClient bridge = driver.connectBridge()) {
                YGInviteActivity invite = openInvite(driver, bridge, "0");
                ContactListView list = rows(invite, 2);
                list.getChildAt(1).performClick();
                invite.findViewById(R.id.btn_send).performClick();
                Intent chooser = startedImplicit(invite);
                assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
                Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(Intent.ACTION_SEND, send.getAction());
                assertEquals("[dora@example.com]", java.util.Arrays.toString(send.getStringArrayExtra(Intent.EXTRA_BCC)));
                assertEquals("Play Cake Craze with me!", send.getStringExtra(Intent.EXTRA_SUBJECT));
                assertEquals("I am playing Cake Craze. Get it here: https://prod.platform.example/invite/cakecraze/goog/email",
                    send.getStringExtra(Intent.EXTRA_TEXT));
            }
        }
    }

    @Test
    public void smsInviteStartsSmstoWithTheSelectedNumber() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            ContactsFixture.install();
            ContactsFixture.add("Ann", "Brown", NONE, new Object[] {"ann@example.com", 1});
            ContactsFixture.add("Carl", "Diaz", new Object[] {"5550199", 2}, NONE);
            driver.launchGame();
            try (BridgeClient bridge = driver.connectBridge()) {
                YGInviteActivity invite = openInvite(driver, bridge, "1");
                ContactListView list = rows(invite, 1);
                list.getChildAt(0).performClick();
                invite.findViewById(R.id.btn_send).performClick();
                Intent chooser = startedImplicit(invite);
                Intent sms = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(Intent.ACTION_SENDTO, sms.getAction());
                assertEquals("smsto:5550199;", sms.getData().toString());
                assertEquals("Play Cake Craze with me: https://prod.platform.example/invite/cakecraze/goog/sms",
                    sms.getStringExtra("sms_body"));
            }
        }
    }

    @Test
    public void friendsInviteReachesTheServer() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            ContactsFixture.install();
            AppDriver.app().getPreferences().setYoinkToken("1000|fb|seed-baker");
            driver.launchGame();
            try (BridgeClient bridge = driver.connectBridge()) {
                YGInviteActivity invite = openInvite(driver, bridge, "2");
                ContactListView list = invite.findViewById(R.id.lv_contact_list);
                AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
                list.getChildAt(0).performClick();
                invite.findViewById(R.id.btn_send).performClick();
                AppDriver.waitFor(() -> driver.server.lastRequest("feeds/add") != null && ShadowDialog.getLatestDialog() != null);
                PlatformServer.Request add = driver.server.lastRequest("feeds/add");
                JSONObject data = new JSONObject(add.param("data"));
                assertEquals("gameInvite", data.getString("type"));
                assertEquals("[1001]", data.getJSONArray("yid").toString());
            }
        }
    }
}

package com.telsatia.cakecraze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import com.telsatia.lib.app.Preferences;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.service.YGLocalTokenBroadcaster;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Player info shared between the platform's apps by broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlayerInfoTest {

    /**
     * AppId for broadcasts that should look like another platform app's. It must differ from 101,
     * the id on this app's own broadcasts, because the app ignores broadcasts carrying its own id.
     */
    private static final int OTHER_APP = 102;

    /** The newest broadcast this app sent with the action, waiting for it to be sent. */
    static Intent sent(String action, int after) {
        // A one-element array lets the lambda hand out the match, since a captured local must be
        // effectively final.
        Intent[] found = new Intent[1];
        AppDriver.waitFor(() -> {
            List<Intent> all = shadowOf(AppDriver.app()).getBroadcastIntents();
            // Scans from the newest down to the mark `after`, so an older broadcast of the same
            // action never answers for a later step.
            for (int i = all.size() - 1; i >= after; i--) {
                // Only AppId 101 counts, so the test's own broadcasts carrying OTHER_APP are never
                // taken for the app's.
                if (action.equals(all.get(i).getAction()) && all.get(i).getIntExtra("AppId", 0) == 101) {
                    found[0] = all.get(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Index mark for `sent`: broadcasts at or past it were sent after this call.
     */
    static int sentCount() {
        return shadowOf(AppDriver.app()).getBroadcastIntents().size();
    }

    /** Another platform app's broadcast, delivered to this app's receivers. */
    static void fromOtherApp(Intent intent) {
        intent.putExtra("AppId", OTHER_APP);
        AppDriver.app().sendBroadcast(intent);
        // The condition holds at once. The wait only lets the broadcast be delivered before the
        // caller checks its effect.
        AppDriver.waitFor(() -> true);
    }

    @Test
    public void anotherAppsRequestIsAnsweredWithTheStoredTokenIdAndNickname() {
        YGApplication app = AppDriver.app();
        // At its start the unregistered app asked the others for their player info.
        assertNotNull(sent(YGApplication.ACTION_REQUEST_PLAYER_INFO, 0));

        // The token and player are stored first, because the answer must carry what is in storage.
        Preferences prefs = app.getPreferences();
        prefs.setYoinkToken("1000|fb|seed-baker");
        Player me = app.getPlayer();
        me.setYoinkId(1000);
        me.setNickname("Baker");
        prefs.savePlayer(me);

        // Only an answer sent after this mark counts. The start-up request above is older.
        int before = sentCount();
        fromOtherApp(new Intent(YGApplication.ACTION_REQUEST_PLAYER_INFO));

        Intent answer = sent(YGApplication.ACTION_UPDATE_PLAYER_INFO, before);
        assertEquals("1000|fb|seed-baker", answer.getStringExtra("YoinkToken"));
        assertEquals(1000, answer.getIntExtra("YoinkId", 0));
        assertEquals("Baker", answer.getStringExtra("Nickname"));
    }

    @Test
    public void playerInfoAndLocalTokenReachNoAppOutsideThePlatform() throws Exception {
        YGApplication app = AppDriver.app();
        // A token with no '|' parts. With it the app stays unregistered and sends the local token
        // when connectivity changes.
        app.getPreferences().setYoinkToken("5e3a9c71d2b40f68");
        // An app installed beside this one that does not hold the platform's permission.
        PackageInfo outsider = new PackageInfo();
        outsider.packageName = "com.example.outsider";
        outsider.applicationInfo = new ApplicationInfo();
        outsider.applicationInfo.packageName = outsider.packageName;
        // Installed without the platform's permission, so a receiver in its context must hear none
        // of the app's player broadcasts.
        shadowOf(app.getPackageManager()).installPackage(outsider);
        List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter(YGApplication.ACTION_UPDATE_PLAYER_INFO);
        filter.addAction(YGApplication.ACTION_UPDATE_LOCAL_TOKEN);
        app.createPackageContext(outsider.packageName, 0).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);

        int before = sentCount();
        fromOtherApp(new Intent(YGApplication.ACTION_REQUEST_PLAYER_INFO));
        // Each broadcast is first seen sent, so the empty list checked below cannot come from
        // nothing having been sent.
        assertEquals("5e3a9c71d2b40f68", sent(YGApplication.ACTION_UPDATE_PLAYER_INFO, before).getStringExtra("YoinkToken"));
        before = sentCount();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNotNull(sent(YGApplication.ACTION_UPDATE_LOCAL_TOKEN, before));
        // Lets any delivery to the outsider's receiver finish before the list is checked.
        AppDriver.waitFor(() -> true);
        assertEquals(List.of(), heard);
    }

    @Test
    public void siblingsPlayerInfoIsAdoptedWhileUnregisteredButNotOverARegisteredToken() {
        YGApplication app = AppDriver.app();
        // There is no YoinkId extra, so the id must come from the token's leading number.
        Intent info = new Intent(YGApplication.ACTION_UPDATE_PLAYER_INFO);
        info.putExtra("YoinkToken", "1004|goog|seed-dan");
        info.putExtra("Nickname", "Dan");                 // too short to adopt
        fromOtherApp(info);

        assertEquals("1004|goog|seed-dan", app.getPreferences().getYoinkToken());
        Player stored = app.getPreferences().loadPlayer();
        assertEquals(1004, stored.getYoinkId());            // taken from the token
        assertFalse("Dan".equals(stored.getNickname()));

        // The app is now registered with Dan's token. A sibling's different token must not replace
        // it, but its id and nickname are still taken.
        info = new Intent(YGApplication.ACTION_UPDATE_PLAYER_INFO);
        info.putExtra("YoinkToken", "1005|fb|seed-eve");
        info.putExtra("YoinkId", 1005);
        info.putExtra("Nickname", "Eve Baker");
        fromOtherApp(info);

        assertEquals("1004|goog|seed-dan", app.getPreferences().getYoinkToken());
        stored = app.getPreferences().loadPlayer();
        assertEquals(1005, stored.getYoinkId());
        assertEquals("Eve Baker", stored.getNickname());
    }

    @Test
    public void localTokenIsAdoptedOnlyFromAnotherAppWhileUnregistered() {
        YGApplication app = AppDriver.app();
        Preferences prefs = app.getPreferences();
        prefs.setYoinkToken("5e3a9c71d2b40f68");

        // Carries this app's own AppId, so the echo must not be adopted.
        Intent own = new Intent(YGApplication.ACTION_UPDATE_LOCAL_TOKEN);
        own.putExtra("YoinkToken", "aaaa0000bbbb1111");
        own.putExtra("AppId", 101);
        app.sendBroadcast(own);
        AppDriver.waitFor(() -> true);
        assertEquals("5e3a9c71d2b40f68", prefs.getYoinkToken());

        Intent local = new Intent(YGApplication.ACTION_UPDATE_LOCAL_TOKEN);
        local.putExtra("YoinkToken", "77c0ffee00d15ea5");
        fromOtherApp(local);
        assertEquals("77c0ffee00d15ea5", prefs.getYoinkToken());

        // Once registered, the app ignores a local token from another app.
        prefs.setYoinkToken("1000|fb|seed-baker");
        local = new Intent(YGApplication.ACTION_UPDATE_LOCAL_TOKEN);
        local.putExtra("YoinkToken", "77c0ffee00d15ea5");
        fromOtherApp(local);
        assertEquals("1000|fb|seed-baker", prefs.getYoinkToken());
    }

    @Test
    public void connectivityChangeSendsTheLocalTokenAgainOnlyWhileUnregistered() throws Exception {
        YGApplication app = AppDriver.app();
        app.getPreferences().setYoinkToken("5e3a9c71d2b40f68");

        int before = sentCount();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent local = sent(YGApplication.ACTION_UPDATE_LOCAL_TOKEN, before);
        assertEquals("5e3a9c71d2b40f68", local.getStringExtra("YoinkToken"));

        // Registered from here on, so the next connectivity change must send no local token.
        app.getPreferences().setYoinkToken("1000|fb|seed-baker");
        before = sentCount();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Delivered; a broadcaster the receiver started has sent by the time it ends.
        AppDriver.waitFor(() -> true);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof YGLocalTokenBroadcaster) {
                thread.join();
            }
        }
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        // Looks only past the mark, because the local token sent while unregistered sits before
        // it.
        for (int i = before; i < all.size(); i++) {
            assertFalse(YGApplication.ACTION_UPDATE_LOCAL_TOKEN.equals(all.get(i).getAction()));
        }
    }
}

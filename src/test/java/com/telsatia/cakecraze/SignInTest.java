package com.telsatia.cakecraze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.telsatia.cakecraze.activity.GameActivity;
import com.telsatia.lib.app.UserAgreementActivity;
import com.telsatia.lib.app.YGNativeUserFlowActivity;
import com.telsatia.lib.auth.google.GoogleAuthActivity;
import com.telsatia.lib.widget.YGNicknameDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowDialog;

import stub.platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void facebookSignInFromTheTitleScreenStoresTheTokenAndRegistersThePlayer() throws Exception {
        try (AppDriver driver = new AppDriver(); BridgeClient bridge = openBridge(driver)) {
            bridge.call("showNewUserFlow", "name", "nuf");
            Intent flowIntent = awaitStarted(driver.game);
            YGNativeUserFlowActivity flow = AppDriver.startActivity(YGNativeUserFlowActivity.class, flowIntent);

            flow.findViewById(R.id.btn_login_facebook).performClick();
            agree(flow);

            // A new Facebook player has no nickname yet: the flow asks for one.
            AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof YGNicknameDialog);
            Dialog nickname = ShadowDialog.getLatestDialog();
            ((EditText) nickname.findViewById(R.id.et_nickname)).setText("Cupcake");
            nickname.findViewById(R.id.btn_done).performClick();
            AppDriver.waitFor(flow::isFinishing);

            assertEquals(Activity.RESULT_OK, shadowOf(flow).getResultCode());
            String token = AppDriver.app().getPreferences().getYoinkToken();
            assertTrue(token, token.contains("|fb|"));
            assertEquals(2, AppDriver.app().isRegisteredPlayer());
            assertEquals(Integer.parseInt(token.substring(0, token.indexOf('|'))), AppDriver.app().getPlayer().getYoinkId());
            PlatformServer.Request login = driver.server.lastRequest("login/facebook");
            assertTrue(new JSONObject(login.param("data")).getString("fbtoken").length() > 0);
            PlatformServer.Request update = driver.server.lastRequest("user/update");
            assertEquals(token, update.param("yoink_token"));
            assertEquals("Cupcake", new JSONObject(update.param("data")).getString("display_name"));
            assertEquals(token, driver.server.lastRequest("leaderboards/add").param("yoink_token"));
        }
    }

    @Test
    @Config(shadows = SignInTest.GoogleAuthenticator.class)
    public void googleSignInThroughTheAccountPickerStoresTheTokenAndRegistersThePlayer() throws Exception {
        try (AppDriver driver = new AppDriver(); BridgeClient bridge = openBridge(driver)) {
            Account dan = new Account("dan@example.com", "com.google");
            shadowOf(AccountManager.get(AppDriver.app())).addAccount(new Account("ann@example.com", "com.google"));
            shadowOf(AccountManager.get(AppDriver.app())).addAccount(dan);
            GoogleAuthenticator.tokens.put(dan.name, "gmail-dan");
            // The agreement was given before: the flow goes straight to Google.
            AppDriver.app().getPreferences().setAgreedOnTOS(true);

            bridge.call("showNewUserFlow", "name", "nuf");
            YGNativeUserFlowActivity flow = AppDriver.startActivity(YGNativeUserFlowActivity.class, awaitStarted(driver.game));
            flow.findViewById(R.id.btn_login_google).performClick();
            GoogleAuthActivity google = AppDriver.startActivity(GoogleAuthActivity.class, shadowOf(flow).getNextStartedActivity());

            Dialog picker = ShadowDialog.getLatestDialog();
            ListView accounts = picker.findViewById(R.id.lv_account_list);
            assertEquals(2, accounts.getCount());
            accounts.performItemClick(accounts.getAdapter().getView(1, null, accounts), 1, 1);
            picker.findViewById(R.id.btn_gmail_next).performClick();
            AppDriver.waitFor(flow::isFinishing);

            assertTrue(google.isFinishing());
            assertEquals("gmail-dan", new JSONObject(driver.server.lastRequest("login/gmail").param("data")).getString("gmailtoken"));
            assertEquals(Activity.RESULT_OK, shadowOf(flow).getResultCode());
            assertEquals("1004|goog|seed-dan", AppDriver.app().getPreferences().getYoinkToken());
            assertEquals(4, AppDriver.app().isRegisteredPlayer());
            assertEquals(1004, AppDriver.app().getPlayer().getYoinkId());
            assertEquals("Dan", AppDriver.app().getPlayer().getNickname());
            assertEquals("Evans", AppDriver.app().getPlayer().getLastName());
            assertEquals("1004|goog|seed-dan", driver.server.lastRequest("leaderboards/add").param("yoink_token"));
        }
    }

    /**
     * The device's Google authenticator: it issues the token a run gave an account, for any scope,
     * and issues it again once the app has invalidated it (Google would mint a new one).
     */
    @Implements(AccountManager.class)
    public static class GoogleAuthenticator extends ShadowAccountManager {
        static final Map<String, String> tokens = new HashMap<>();

        @Implementation
        @Override
        protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
            return tokens.get(account.name);
        }
    }

    // ------------------------------------------------------------------------------------------

    private static BridgeClient openBridge(AppDriver driver) throws Exception {
        driver.launchGame();
        return driver.connectBridge();
    }

    /** The next activity the caller asked to start, once it has. */
    private static Intent awaitStarted(Activity caller) {
        AppDriver.waitFor(() -> shadowOf(caller).peekNextStartedActivity() != null);
        return shadowOf(caller).getNextStartedActivity();
    }

    /** Hands an activity's result back to the activity that started it for a result. */
    private static void returnResult(Activity caller, Intent request, Activity callee) {
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(request, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /** The agreement screen the flow opens: the player agrees. */
    private static void agree(YGNativeUserFlowActivity flow) {
        Intent request = shadowOf(flow).getNextStartedActivity();
        assertNotNull("no agreement screen", request);
        UserAgreementActivity agreement = AppDriver.startActivity(UserAgreementActivity.class, request);
        agreement.findViewById(R.id.btn_agree).performClick();
        returnResult(flow, request, agreement);
    }
}

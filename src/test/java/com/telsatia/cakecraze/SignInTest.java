package com.telsatia.cakecraze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.facebook.android.AsyncFacebookRunner;
import com.telsatia.lib.app.UserAgreementActivity;
import com.telsatia.lib.app.YGNativeUserFlowActivity;
import com.telsatia.lib.auth.google.GoogleAuthActivity;
import com.telsatia.lib.widget.YGErrorDialog;
import com.telsatia.lib.widget.YGNicknameDialog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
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

/**
 * Sign-in started from the game over the bridge, through the new user flow, against the stub
 * platform server.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void facebookSignInFromTheTitleScreenStoresTheTokenAndRegistersThePlayer() throws Exception {
        try (AppDriver driver = new AppDriver(); BridgeClient bridge = openBridge(driver)) {
            // The game asks for the flow over the bridge. The test then starts the activity itself
            // from the intent the game launched.
            bridge.call("showNewUserFlow", "name", "nuf");
            YGNativeUserFlowActivity flow = AppDriver.startActivity(YGNativeUserFlowActivity.class, awaitStarted(driver.game));

            signInWithFacebook(flow, "Cupcake");

            assertEquals(Activity.RESULT_OK, shadowOf(flow).getResultCode());
            String token = AppDriver.app().getPreferences().getYoinkToken();
            assertTrue(token, token.contains("|fb|"));
            // The value is 2 after Facebook sign-in. The Google tests expect 4, and 0 means nobody
            // has signed in.
            assertEquals(2, AppDriver.app().isRegisteredPlayer());
            // A registered token reads "id|service|seed", and the part before the first '|' is the
            // player's id: "1000|fb|seed-baker" gives 1000.
            assertEquals(Integer.parseInt(token.substring(0, token.indexOf('|'))), AppDriver.app().getPlayer().getYoinkId());
            PlatformServer.Request login = driver.server.lastRequest("login/facebook");
            assertTrue(new JSONObject(login.param("data")).getString("fbtoken").length() > 0);
            PlatformServer.Request update = driver.server.lastRequest("user/update");
            assertEquals(token, update.param("yoink_token"));
            assertEquals("Cupcake", new JSONObject(update.param("data")).getString("display_name"));
            assertEquals("Cupcake", AppDriver.app().getPlayer().getNickname());
            // The local scores are uploaded after the flow ends, so the test waits for the
            // request.
            AppDriver.waitFor(() -> driver.server.lastRequest("leaderboards/add") != null);
            assertEquals(token, driver.server.lastRequest("leaderboards/add").param("yoink_token"));
        }
    }

    @Test
    public void contactsUploadReachesTheServerAfterSignIn() throws Exception {
        ContactsFixture.install();
        ContactsFixture.add("Ann", "Baker", new Object[] {"5550101", Phone.TYPE_MOBILE}, new Object[] {"ann@example.com", Email.TYPE_HOME});
        // Gus has no phone numbers, so an entry with an empty phone list must still be uploaded.
        ContactsFixture.add("Gus", "Hill", new Object[] {}, new Object[] {"gus@example.com", Email.TYPE_WORK});
        try (AppDriver driver = new AppDriver(); BridgeClient bridge = openBridge(driver)) {
            bridge.call("showNewUserFlow", "name", "nuf");
            Intent flowIntent = awaitStarted(driver.game);
            YGNativeUserFlowActivity flow = AppDriver.startActivity(YGNativeUserFlowActivity.class, flowIntent);
            signInWithFacebook(flow, "Cupcake");

            // The upload follows only once the game has received the flow's result.
            returnResult(driver.game, flowIntent, flow);
            AppDriver.waitFor(() -> driver.server.lastRequest("user/importContactList") != null);

            PlatformServer.Request upload = driver.server.lastRequest("user/importContactList");
            assertEquals(AppDriver.app().getPreferences().getYoinkToken(), upload.param("yoink_token"));
            JSONArray contacts = new JSONArray(upload.param("data"));
            // Both contacts are present in insertion order, including the one without a phone.
            assertEquals(2, contacts.length());
            JSONObject ann = contacts.getJSONObject(0);
            assertEquals("Ann Baker", ann.getString("name"));
            assertEquals("Ann", ann.getString("first_name"));
            assertEquals("Baker", ann.getString("last_name"));
            assertEquals("5550101", ann.getJSONArray("phone_numbers").getJSONObject(0).getString("number"));
            assertEquals(String.valueOf(Phone.TYPE_MOBILE), ann.getJSONArray("phone_numbers").getJSONObject(0).getString("type"));
            assertEquals("ann@example.com", ann.getJSONArray("emails").getString(0));
            assertEquals("gus@example.com", contacts.getJSONObject(1).getJSONArray("emails").getString(0));
        }
    }

    @Test
    public void heldFacebookPostReachesTheServerAfterSignInAndItsReplyTheGame() throws Exception {
        try (AppDriver driver = new AppDriver(); BridgeClient bridge = openBridge(driver)) {
            // The post's params travel as a JSON string inside the bridge call.
            bridge.call("postOnFacebook", "type", "score", "params", "[{\"type\":\"picnic\",\"score\":1200}]");
            Intent flowIntent = awaitStarted(driver.game);
            YGNativeUserFlowActivity flow = AppDriver.startActivity(YGNativeUserFlowActivity.class, flowIntent);
            // The post needs Facebook: only Facebook is offered.
            assertTrue(flow.findViewById(R.id.btn_login_facebook).isEnabled());
            assertFalse(flow.findViewById(R.id.btn_login_google).isEnabled());
            // Nothing is posted before sign-in, because the post is held until then.
            assertTrue(driver.server.getFacebookPosts().isEmpty());
            signInWithFacebook(flow, "Cupcake");

            returnResult(driver.game, flowIntent, flow);
            // Blocks until the game's bridge call is answered.
            JSONObject reply = new JSONObject(bridge.awaitReply().getString("return_data"));

            assertEquals(200, reply.getInt("statusCode"));
            List<JSONObject> posts = driver.server.getFacebookPosts();
            assertEquals(1, posts.size());
            assertEquals(posts.get(0).getString("id"), reply.getString("id"));
            assertEquals(AppDriver.app().getPlayer().getYoinkId(), posts.get(0).getInt("yid"));
            JSONObject data = posts.get(0).getJSONObject("data");
            assertEquals("score", data.getString("type"));
            assertEquals("picnic", data.getJSONArray("options").getJSONObject(0).getString("name"));
            assertEquals(1200, data.getJSONArray("options").getJSONObject(0).getInt("score"));
        }
    }

    @Test
    @Config(shadows = SignInTest.GoogleAuthenticator.class)
    public void googleSignInThroughTheAccountPickerStoresTheTokenAndRegistersThePlayer() throws Exception {
        try (AppDriver driver = new AppDriver(); BridgeClient bridge = openBridge(driver)) {
            Account dan = new Account("dan@example.com", "com.google");
            // Two accounts are added. Only dan has a token, and the picker must list both.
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
            // Picks the second row, dan, the account with a token.
            accounts.performItemClick(accounts.getAdapter().getView(1, null, accounts), 1, 1);
            picker.findViewById(R.id.btn_gmail_next).performClick();
            // The flow finishing marks the end of the whole chain: token, server login,
            // registration.
            AppDriver.waitFor(flow::isFinishing);

            assertTrue(google.isFinishing());
            assertEquals("gmail-dan", new JSONObject(driver.server.lastRequest("login/gmail").param("data")).getString("gmailtoken"));
            assertEquals(Activity.RESULT_OK, shadowOf(flow).getResultCode());
            assertEquals("1004|goog|seed-dan", AppDriver.app().getPreferences().getYoinkToken());
            assertEquals(4, AppDriver.app().isRegisteredPlayer());
            assertEquals(1004, AppDriver.app().getPlayer().getYoinkId());
            assertEquals("Dan", AppDriver.app().getPlayer().getNickname());
            assertEquals("Evans", AppDriver.app().getPlayer().getLastName());
            boolean announced = false;
            for (Intent sent : shadowOf(AppDriver.app()).getBroadcastIntents()) {
                // The action is spelled out literally, so the test pins the broadcast name itself,
                // not just the constant.
                announced |= "com.telsatia.lib.intent.action.UPDATE_PLAYER_INFO".equals(sent.getAction())
                        && "1004|goog|seed-dan".equals(sent.getStringExtra("YoinkToken"));
            }
            assertTrue("UPDATE_PLAYER_INFO not broadcast", announced);
            // The local high scores go out under the new token.
            AppDriver.waitFor(() -> driver.server.lastRequest("leaderboards/add") != null);
            assertEquals("1004|goog|seed-dan", driver.server.lastRequest("leaderboards/add").param("yoink_token"));
        }
    }

    @Test
    public void googleSignInWithNoAccountLinksOneThroughTheServersLoginPage() throws Exception {
        try (AppDriver driver = new AppDriver(); BridgeClient bridge = openBridge(driver)) {
            AppDriver.app().getPreferences().setAgreedOnTOS(true);
            bridge.call("showNewUserFlow", "name", "nuf");
            YGNativeUserFlowActivity flow = AppDriver.startActivity(YGNativeUserFlowActivity.class, awaitStarted(driver.game));
            flow.findViewById(R.id.btn_login_google).performClick();
            GoogleAuthActivity google = AppDriver.startActivity(GoogleAuthActivity.class, shadowOf(flow).getNextStartedActivity());

            Dialog picker = ShadowDialog.getLatestDialog();
            assertEquals(View.VISIBLE, picker.findViewById(R.id.grp_no_accounts).getVisibility());
            picker.findViewById(R.id.btn_link_account).performClick();
            // Runs the work the click posted, so the page has been loaded before it is inspected.
            shadowOf(Looper.getMainLooper()).idle();

            // The page loads in wv_main; it calls back through the object the activity registered.
            WebView page = google.findViewById(R.id.wv_main);
            String url = shadowOf(page).getLastLoadedUrl();
            assertEquals(driver.server.getBaseUrl() + "/platform/google/login", url);
            // Pulls from the page's script the argument it passes to cb.onAuthSucceeded. That
            // token must reach the server unchanged.
            Matcher call = Pattern.compile("cb\\.onAuthSucceeded\\(\"([^\"]+)\"\\)").matcher(fetch(url));
            assertTrue(call.find());
            // The object is found under the name the activity registered it with. It is called
            // reflectively, and setAccessible covers a method on a class that is not public.
            Object callback = shadowOf(page).getJavascriptInterface("yg_google_auth_callback");
            Method onAuthSucceeded = callback.getClass().getMethod("onAuthSucceeded", String.class);
            onAuthSucceeded.setAccessible(true);
            onAuthSucceeded.invoke(callback, call.group(1));
            AppDriver.waitFor(flow::isFinishing);

            assertTrue(google.isFinishing());
            assertEquals(call.group(1), new JSONObject(driver.server.lastRequest("login/gmail").param("data")).getString("gmailtoken"));
            assertEquals(Activity.RESULT_OK, shadowOf(flow).getResultCode());
            // Whatever the token's seed, the server's login page registers player 1000.
            assertTrue(AppDriver.app().getPreferences().getYoinkToken().startsWith("1000|goog|"));
            assertEquals(1000, AppDriver.app().getPlayer().getYoinkId());
            assertEquals("Baker", AppDriver.app().getPlayer().getNickname());
        }
    }

    @Test
    public void failedRegistrationShowsTheErrorPopupAndTheButtonsComeBack() throws Exception {
        try (AppDriver driver = new AppDriver(); BridgeClient bridge = openBridge(driver)) {
            // The token held before sign-in, which a failed attempt must leave in place.
            String deviceToken = AppDriver.app().getPreferences().getYoinkToken();
            bridge.call("showNewUserFlow", "name", "nuf");
            YGNativeUserFlowActivity flow = AppDriver.startActivity(YGNativeUserFlowActivity.class, awaitStarted(driver.game));
            ConnectivityManager cm = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = cm.getActiveNetworkInfo();
            // A null active network makes the device offline.
            shadowOf(cm).setActiveNetworkInfo(null);

            flow.findViewById(R.id.btn_login_facebook).performClick();
            agree(flow);
            AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof YGErrorDialog);

            ImageView message = ShadowDialog.getLatestDialog().findViewById(R.id.iv_message);
            // The popup shows the connection error image.
            assertEquals(R.drawable.error_msg_connection, shadowOf(message.getDrawable()).getCreatedFromResId());
            assertButtonsBack(flow);
            assertFalse(flow.isFinishing());
            assertEquals(deviceToken, AppDriver.app().getPreferences().getYoinkToken());

            // With the network back, the same button signs in; the agreement is not asked again.
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_done).performClick();
            shadowOf(cm).setActiveNetworkInfo(network);
            flow.findViewById(R.id.btn_login_facebook).performClick();
            assertNull(shadowOf(flow).getNextStartedActivity());
            AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof YGNicknameDialog);
            assertTrue(AppDriver.app().getPreferences().getYoinkToken().contains("|fb|"));
        }
    }

    @Test
    @Config(shadows = SignInTest.GoogleAuthenticator.class)
    public void googleCancelClosesQuietlyButARefusedTokenShowsTheErrorPopup() throws Exception {
        try (AppDriver driver = new AppDriver(); BridgeClient bridge = openBridge(driver)) {
            // The device holds an account but its authenticator issues no token for it.
            GoogleAuthenticator.tokens.clear();
            shadowOf(AccountManager.get(AppDriver.app())).addAccount(new Account("ann@example.com", "com.google"));
            AppDriver.app().getPreferences().setAgreedOnTOS(true);
            bridge.call("showNewUserFlow", "name", "nuf");
            YGNativeUserFlowActivity flow = AppDriver.startActivity(YGNativeUserFlowActivity.class, awaitStarted(driver.game));

            flow.findViewById(R.id.btn_login_google).performClick();
            GoogleAuthActivity google = AppDriver.startActivity(GoogleAuthActivity.class, shadowOf(flow).getNextStartedActivity());
            Dialog picker = ShadowDialog.getLatestDialog();
            // Closing the picker cancels the sign-in.
            picker.findViewById(R.id.btn_close).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(google.isFinishing());
            // No new dialog after the cancel means no error popup was shown.
            assertSame(picker, ShadowDialog.getLatestDialog());
            assertButtonsBack(flow);

            flow.findViewById(R.id.btn_login_google).performClick();
            AppDriver.startActivity(GoogleAuthActivity.class, shadowOf(flow).getNextStartedActivity());
            picker = ShadowDialog.getLatestDialog();
            ListView accounts = picker.findViewById(R.id.lv_account_list);
            // The only account, for which the authenticator issues null.
            accounts.performItemClick(accounts.getAdapter().getView(0, null, accounts), 0, 0);
            picker.findViewById(R.id.btn_gmail_next).performClick();
            AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof YGErrorDialog);

            ImageView background = ShadowDialog.getLatestDialog().findViewById(R.id.iv_bg);
            assertEquals(R.drawable.error_popup_bg_auth, shadowOf(background.getDrawable()).getCreatedFromResId());
            assertButtonsBack(flow);
            // A refused token never reaches the server's login.
            assertNull(driver.server.lastRequest("login/gmail"));
        }
    }

    @Test
    @Config(shadows = SignInTest.FacebookGraphFailing.class, instrumentedPackages = "com.facebook.android")
    public void facebookProfileErrorOrNoNetworkShowsTheErrorPopupAndRegistersNothing() throws Exception {
        try (AppDriver driver = new AppDriver(); BridgeClient bridge = openBridge(driver)) {
            String deviceToken = AppDriver.app().getPreferences().getYoinkToken();
            bridge.call("showNewUserFlow", "name", "nuf");
            YGNativeUserFlowActivity flow = AppDriver.startActivity(YGNativeUserFlowActivity.class, awaitStarted(driver.game));

            // The Graph API refuses the session, then the device has no network for "/me".
            for (boolean offline : new boolean[] {false, true}) {
                FacebookGraphFailing.offline = offline;
                flow.findViewById(R.id.btn_login_facebook).performClick();
                // The agreement is asked only on the first pass. Once given, it is not asked
                // again.
                if (!offline) {
                    agree(flow);
                }
                // The error dialog from the first pass stays the latest one, so the test also
                // waits for a showing one.
                AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof YGErrorDialog
                        && ShadowDialog.getLatestDialog().isShowing());

                assertButtonsBack(flow);
                assertFalse(flow.isFinishing());
                assertNull(driver.server.lastRequest("login/facebook"));
                assertEquals(deviceToken, AppDriver.app().getPreferences().getYoinkToken());
                // Dismissed so the next pass waits for a fresh popup.
                ShadowDialog.getLatestDialog().findViewById(R.id.btn_done).performClick();
            }
        }
    }

    @Test
    @Config(shadows = SignInTest.GoogleAuthenticatorOffline.class)
    public void googleTokenRequestsFailingForNoNetworkShowTheErrorPopup() throws Exception {
        try (AppDriver driver = new AppDriver(); BridgeClient bridge = openBridge(driver)) {
            // The counter is static, so each test resets it.
            GoogleAuthenticatorOffline.requests = 0;
            shadowOf(AccountManager.get(AppDriver.app())).addAccount(new Account("ann@example.com", "com.google"));
            AppDriver.app().getPreferences().setAgreedOnTOS(true);
            bridge.call("showNewUserFlow", "name", "nuf");
            YGNativeUserFlowActivity flow = AppDriver.startActivity(YGNativeUserFlowActivity.class, awaitStarted(driver.game));

            flow.findViewById(R.id.btn_login_google).performClick();
            GoogleAuthActivity google = AppDriver.startActivity(GoogleAuthActivity.class, shadowOf(flow).getNextStartedActivity());
            Dialog picker = ShadowDialog.getLatestDialog();
            ListView accounts = picker.findViewById(R.id.lv_account_list);
            accounts.performItemClick(accounts.getAdapter().getView(0, null, accounts), 0, 0);
            picker.findViewById(R.id.btn_gmail_next).performClick();
            AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof YGErrorDialog);

            assertTrue(google.isFinishing());
            ImageView background = ShadowDialog.getLatestDialog().findViewById(R.id.iv_bg);
            assertEquals(R.drawable.error_popup_bg_auth, shadowOf(background.getDrawable()).getCreatedFromResId());
            assertButtonsBack(flow);
            assertNull(driver.server.lastRequest("login/gmail"));
        }
    }

    @Test
    public void agreementPoliciesOpenInThePopupAndClosingReturnsWithoutAgreeing() throws Exception {
        try (AppDriver driver = new AppDriver(); BridgeClient bridge = openBridge(driver)) {
            bridge.call("showNewUserFlow", "name", "nuf");
            YGNativeUserFlowActivity flow = AppDriver.startActivity(YGNativeUserFlowActivity.class, awaitStarted(driver.game));
            flow.findViewById(R.id.btn_login_facebook).performClick();
            Intent request = shadowOf(flow).getNextStartedActivity();
            UserAgreementActivity agreement = AppDriver.startActivity(UserAgreementActivity.class, request);

            agreement.findViewById(R.id.btn_tos).performClick();
            Dialog policy = ShadowDialog.getLatestDialog();
            assertEquals(UserAgreementActivity.URL_TOS, shadowOf((WebView) policy.findViewById(R.id.wv_policy)).getLastLoadedUrl());
            policy.findViewById(R.id.btn_close).performClick();
            agreement.findViewById(R.id.btn_privacy).performClick();
            policy = ShadowDialog.getLatestDialog();
            assertEquals(UserAgreementActivity.URL_PRIVACY_POLICY, shadowOf((WebView) policy.findViewById(R.id.wv_policy)).getLastLoadedUrl());
            policy.findViewById(R.id.btn_close).performClick();

            agreement.findViewById(R.id.btn_close).performClick();
            returnResult(flow, request, agreement);
            shadowOf(Looper.getMainLooper()).idle();

            assertButtonsBack(flow);
            assertFalse(AppDriver.app().getPreferences().isAgreedOnTOS());
            assertEquals(0, AppDriver.app().isRegisteredPlayer());
            assertNull(driver.server.lastRequest("login/facebook"));
        }
    }

    @Test
    public void titleScreenOffersTheOtherServiceAndCloseAsksThroughTheExitPopup() throws Exception {
        try (AppDriver driver = new AppDriver(); BridgeClient bridge = openBridge(driver)) {
            AppDriver.app().getPreferences().setYoinkToken("1000|fb|seed-baker");
            bridge.call("showNewUserFlow", "name", "nuf");
            YGNativeUserFlowActivity flow = AppDriver.startActivity(YGNativeUserFlowActivity.class, awaitStarted(driver.game));
            assertFalse(flow.findViewById(R.id.btn_login_facebook).isEnabled());
            assertTrue(flow.findViewById(R.id.btn_login_google).isEnabled());

            flow.findViewById(R.id.btn_close).performClick();
            Dialog exit = ShadowDialog.getLatestDialog();
            exit.findViewById(R.id.btn_no).performClick();
            assertFalse(exit.isShowing());
            assertFalse(flow.isFinishing());

            flow.findViewById(R.id.btn_close).performClick();
            exit = ShadowDialog.getLatestDialog();
            exit.findViewById(R.id.btn_yes).performClick();
            assertTrue(flow.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(flow).getResultCode());
        }
    }

    /**
     * The device's Google authenticator: it issues the token a run gave an account, for any scope,
     * and issues it again once the app has invalidated it (Google would mint a new one).
     */
    @Implements(AccountManager.class)
    public static class GoogleAuthenticator extends ShadowAccountManager {
        /**
         * Static, as Robolectric creates the shadow instances. Tests fill or clear the map before
         * use.
         */
        static final Map<String, String> tokens = new HashMap<>();

        @Implementation
        @Override
        protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
            // Null for any account without an entry, which the app must treat as a refused token.
            return tokens.get(account.name);
        }
    }

    /**
     * The Graph API as it answers "/me" for a session it refuses (an expired token), or, offline,
     * the network failure the request meets.
     */
    @Implements(AsyncFacebookRunner.class)
    public static class FacebookGraphFailing {
        static volatile boolean offline;

        @Implementation
        public void request(String graphPath, AsyncFacebookRunner.RequestListener listener) {
            // Answers on another thread, after request has returned, like an asynchronous request.
            new Thread(() -> {
                if (offline) {
                    listener.onIOException(new IOException("Network is unreachable"), null);
                } else {
                    // The Graph error body for a refused session, code 190.
                    listener.onComplete("{\"error\":{\"message\":\"Error validating access token\","
                            + "\"type\":\"OAuthException\",\"code\":190}}", null);
                }
            }).start();
        }
    }

    /**
     * The device's Google authenticator with no network: every token request fails with an I/O
     * error. It stops answering after a few requests, as a run must end.
     */
    @Implements(AccountManager.class)
    public static class GoogleAuthenticatorOffline extends ShadowAccountManager {
        /**
         * Counts requests across shadow instances, and the test resets it.
         */
        static int requests;

        @Implementation
        @Override
        protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
                boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, Handler handler) {
            AccountManagerFuture<Bundle> offline = new AccountManagerFuture<Bundle>() {
                public boolean cancel(boolean interrupt) {
                    return false;
                }

                public boolean isCancelled() {
                    return false;
                }

                public boolean isDone() {
                    return true;
                }

                public Bundle getResult() throws IOException {
                    throw new IOException("Network is unreachable");
                }

                public Bundle getResult(long timeout, TimeUnit unit) throws IOException {
                    throw new IOException("Network is unreachable");
                }
            };
            // Only the first 10 requests are answered. After that the callback never runs, so a
            // retrying app cannot loop without end.
            if (++requests <= 10) {
                // The callback is posted to the main looper rather than run inline, so it arrives
                // after getAuthToken has returned.
                new Handler(Looper.getMainLooper()).post(() -> callback.run(offline));
            }
            return offline;
        }
    }

    // ------------------------------------------------------------------------------------------

    private static BridgeClient openBridge(AppDriver driver) throws Exception {
        driver.launchGame();
        return driver.connectBridge();
    }

    /** The next activity the caller asked to start, once it has. */
    private static Intent awaitStarted(Activity caller) {
        // peek leaves the intent queued, and the get that follows takes it off.
        AppDriver.waitFor(() -> shadowOf(caller).peekNextStartedActivity() != null);
        return shadowOf(caller).getNextStartedActivity();
    }

    /** Hands an activity's result back to the activity that started it for a result. */
    private static void returnResult(Activity caller, Intent request, Activity callee) {
        // A result is final only once the callee is finishing.
        assertTrue(callee.isFinishing());
        // Activities started by the test exchange no results by themselves, so the result is
        // delivered here.
        shadowOf(caller).receiveResult(request, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /** Facebook from the title screen: agreement, Facebook, then the nickname a new player is asked for. */
    private static void signInWithFacebook(YGNativeUserFlowActivity flow, String nickname) {
        flow.findViewById(R.id.btn_login_facebook).performClick();
        agree(flow);
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof YGNicknameDialog);
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.et_nickname)).setText(nickname);
        // Submits the nickname entered above. The flow finishing afterwards marks the end of the
        // sign-in chain.
        prompt.findViewById(R.id.btn_done).performClick();
        AppDriver.waitFor(flow::isFinishing);
    }

    private static void assertButtonsBack(YGNativeUserFlowActivity flow) {
        // Main buttons shown and progress hidden: the flow is back to letting the player choose.
        assertEquals(View.VISIBLE, flow.findViewById(R.id.grp_nuf_main).getVisibility());
        assertEquals(View.GONE, flow.findViewById(R.id.grp_nuf_progress).getVisibility());
    }

    /** What the WebView would load. */
    private static String fetch(String url) throws Exception {
        // Read from the stub server, so the script the page would run can be inspected.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The agreement screen the flow opens: the player agrees. */
    private static void agree(YGNativeUserFlowActivity flow) {
        // getNextStartedActivity consumes the intent, so each call takes the newest screen the
        // flow opened.
        Intent request = shadowOf(flow).getNextStartedActivity();
        assertNotNull("no agreement screen", request);
        UserAgreementActivity agreement = AppDriver.startActivity(UserAgreementActivity.class, request);
        agreement.findViewById(R.id.btn_agree).performClick();
        returnResult(flow, request, agreement);
    }
}

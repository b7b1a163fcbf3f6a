package com.telsatia.cakecraze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telsatia.lib.ws.request.WSRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    @Test
    public void playPingGoesOverPlainHttpToTheStandInAndParsesTheReply() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            WSRequest[] done = new WSRequest[1];
            AppDriver.app().getRequestFactory().createRequestSubmitPlayStart(new WSRequest.IWSRequestCallback() {
                public void receivedResponse(WSRequest request) { done[0] = request; }
                public void receivedError(WSRequest request) { done[0] = request; }
            }).submit();
            AppDriver.waitFor(() -> done[0] != null);

            assertEquals(200, done[0].getResultStatusCode());
            assertTrue(done[0].getResult() instanceof String);
            PlatformServer.Request play = driver.server.lastRequest("app/play");
            assertNotNull(play);
            assertEquals("POST", play.method());
            assertEquals(101, new JSONObject(play.param("data")).getInt("appid"));
            assertEquals(AppDriver.app().getPreferences().getYoinkToken(), play.param("yoink_token"));
        }
    }
}

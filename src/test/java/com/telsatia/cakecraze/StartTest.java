package com.telsatia.cakecraze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telsatia.cakecraze.activity.GameActivity;

import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchReachesGameWithBridgeOnPublishedPort() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            GameActivity game = driver.launchGame();
            int port = driver.bridgePort();
            assertTrue(port > 0);
            assertEquals(String.valueOf(port), AppDriver.app().getAppState("air.bridge.port"));
            try (Socket socket = new Socket(InetAddress.getByName(null), port)) {
                assertTrue(socket.isConnected());
            }
            assertTrue(!game.isFinishing());
        }
    }
}

package com.telsatia.cakecraze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.telsatia.cakecraze.activity.GameActivity;
import com.telsatia.cakecraze.activity.MainActivity;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Launch into the game, the local bridge it publishes, and the check of the installed runtime's
 * version.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchReachesGameWithBridgeOnPublishedPort() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            GameActivity game = driver.launchGame();
            int port = driver.bridgePort();
            assertTrue(port > 0);
            assertEquals(String.valueOf(port), AppDriver.app().getAppState("air.bridge.port"));
            // getByName(null) gives the loopback address, so this checks the bridge listens
            // locally on the port published in app state.
            try (Socket socket = new Socket(InetAddress.getByName(null), port)) {
                assertTrue(socket.isConnected());
            }
            assertTrue(!game.isFinishing());
        }
    }

    @Test
    public void gameStillStartsWhenItsPortFileCannotBeOpened() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            // A folder holds the port file's name, so the file cannot be opened for writing.
            assertTrue(new File(AppDriver.app().getFilesDir(), "yg_app").mkdirs());
            GameActivity game = driver.launchGame();
            // The port must still reach app state when the port file fails; parseInt throws and
            // fails the test if the key is missing or not a number.
            int port = Integer.parseInt(AppDriver.app().getAppState("air.bridge.port"));
            try (Socket socket = new Socket(InetAddress.getByName(null), port)) {
                assertTrue(socket.isConnected());
            }
            assertTrue(!game.isFinishing());
        }
    }

    @Test
    public void installedRuntimeWithATwoDigitVersionPartCountsAsUpToDate() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            MainActivity main = driver.launch();
            // Version parts are compared as numbers: "10.1" and "2.10" must count as up to date
            // (0), while "2.5.1" below gives 2.
            for (String version : new String[] {"10.1", "2.10"}) {
                PackageInfo runtime = new PackageInfo();
                runtime.packageName = "com.adobe.air";
                runtime.versionName = version;
                // Each pass installs the same package name with another version name before asking
                // again.
                shadowOf(main.getPackageManager()).installPackage(runtime);
                assertEquals(version, 0, main.isAIRRuntimeInstalled());
            }
            PackageInfo old = new PackageInfo();
            old.packageName = "com.adobe.air";
            old.versionName = "2.5.1";
            shadowOf(main.getPackageManager()).installPackage(old);
            assertEquals(2, main.isAIRRuntimeInstalled());
        }
    }
}

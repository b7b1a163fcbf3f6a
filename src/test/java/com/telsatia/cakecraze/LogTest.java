package com.telsatia.cakecraze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.telsatia.lib.manager.YGLogManager;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.platform.PlatformServer;

/** The app's logs: kept in app_log, posted to /track/track.php, failed batches kept in app_log_cached. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {

    /** app_log: the tags; app_log_cached: "<status> <json>" per batch. */
    static List<String> storedLogs(String table) {
        List<String> rows = new ArrayList<>();
        // Ordered by _id so rows come back in the order they were stored. The cursor is closed
        // even when a named column is missing and getColumnIndexOrThrow throws.
        try (Cursor c = AppDriver.app().getReadableDatabase().query(table, null, null, null, null, null, "_id")) {
            while (c.moveToNext()) {
                // Only app_log is read as bare tags; any other table name is read as status plus
                // json, so it must have both columns.
                rows.add(table.equals("app_log") ? c.getString(c.getColumnIndexOrThrow("tag"))
                    : c.getInt(c.getColumnIndexOrThrow("status")) + " " + c.getString(c.getColumnIndexOrThrow("json")));
            }
        }
        return rows;
    }

    /**
     * The server keeps tags with the "nom.cakecraze.platform." prefix, while the app's tags have
     * none. Returns the first match, or null.
     */
    static JSONObject serverLog(PlatformServer server, String tag) {
        for (JSONObject log : server.getLogs()) {
            // optString gives an empty string for a log without a tag, so such a log never
            // matches.
            if (("nom.cakecraze.platform." + tag).equals(log.optString("tag"))) {
                return log;
            }
        }
        return null;
    }

    /**
     * Whether the app logged the tag: kept in app_log, in a cached batch or already on the server.
     * (A post started right after addLog may run before the log is stored; it goes with the next.)
     */
    static boolean logged(PlatformServer server, String tag) {
        if (serverLog(server, tag) != null || storedLogs("app_log").contains(tag)) {
            return true;
        }
        for (String batch : storedLogs("app_log_cached")) {
            // The quotes around the full tag keep a shorter tag from matching inside a longer one,
            // such as "level" inside "level.cleared".
            if (batch.contains("\"nom.cakecraze.platform." + tag + "\"")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void logsTheGameAddsReachTheServerWhenTheBaseActivityStops() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            driver.launchGame();
            try (BridgeClient bridge = driver.connectBridge()) {
                bridge.call("contentsLoaded");
                bridge.call("addLog", "tag", "level.cleared", "value", "12");
                // Waits for the log to be stored before the stop posts it; otherwise it could miss
                // that post.
                AppDriver.waitFor(() -> storedLogs("app_log").contains("level.cleared"));
                // The app's own load log must be logged before the stop, so the stop's post is not
                // racing it.
                AppDriver.waitFor(() -> logged(driver.server, "game.appload"));
            }

            driver.mainController.pause().stop();

            AppDriver.waitFor(() -> serverLog(driver.server, "level.cleared") != null);
            JSONObject log = serverLog(driver.server, "level.cleared");
            assertEquals("12", log.getString("value"));
            // appid and market come from the app, not from the addLog call.
            assertEquals(101, log.getInt("appid"));
            assertEquals("goog", log.getString("market"));
            // created_time is in seconds, checked within 120 s of now.
            assertTrue(Math.abs(log.getLong("created_time") - System.currentTimeMillis() / 1000) < 120);
            // A successful post removes the sent logs from app_log and caches no batch.
            AppDriver.waitFor(() -> !storedLogs("app_log").contains("level.cleared") && storedLogs("app_log_cached").isEmpty());
        }
    }

    @Test
    public void postThreadsEndOnceTheyHaveNothingLeftToSend() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            driver.launch();
            // Snapshot of live threads, so only post threads started by this postLogs are waited
            // on.
            Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
            // No batch is cached, so one of the two post threads has nothing to send.
            YGLogManager.getInstance().postLogs();
            AppDriver.waitFor(() -> {
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    // Post threads are told apart by their class, a YGLogManager nested class
                    // whose name starts with Post.
                    if (!before.contains(thread) && thread.getClass().getName().startsWith(YGLogManager.class.getName() + "$Post")) {
                        return false;
                    }
                }
                return true;
            });
        }
    }

    @Test
    public void failedPostKeepsTheBatchWhichTheNextPostSends() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            driver.launch();
            int deadPort;
            // Port 0 binds a free port. Closing it leaves a port nothing listens on, so the post
            // fails.
            try (ServerSocket s = new ServerSocket(0)) {
                deadPort = s.getLocalPort();
            }
            AppDriver.app().getPreferences().setServiceHostname("localhost:" + deadPort);
            YGLogManager logs = YGLogManager.getInstance();
            logs.addLog("offline.tip", "1", System.currentTimeMillis());
            AppDriver.waitFor(() -> storedLogs("app_log").contains("offline.tip"));

            logs.postLogs();
            AppDriver.waitFor(() -> {
                List<String> cached = storedLogs("app_log_cached");
                // A failed batch is kept with status -1 and holds the log.
                return cached.size() == 1 && cached.get(0).startsWith("-1 ") && cached.get(0).contains("offline.tip");
            });
            // The log moved out of app_log into the failed batch.
            assertTrue(!storedLogs("app_log").contains("offline.tip"));
            assertTrue(serverLog(driver.server, "offline.tip") == null);

            // Points the app back at the stub server, so the next post can send the cached batch.
            PlatformServer.pointApp(AppDriver.app());
            logs.postLogs();
            AppDriver.waitFor(() -> serverLog(driver.server, "offline.tip") != null && storedLogs("app_log_cached").isEmpty());
        }
    }
}

package com.telsatia.cakecraze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.telsatia.cakecraze.activity.MainActivity;
import com.telsatia.lib.app.LeaderboardActivity;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.service.YGAppLauncher;
import com.telsatia.lib.service.YGNotificationAlarm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** The daily notification poll: alarm, notifications posted, taps and clears. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    static AlarmManager alarms() {
        return (AlarmManager) AppDriver.app().getSystemService(Context.ALARM_SERVICE);
    }

    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The repeating alarm the app scheduled, once it is there. */
    static ShadowAlarmManager.ScheduledAlarm scheduledAlarm() {
        // The alarm is scheduled after launch, not during it, so it is awaited.
        AppDriver.waitFor(() -> shadowOf(alarms()).peekNextScheduledAlarm() != null);
        return shadowOf(alarms()).peekNextScheduledAlarm();
    }

    /** Fires the alarm and waits for the poll to be answered and handled. */
    static void fire(AppDriver driver, ShadowAlarmManager.ScheduledAlarm alarm, int posted) {
        // Polls are counted before firing, so only a new poll satisfies the wait.
        int asked = polls(driver);
        shadowOf(alarms()).fireAlarm(alarm);
        // Also waits for exactly `posted` notifications, so the answer has been handled too.
        AppDriver.waitFor(() -> polls(driver) > asked && notifications().size() == posted);
    }

    static int polls(AppDriver driver) {
        int n = 0;
        for (stub.platform.PlatformServer.Request r : driver.server.getRequests()) {
            // Matched on the path suffix, whatever precedes it.
            if (r.path().endsWith("notifications/latest")) {
                n++;
            }
        }
        return n;
    }

    /** Sends a notification's pending intent and brings up the YGAppLauncher it starts. */
    static Intent runLauncher(PendingIntent pending) throws Exception {
        pending.send();
        AppDriver.waitFor(() -> true);
        Intent service = shadowOf(AppDriver.app()).getNextStartedService();
        assertEquals(YGAppLauncher.class.getName(), service.getComponent().getClassName());
        // Robolectric records started services without running them, so the launcher is built and
        // given one start command here.
        Robolectric.buildService(YGAppLauncher.class, service).create().startCommand(0, 1);
        return service;
    }

    @Test
    public void alarmPostsTheServersNotificationsAndATapStartsTheAppThroughTheLauncher() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            driver.launch();
            ShadowAlarmManager.ScheduledAlarm alarm = scheduledAlarm();
            assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
            // Daily: 24 × 60 × 60 × 1000 = 86,400,000 ms, on elapsed time since boot.
            assertEquals(24 * 60 * 60 * 1000L, alarm.getIntervalMs());
            assertEquals(YGNotificationAlarm.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

            // The server's four notifications are posted, with ids 1 to 4.
            fire(driver, alarm, 4);
            // The saved time becomes that of the newest posted notification.
            AppDriver.waitFor(() -> AppDriver.app().getPreferences().getLatestNotificationTime() == 1700259200000L);
            Notification posted = notifications().getNotification(4);
            assertEquals("New cakes are in the oven.", shadowOf(posted).getContentText());
            // Each notification shows the icon the server names.
            assertEquals(R.drawable.notif_icon_blue, notifications().getNotification(2).getSmallIcon().getResId());
            assertEquals(R.drawable.notif_icon_default_blue, notifications().getNotification(3).getSmallIcon().getResId());

            Intent service = runLauncher(posted.contentIntent);
            // The notification id travels to the launcher in its intent.
            assertEquals(4, service.getIntExtra("NotificationId", 0));
            Intent app = shadowOf(AppDriver.app()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), app.getComponent().getClassName());
            // A tap is logged with the notification id and its outcome.
            AppDriver.waitFor(() -> LogTest.logged(driver.server, "notification.click.4.success"));
        }
    }

    @Test
    public void onlyNotificationsNewerThanTheLastPostedOneArePosted() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            // Seeded so that only the two newest of the four are posted.
            AppDriver.app().getPreferences().setLatestNotificationTime(1700086400000L);
            driver.launch();
            ShadowAlarmManager.ScheduledAlarm alarm = scheduledAlarm();

            fire(driver, alarm, 2);
            assertNull(notifications().getNotification(2));
            assertNotNull(notifications().getNotification(3));
            assertNotNull(notifications().getNotification(4));
            // The saved time still advances to the newest notification.
            AppDriver.waitFor(() -> AppDriver.app().getPreferences().getLatestNotificationTime() == 1700259200000L);
        }
    }

    @Test
    public void tapOnAScreenActionOpensThatScreenAndClearingIsLogged() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            driver.launch();
            fire(driver, scheduledAlarm(), 4);
            // Earlier started activities are dropped, so the next one read is the launcher's.
            shadowOf(AppDriver.app()).clearNextStartedActivities();

            runLauncher(notifications().getNotification(1).contentIntent);
            Intent screen = shadowOf(AppDriver.app()).getNextStartedActivity();
            assertEquals(LeaderboardActivity.class.getName(), screen.getComponent().getClassName());
            // The server's action names the leaderboard screen and its type.
            assertEquals(3, screen.getIntExtra("LeaderboardType", 0));

            // Clearing a notification runs its delete intent, which starts no activity and is
            // logged as a clear.
            runLauncher(notifications().getNotification(3).deleteIntent);
            assertNull(shadowOf(AppDriver.app()).getNextStartedActivity());
            AppDriver.waitFor(() -> LogTest.logged(driver.server, "notification.click.1.success")
                && LogTest.logged(driver.server, "notification.clear.3"));
        }
    }

    @Test
    public void mainActivityStartedWithANotificationIdCancelsIt() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            driver.launch();
            fire(driver, scheduledAlarm(), 4);

            Intent open = new Intent(AppDriver.app(), MainActivity.class);
            open.putExtra("NotificationId", 2);
            AppDriver.startActivity(MainActivity.class, open);
            assertNull(notifications().getNotification(2));
            // Only notification 2 is cancelled; the other three stay.
            assertEquals(3, notifications().size());
        }
    }

    @Test
    public void bootCompletedSchedulesTheAlarmAgain() {
        // Without a launch, only the boot broadcast can schedule the alarm.
        YGApplication app = AppDriver.app();
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm alarm = scheduledAlarm();
        assertEquals(YGNotificationAlarm.class.getName(),
            shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}

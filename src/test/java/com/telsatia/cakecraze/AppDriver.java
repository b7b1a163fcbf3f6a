package com.telsatia.cakecraze;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;


import com.telsatia.cakecraze.activity.GameActivity;
import com.telsatia.cakecraze.activity.MainActivity;
import com.telsatia.lib.app.YGApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import stub.platform.PlatformServer;

/**
 * Drives the app as Android would under Robolectric: the stand-in server behind it, the launcher
 * entry started, the logo video played to its end, and the activities it starts brought up.
 */
public final class AppDriver implements AutoCloseable {
    public final PlatformServer server;
    public ActivityController<MainActivity> mainController;
    public MainActivity main;
    public GameActivity game;

    /**
     * All of this runs before any activity is built, so the app's first request already sees this
     * device id, this server and this media info.
     */
    public AppDriver() {
        // A device has an ANDROID_ID, which the app sends as its token before any sign-in.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5e3a9c71d2b40f68");
        server = PlatformServer.start();
        PlatformServer.pointApp(app());
        // The media player's part: the logo video is one second long and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * The cast holds only while the test application is a YGApplication.
     */
    public static YGApplication app() {
        return (YGApplication) RuntimeEnvironment.getApplication();
    }

    /** Starts MainActivity from the manifest's launcher entry and plays the logo video. */
    public MainActivity launch() {
        Context context = app();
        // Going through the package manager checks the manifest's launcher entry too. Without one
        // this is null and the assertion fails.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no launcher entry", launch);
        mainController = Robolectric.buildActivity(MainActivity.class, launch).setup();
        main = mainController.get();
        VideoView logo = main.findViewById(R.id.vv_logo);
        // A logo that is absent or not shown has nothing to play, and MainActivity is returned as
        // it is.
        if (logo != null && logo.getVisibility() == View.VISIBLE) {
            playToEnd(shadowOf(logo));
        }
        return main;
    }

    /** The media player's part: the logo video prepares, plays and completes. */
    private static void playToEnd(ShadowVideoView video) {
        // The VideoView shadow plays nothing itself, so a media player wired to its listeners
        // stands in for it. prepare() takes the one-second duration set in the constructor.
        try {
            MediaPlayer player = new MediaPlayer();
            player.setOnCompletionListener(video.getOnCompletionListener());
            player.setOnErrorListener(video.getOnErrorListener());
            player.setDataSource(app(), Uri.parse(video.getVideoURIString()));
            player.prepare();
            video.getOnPreparedListener().onPrepared(player);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Two seconds is past the one-second length, so the completion listener has run when this
        // returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Launches the app and brings up the game it starts. */
    public GameActivity launchGame() {
        launch();
        // This takes the intent off the queue; a second call gives the next one started, or null.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull("the game was not started", started);
        game = startActivity(GameActivity.class, started);
        return game;
    }

    /** Brings up an activity that the app asked to start. */
    public static <T extends Activity> T startActivity(Class<T> type, Intent intent) {
        // The intent must name its component. An intent for another activity fails with both class
        // names instead of bringing up the wrong one.
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + type.getName() + " but " + intent.getComponent().getClassName() + " was started");
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The bridge port the game activity published in files/yg_app. */
    public int bridgePort() throws Exception {
        // The first line of the file must hold the port as decimal text; surrounding whitespace is
        // trimmed.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(app().openFileInput("yg_app")))) {
            return Integer.parseInt(reader.readLine().trim());
        }
    }

    public BridgeClient connectBridge() throws Exception {
        // The app id goes into the header of every frame the client sends.
        return new BridgeClient(bridgePort(), app().getAppId());
    }

    /** Taps the screen at the view's centre as a finger would, through the dialog on top when one is given. */
    public static void tapCentre(View view, Dialog onTop) {
        // Down and up share one point and one time, so they make a tap and not a drag.
        Rect bounds = onScreen(view);
        float x = bounds.exactCenterX();
        float y = bounds.exactCenterY();
        long time = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
            // A dialog's window lies above the activity's, so a touch meant for it has to go to
            // the dialog.
            if (onTop != null) {
                onTop.dispatchTouchEvent(event);
            } else {
                ((Activity) view.getContext()).dispatchTouchEvent(event);
            }
        }
        // A condition that is already true still idles the looper once, so the click that the up
        // event posts has run before this returns.
        waitFor(() -> true);
    }

    /** Fails when a shown view drawn after this one (a later sibling of it or of a parent) overlaps it. */
    public static void assertUncovered(View view) {
        Rect mine = onScreen(view);
        for (View child = view; child.getParent() instanceof ViewGroup; child = (View) child.getParent()) {
            ViewGroup parent = (ViewGroup) child.getParent();
            for (int i = parent.indexOfChild(child) + 1; i < parent.getChildCount(); i++) {
                View later = parent.getChildAt(i);
                if (later.getVisibility() == View.VISIBLE && Rect.intersects(mine, onScreen(later))) {
                    fail(later + " covers " + view);
                }
            }
        }
    }

    private static Rect onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Right and bottom are exclusive. A 100×40 view at (10, 20) gives (10, 20, 110, 60).
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** Idles the main looper until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        // The ten-second limit is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                // The pause lets other threads, such as the server and the bridge reader, make
                // progress between idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void close() {
        // Only the server is stopped; the activities are left as they are.
        server.stop();
    }
}

package com.telsatia.cakecraze;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.telsatia.lib.model.Player;

/** What the app started, as the tests of the platform screens look for it. */
final class Started {

    private Started() {}

    /** The next activity of the given class the app started (others started before it are skipped). */
    static Intent next(Class<? extends Activity> type, Activity from) {
        // A one-element array, because the lambda may only capture effectively final locals and
        // cannot assign one.
        Intent[] got = new Intent[1];
        AppDriver.waitFor(() -> {
            Intent i;
            // getNextStartedActivity consumes each intent, so non-matching intents are dropped and
            // later calls will not see them.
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

    /** The next intent with the given action the app started. */
    static Intent nextWithAction(String action, Activity from) {
        Intent[] got = new Intent[1];
        AppDriver.waitFor(() -> {
            Intent i;
            // Intents with other actions are consumed and dropped here too.
            while ((i = shadowOf(from).getNextStartedActivity()) != null) {
                if (action.equals(i.getAction())) {
                    got[0] = i;
                    return true;
                }
            }
            return false;
        });
        return got[0];
    }

    /** Stores what the user flow stores after Baker signs in with Facebook: the token and the player. */
    static void signInBaker() {
        // The token and id 1000 must match the account the platform server knows; tests check that
        // yid 1000 reaches user/view.
        AppDriver.app().getPreferences().setYoinkToken("1000|fb|seed-baker");
        Player baker = AppDriver.app().getPlayer();
        baker.setYoinkId(1000);
        baker.setNickname("Baker");
        baker.setFirstName("Pat");
        baker.setLastName("Baker");
        // Saving makes loadPlayer return the same data as the in-memory player.
        AppDriver.app().getPreferences().savePlayer(baker);
    }
}

package com.telsatia.cakecraze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.telsatia.lib.database.FeedMetaData;
import com.telsatia.lib.database.FeedMetaData.FeedTableMetaData;
import com.telsatia.lib.database.LeaderboardScoreMetaData.LeaderboardScoreTableMetaData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Another app reading and writing the feeds and leaderboard scores through the providers. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    /**
     * Uses the app's resolver, so every call goes through the providers and their URI matching,
     * not straight to the database.
     */
    static ContentResolver otherApp() {
        return AppDriver.app().getContentResolver();
    }

    /**
     * All values of one column at the URI, in the provider's order. The try closes the cursor.
     */
    static List<String> column(Uri uri, String column) {
        List<String> values = new ArrayList<>();
        try (Cursor c = otherApp().query(uri, null, null, null, null)) {
            while (c.moveToNext()) {
                // Throws on a missing column instead of reading index -1.
                values.add(c.getString(c.getColumnIndexOrThrow(column)));
            }
        }
        return values;
    }

    @Test
    public void feedsWrittenThroughTheProviderAreTheAppsOwnAndTheOldFeedPathIsRefused() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            driver.launch();
            // The launch seeds three feeds. The count is polled because seeding may still be
            // running when launch returns.
            AppDriver.waitFor(() -> column(FeedTableMetaData.CONTENT_URI, FeedTableMetaData.MESSAGE).size() == 3);
            List<String> messages = column(FeedTableMetaData.CONTENT_URI, FeedTableMetaData.MESSAGE);
            assertTrue(messages.toString(), messages.contains("Welcome to Cake Craze!"));
            assertTrue(messages.toString(), messages.contains("Invite your friends and compare scores."));

            ContentValues feed = new ContentValues();
            feed.put(FeedTableMetaData.FEED_ID, "77");
            feed.put(FeedTableMetaData.MESSAGE, "Ann baked a pie.");
            feed.put(FeedTableMetaData.SERVER_TIME, System.currentTimeMillis());
            Uri row = otherApp().insert(FeedTableMetaData.CONTENT_URI, feed);
            assertEquals("Ann baked a pie.", column(row, FeedTableMetaData.MESSAGE).get(0));
            // Reads the "feeds" table directly to show that a provider insert lands in the app's
            // own database under the given feed id.
            try (Cursor c = AppDriver.app().getReadableDatabase().query("feeds", null, "feed_id=?",
                    new String[] {"77"}, null, null, null)) {
                assertEquals(1, c.getCount());
            }

            ContentValues edit = new ContentValues();
            edit.put(FeedTableMetaData.MESSAGE, "Ann baked two pies.");
            assertEquals(1, otherApp().update(row, edit, null, null));
            assertEquals("Ann baked two pies.", column(row, FeedTableMetaData.MESSAGE).get(0));
            assertEquals(1, otherApp().delete(row, null, null));
            // After the delete, only the three seeded feeds remain.
            assertEquals(3, column(FeedTableMetaData.CONTENT_URI, FeedTableMetaData.MESSAGE).size());

            try {
                // The singular "feed" is not a path the provider matches, so the query must throw
                // IllegalArgumentException rather than answer.
                otherApp().query(Uri.parse("content://" + FeedMetaData.AUTHORITY + "/feed"), null, null, null, null);
                fail("the path 'feed' is not the provider's");
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }

    @Test
    public void leaderboardScoresAreReadAndWrittenThroughTheProvider() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            driver.launch();
            Uri scores = LeaderboardScoreTableMetaData.CONTENT_URI;
            // The launch seeds four scores.
            AppDriver.waitFor(() -> column(scores, LeaderboardScoreTableMetaData.SCORE).size() == 4);

            ContentValues score = new ContentValues();
            score.put(LeaderboardScoreTableMetaData.LEADERBOARD_TYPE, 3);
            score.put(LeaderboardScoreTableMetaData.YOINK_ID, 1001);
            score.put(LeaderboardScoreTableMetaData.NICK_NAME, "Ann");
            score.put(LeaderboardScoreTableMetaData.SCORE, 5000L);
            Uri row = otherApp().insert(scores, score);
            // parseId reads the trailing row id of the returned URI. A positive id means a row was
            // inserted.
            assertEquals(ContentUris.parseId(row) > 0, true);
            // Highest score first.
            assertEquals("Ann", column(scores, LeaderboardScoreTableMetaData.NICK_NAME).get(0));

            ContentValues edit = new ContentValues();
            edit.put(LeaderboardScoreTableMetaData.SCORE, 5500L);
            assertEquals(1, otherApp().update(row, edit, null, null));
            // Read with getString, so the long 5500 comes back as "5500".
            assertEquals("5500", column(row, LeaderboardScoreTableMetaData.SCORE).get(0));
            assertEquals(1, otherApp().delete(row, null, null));
            // The delete leaves only the four seeded scores.
            assertEquals(4, column(scores, LeaderboardScoreTableMetaData.SCORE).size());
        }
    }
}

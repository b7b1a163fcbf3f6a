/*
 * Turns a post request, given as a type plus a JSON array string of score entries, into the
 * message text submitted for a post. toMessageToSubmit rewrites each entry in place: it moves the
 * type field to name and replaces an existing picture path with its file name, while collecting
 * the full path as an attachment. Any type other than "score" gives "{}".
 */
package com.telsatia.lib.ws.model;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPostObject {

    public static final String TYPE_KEY = "type";
    public static final String OPTIONS_KEY = "options";
    public static final String ATTACHMENTS_KEY = "attachments";

    public static final String LB_NAME_KEY = "name";
    public static final String PIC_FIELD_KEY = "picField";
    public static final String PICTURE_KEY = "picture";

    public static final String TYPE_SCORE = "score";
    public static final String TYPE_SCORE_WITH_PICTURE = "scoreWithPic";

    private String mType = null;
    private String mParamsString = null;

    public FacebookPostObject(String type, String params) {
        mParamsString = params;
        mType = type;
    }

    public String getType() {
        return mType;
    }

    public String toMessageToSubmit() {
        String ret = "{}";

        // The type is compared ignoring case, so "Score" also qualifies.
        if (TYPE_SCORE.equalsIgnoreCase(mType)) {
            JSONArray preparedScores = new JSONArray();
            JSONArray attachments = new JSONArray();

            String paramCategory = TYPE_SCORE;
            boolean hasAttachment = false;

            try {
                JSONArray scores = new JSONArray(mParamsString);
                int cnt = scores.length();

                for (int i = 0; i < cnt; i++) {
                    JSONObject scoreObj = scores.getJSONObject(i);

                    String lbName = scoreObj.optString(TYPE_KEY);
                    if (lbName != null) {
                        // The value under "type" is copied into "name" and "type" is removed from
                        // the entry.
                        scoreObj.put(LB_NAME_KEY, lbName);
                        scoreObj.remove(TYPE_KEY);
                    }

                    String picPath = scoreObj.optString(PICTURE_KEY);
                    if (picPath != null) {
                        File pic = new File(picPath);
                        // Only a picture that exists on disk becomes an attachment:
                        // "/sdcard/a/shot.png" gives picField "shot.png" and adds the full path to
                        // attachments. Otherwise the picture key stays as given.
                        if (pic.exists()) {
                            scoreObj.put(PIC_FIELD_KEY, pic.getName());
                            scoreObj.remove(PICTURE_KEY);
                            attachments.put(picPath);
                            hasAttachment = true;
                        }
                    }

                    // Entries are rewritten on the freshly parsed array, so mParamsString itself
                    // is never changed.
                    preparedScores.put(scoreObj);
                }
            } catch (JSONException e) {
                // do nothing
            }

            // A single existing picture in any entry switches the whole post to the with-picture
            // category.
            if (hasAttachment) {
                paramCategory = TYPE_SCORE_WITH_PICTURE;
            }

            JSONObject retObj = new JSONObject();

            try {
                // The result looks like
                // {"type":"scoreWithPic","options":[...],"attachments":["/sdcard/a/shot.png"]};
                // entries processed before a parse error are still included.
                retObj.put(TYPE_KEY, paramCategory);
                retObj.put(OPTIONS_KEY, preparedScores);
                retObj.put(ATTACHMENTS_KEY, attachments);
                ret = retObj.toString();
            } catch (JSONException e) {
                // do nothing
            }
        }

        return ret;
    }
}

/*
 * Wraps a JSON array of score rows, handing back each element as a LeaderboardScoreObject, either
 * by index or by its lbid score type.
 */
package com.telsatia.lib.ws.model;

import com.telsatia.lib.ws.response.WSResultArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardScoreArray extends WSResultArray {
    public LeaderboardScoreArray(JSONArray jsonArray) {
        super(jsonArray);
    }

    public LeaderboardScoreArray(String jsonString) throws JSONException {
        super(jsonString);
    }

    @Override
    public LeaderboardScoreObject get(int index) {
        // optJSONObject returns null for an out-of-range index or a non-object element, so callers
        // get null rather than an exception.
        JSONObject jsonObj = jsonArray.optJSONObject(index);
        return jsonObj == null ? null : new LeaderboardScoreObject(jsonObj);
    }

    /**
     * Linear scan that returns the first row whose lbid equals type, or null if none does; a row
     * without lbid reads as type 0, so getByType(0) matches it.
     */
    public LeaderboardScoreObject getByType(int type) {
        LeaderboardScoreObject obj = null;
        JSONObject itemObj = null;
        int size = jsonArray.length();
        for (int i=0; i<size; i++) {
            itemObj = jsonArray.optJSONObject(i);
            // A non-object entry reads as null and is skipped, as get does.
            obj = (itemObj == null) ? null : new LeaderboardScoreObject(itemObj);
            if (obj != null) {
                if (type == obj.getScoreType()) {
                    return obj;
                }
            }
        }
        return null;
    }
}

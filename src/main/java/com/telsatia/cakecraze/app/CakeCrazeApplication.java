package com.telsatia.cakecraze.app;

import com.telsatia.cakecraze.R;
import com.telsatia.cakecraze.activity.MainActivity;
import com.telsatia.lib.app.YGApplication;

public class CakeCrazeApplication extends YGApplication  {
    protected String mAPP_PREFIX = "nom.cakecraze";
    protected int DEFAULT_LEADERBOARD_TYPE = 3;
    protected int mNumLeaderboardTypes = 4;
    /**
     * Each row is {type, title string, five zero slots, name string}. The type column runs 3 to 6,
     * and DEFAULT_LEADERBOARD_TYPE names the first row. mNumLeaderboardTypes must match the row
     * count, 4.
     */
    protected int[][] mLeaderboardTypes = {
            {3, R.string.leaderboard_picnic, 0,0,0,0,0, R.string.leaderboard_name_picnic},
            {4, R.string.leaderboard_cafe, 0,0,0,0,0, R.string.leaderboard_name_cafe},
            {5, R.string.leaderboard_bakery, 0,0,0,0,0, R.string.leaderboard_name_bakery},
            {6, R.string.leaderboard_kitchen, 0,0,0,0,0, R.string.leaderboard_name_kitchen},
        };    
    
    @Override
    protected Class<?> getBaseActitityClass() {
        return MainActivity.class;
    }

    @Override
    public int getNumLeaderboardType() {
        return mNumLeaderboardTypes;
    }

    @Override
    public int getDefaultLeaderboardType() {
        return DEFAULT_LEADERBOARD_TYPE;
    }

    @Override
    public int[][] getLeaderboardTypeMetaData() {
        return mLeaderboardTypes;
    }
	
    @Override
    public Class<?> getLauncherActitityClass() {
    	return MainActivity.class;
    }
}

package com.telsatia.cakecraze.activity;

import com.telsatia.lib.app.YGBaseActivity;
import com.telsatia.lib.app.YGNativeUserFlowActivity;

/**
 * Entry activity that tells the shared base which game and user-flow activities to launch.
 */
public class MainActivity extends YGBaseActivity 
{
    @Override
    protected Class<?> getGameActitityClass() {
        return GameActivity.class;
    }
    
    @Override
    protected Class<?> getUserFlowActitityClass() {
        return YGNativeUserFlowActivity.class;
    }    
}

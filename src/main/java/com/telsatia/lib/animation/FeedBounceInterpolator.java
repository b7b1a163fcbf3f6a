package com.telsatia.lib.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

/*
 * an interpolator that rises linearly to the end within the first half,
 * then dips back slightly and returns to the end for a small bounce
 */
public class FeedBounceInterpolator implements Interpolator {
	// depth of the bounce dip
	private static float BOUNCE_POINT_1 = 0.0077f;
    public FeedBounceInterpolator() {
    }
    
    public FeedBounceInterpolator(Context context, AttributeSet attrs) {
    }

    @Override
    public float getInterpolation(float input) {
    	float x = input;
    	// First half: 0 to 1 linearly, e.g. 0.25 gives 0.5 and 0.5 gives 1.0. From 0.5 to 0.75 it
    	// dips to 1 - BOUNCE_POINT_1 = 0.9923. From 0.75 to 1.0 it climbs back to 1.0.
    	if(x < 0.5f)
    		x = 2.0f * x;
    	else if(x < 0.75f) 
    		x = (1.0f - (x - 0.5f) / 0.25f * BOUNCE_POINT_1);    		
    	else
    		x = (1.0f - (1.0f - (x - 0.75f) / 0.25f) * BOUNCE_POINT_1);
   		
    	return x;
    }
}

/*
 * An EventObject that carries an integer type code, normally one of the PF_EVENT_* open and close
 * constants, plus an arbitrary payload. Handlers that implement YGPlatformEventListener switch on
 * getType and cast getData as that type requires.
 */
package com.telsatia.lib.widget;

import java.util.EventObject;

public class YGPlatformEvent extends EventObject {

	public static final int	PF_EVENT_OPEN_FEEDS			= 1;
	public static final int	PF_EVENT_CLOSE_FEEDS		= 2;
	public static final int	PF_EVENT_OPEN_LEADERBOARD	= 3;
	public static final int	PF_EVENT_CLOSE_LEADERBOARD	= 4;
	public static final int	PF_EVENT_OPEN_USER_FLOW		= 5;
	public static final int	PF_EVENT_CLOSE_USER_FLOW	= 6;
	public static final int	PF_EVENT_OPEN_INVITE_FLOW	= 7;
	
	private Object	mData;
	private int		mType;

	public YGPlatformEvent(Object source, int type, Object data) {
        super(source);
        this.source = source;
        // The payload can be any object or null; its meaning depends on mType.
        mData = data;
        mType = type;
    }
	
	public Object getData() {
		return mData;
	}
	
	public int getType() {
		return mType;
	}
	
}

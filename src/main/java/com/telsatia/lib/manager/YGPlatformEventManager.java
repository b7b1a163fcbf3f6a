package com.telsatia.lib.manager;

import com.telsatia.lib.widget.YGPlatformEvent;
import com.telsatia.lib.widget.YGPlatformEventListener;

import java.util.ArrayList;

/**
 * Passes platform events to registered listeners; registering the same listener twice has no
 * effect.
 */
public class YGPlatformEventManager {
	 
	private ArrayList<YGPlatformEventListener> mListeners = new ArrayList<YGPlatformEventListener>();
	
	public void registerListener(YGPlatformEventListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}
	
	public void unregisterListener(YGPlatformEventListener listener) {
		// Unlike raisePlatformEvent, this does not lock mListeners.
		mListeners.remove(listener);
	}
	
	public void raisePlatformEvent(Object source, int id, Object data) {
		YGPlatformEvent event = new YGPlatformEvent(source, id, data);
		
		synchronized (mListeners) {
			int count = mListeners.size();
			// The size is read once, so a listener that adds or removes listeners from inside
			// onReceivedEvent can skip an entry or cause an IndexOutOfBoundsException.
			for (int i = 0; i < count; i++) {
				YGPlatformEventListener listener = mListeners.get(i);
				if (listener != null)
					listener.onReceivedEvent(event);
			}
		}
	}

}

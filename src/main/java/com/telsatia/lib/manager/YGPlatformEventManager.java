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
		synchronized (mListeners) {
			if (!mListeners.contains(listener)) {
				mListeners.add(listener);
			}
		}
	}
	
	public void unregisterListener(YGPlatformEventListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}
	
	public void raisePlatformEvent(Object source, int id, Object data) {
		YGPlatformEvent event = new YGPlatformEvent(source, id, data);
		
		synchronized (mListeners) {
			// A copy is walked, so a listener that adds or removes listeners from inside
			// onReceivedEvent changes the list for the next event only.
			ArrayList<YGPlatformEventListener> listeners = new ArrayList<YGPlatformEventListener>(mListeners);
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				YGPlatformEventListener listener = listeners.get(i);
				if (listener != null)
					listener.onReceivedEvent(event);
			}
		}
	}

}

/*
 * Callback that is handed a YGPlatformEvent through onReceivedEvent.
 */
package com.telsatia.lib.widget;

import java.util.EventListener;

public interface YGPlatformEventListener extends EventListener {
	 public void onReceivedEvent(YGPlatformEvent e);
}

/*
 * Callback that receives each ContentsStatusEvent with its type, message and data.
 */
package com.telsatia.lib.widget;

import java.util.EventListener;

public interface ContentsStatusListener extends EventListener {
	public void onContentStatusChanged(ContentsStatusEvent evt);
}

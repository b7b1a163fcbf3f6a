/*
 * Marker interface that extends EventListener and declares no methods.
 */
package com.telsatia.lib.widget;

import java.util.EventListener;

public interface YGPlayerInfoProvider extends EventListener {
}

/* Stand-in for the legacy AdMob SDK (not the real SDK): the ad type. */
package com.google.ads;

public interface Ad {
}

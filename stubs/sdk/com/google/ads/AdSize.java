/* Stand-in for the legacy AdMob SDK (not the real SDK): banner sizes in dp. */
package com.google.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    private final int mWidth;
    private final int mHeight;

    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getHeight() { return mHeight; }
}

/* Stand-in for the old Facebook Android SDK (not the real SDK): a login dialog failure. */
package com.facebook.android;

public class DialogError extends Throwable {
    public DialogError(String message) {
        super(message);
    }
}

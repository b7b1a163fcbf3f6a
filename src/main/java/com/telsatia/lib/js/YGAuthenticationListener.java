package com.telsatia.lib.js;

/**
 * Receives the outcome of a sign-in: the platform token, or a status code and message.
 */
public interface YGAuthenticationListener {
	public void loginSucceeded(String token);
	public void loginFailed(int statusCode, String message);
}

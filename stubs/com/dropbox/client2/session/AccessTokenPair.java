/*
 * Stand-in for com.dropbox.client2.session.AccessTokenPair of the Dropbox client2 SDK, which no registry here
 * serves and whose service is gone: a small working replacement holding only what the app uses.
 */
package com.dropbox.client2.session;

/** The key and secret of a linked session. */
public class AccessTokenPair {
	public final String key;
	public final String secret;

	public AccessTokenPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}

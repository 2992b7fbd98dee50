/*
 * Stand-in for com.dropbox.client2.android.AndroidAuthSession of the Dropbox client2 SDK, which no registry
 * here serves and whose service is gone: a small working replacement. Sign-in needs no server and no app
 * key: startAuthentication succeeds at once with a generated token pair.
 */
package com.dropbox.client2.android;

import java.util.UUID;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;

public class AndroidAuthSession {
	private AccessTokenPair mTokens;
	/** Pair of a sign-in that succeeded and is not finished yet. */
	private AccessTokenPair mPending;

	public AndroidAuthSession() {
	}

	public AndroidAuthSession(AccessTokenPair tokens) {
		mTokens = tokens;
	}

	/** Signs in: the stand-in accepts at once and keeps a new token pair until finishAuthentication. */
	public void startAuthentication(Context context) {
		mPending = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
	}

	public boolean authenticationSuccessful() {
		return mPending != null;
	}

	/** Links the session with the pair of the sign-in; throws when no sign-in succeeded. */
	public void finishAuthentication() throws IllegalStateException {
		if (mPending == null) {
			throw new IllegalStateException("Authentication not completed");
		}
		mTokens = mPending;
		mPending = null;
	}

	public AccessTokenPair getAccessTokenPair() {
		return mTokens;
	}

	public void setAccessTokenPair(AccessTokenPair tokens) {
		mTokens = tokens;
	}

	public boolean isLinked() {
		return mTokens != null;
	}
}

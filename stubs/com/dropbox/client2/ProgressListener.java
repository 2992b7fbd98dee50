/*
 * Stand-in for com.dropbox.client2.ProgressListener of the Dropbox client2 SDK, which no registry here serves
 * and whose service is gone: kept only so the file calls have the SDK's shape. The stand-in never calls it.
 */
package com.dropbox.client2;

public abstract class ProgressListener {
	public abstract void onProgress(long bytes, long total);
}

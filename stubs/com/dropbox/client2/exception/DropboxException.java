/*
 * Stand-in for com.dropbox.client2.exception.DropboxException of the Dropbox client2 SDK, which no registry
 * here serves and whose service is gone: a small working replacement.
 */
package com.dropbox.client2.exception;

/** Any failure of a file call (here: a missing path or a local I/O error). */
public class DropboxException extends Exception {
	public DropboxException(String message) {
		super(message);
	}

	public DropboxException(Throwable cause) {
		super(cause);
	}
}

/*
 * Handles uncaught exceptions by printing the trace and passing the throwable to
 * ActivityException. When built with exit set, it also ends the process.
 */
package com.jalvoto.gallery.util;

import android.content.Context;
import android.util.Log;

import com.jalvoto.gallery.ActivityException;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	Context mContext = null;
	boolean shouldKill = false;

	public ExceptionHandler( Context context , boolean exit ) {
		this.mContext = context;
		this.shouldKill = exit;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		ex.printStackTrace();
		try {
			// A failure here is only logged, so the kill step below still runs.
			ActivityException.startActivity(mContext, ex);
		} catch (Exception e) {
			Log.e("UncaughtExceptionHandler".toUpperCase() , "ERROR WHEN HANDLE ERROR");
			e.printStackTrace();
		}
		if ( this.shouldKill ) {
			// Kills the process, followed by System.exit with status 10.
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}
	}
}

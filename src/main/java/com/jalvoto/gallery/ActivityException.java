package com.jalvoto.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import ir.jalvoto.gallery.R;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Crash screen: shows the trace of an uncaught exception (see util/ExceptionHandler). A plain
 * Activity, so it does not depend on the app's theme.
 */
public class ActivityException extends Activity {
	private static final String KEY_TRACE = "key_trace";

	// Called with the application context, hence the new task.
	public static void startActivity(Context context, Throwable ex) {
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		Intent intent = new Intent(context, ActivityException.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(KEY_TRACE, trace.toString());
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exception);
		((TextView) findViewById(R.id.textTrace)).setText(getIntent()
				.getStringExtra(KEY_TRACE));
	}
}

/*
 * Adds nothing to AlertDialog.Builder; the constructor only forwards the context.
 */
package com.jalvoto.gallery.view;

import android.app.AlertDialog;
import android.content.Context;

public class MAlertDialog extends AlertDialog.Builder {

	
	public MAlertDialog(Context context){
		super(context);
	}
	
 
}

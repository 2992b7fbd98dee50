/*
 * Shows an edit-text preference in a custom row with a title and an optional summary, and makes
 * its dialog's text box take phone-style input. onCreateView inflates the shared preference
 * layout, fills in the title, hides the summary when it is empty, and sets the input type each
 * time a row is built.
 */
package com.jalvoto.gallery.view;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.jalvoto.gallery.R;

public class MEditTextPreference extends EditTextPreference {

	private TextView title;
	private TextView sum;
	
	public MEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	protected View onCreateView(ViewGroup parent) {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View theView = li.inflate(R.layout.preference, parent, false);
        title = (TextView) theView.findViewById(R.id.title);
        sum = (TextView) theView.findViewById(R.id.sum);
        title.setText(getTitle());
        // The input type is set on the preference's EditText while the row is built, so a dialog
        // opened from that row takes phone-style input.
        getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        if(getSummary() == null || TextUtils.isEmpty(getSummary()))
        	sum.setVisibility(View.GONE);
        else{
        	sum.setText(getSummary());
        	sum.setVisibility(View.VISIBLE);
        }
        return theView;
    }

}

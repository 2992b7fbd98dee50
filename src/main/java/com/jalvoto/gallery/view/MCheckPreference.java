/*
 * Draws a checkbox preference in a custom row with a title, an optional summary and a toggle
 * button, and keeps the toggle and the preference's checked state in step. onCreateView inflates
 * the row, copies the title, summary and current state into it, then registers this object as the
 * toggle's listener. onCheckedChanged then writes each toggle change back through setChecked.
 */
package com.jalvoto.gallery.view;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import ir.jalvoto.gallery.R;

public class MCheckPreference extends CheckBoxPreference implements CompoundButton.OnCheckedChangeListener {

	private TextView title;
	private TextView sum;
	/**
	 * Holds the toggle from the most recently inflated row.
	 */
	private ToggleButton toggleButton;
	
	public MCheckPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	protected View onCreateView(ViewGroup parent) {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View theView = li.inflate(R.layout.check_preference, parent, false);
        title = (TextView) theView.findViewById(R.id.title);
        sum = (TextView) theView.findViewById(R.id.sum);
        toggleButton = (ToggleButton) theView.findViewById(R.id.check);
        title.setText(getTitle());
        // A null or empty summary hides the summary view, so the title shows alone.
        if(getSummary() == null || TextUtils.isEmpty(getSummary()))
        	sum.setVisibility(View.GONE);
        else{
        	sum.setText(getSummary());
        	sum.setVisibility(View.VISIBLE);
        }
        // The state is set before the listener is attached, so restoring it does not call
        // onCheckedChanged.
        toggleButton.setChecked(isChecked());
		toggleButton.setOnCheckedChangeListener(this);
        return theView;
    }
	@Override
	public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
		setChecked(isChecked);
		// The change listener, when one is set, is told; its boolean result is ignored, so it
		// cannot veto the change.
		callChangeListener(isChecked);
	}

}

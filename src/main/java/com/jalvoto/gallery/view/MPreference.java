/*
 * Shows a plain preference in a custom row from the preference layout, filling in the title and
 * showing the summary only when it has text.
 */
package com.jalvoto.gallery.view;

import android.content.Context;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.jalvoto.gallery.R;

public class MPreference extends Preference {

	private TextView title;
	private TextView sum;
	
	public MPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	/**
	 * Each call inflates a new row and points the title and sum fields at it, so those fields
	 * refer to the most recently created view.
	 */
	protected View onCreateView(ViewGroup parent) {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View theView = li.inflate(R.layout.preference, parent, false);
        title = (TextView) theView.findViewById(R.id.title);
        sum = (TextView) theView.findViewById(R.id.sum);
        title.setText(getTitle());
        if(getSummary() == null || TextUtils.isEmpty(getSummary()))
        	sum.setVisibility(View.GONE);
        else{
        	sum.setText(getSummary());
        	sum.setVisibility(View.VISIBLE);
        }
        return theView;
    }
}

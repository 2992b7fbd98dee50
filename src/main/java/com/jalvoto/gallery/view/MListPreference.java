/*
 * Shows a list preference in a custom row built from the list_preference layout, with the title
 * and, only when it has text, the summary. Picking a value is left to ListPreference.
 */
package com.jalvoto.gallery.view;

import android.content.Context;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.jalvoto.gallery.R;

public class MListPreference extends ListPreference {

	private TextView title;
	private TextView sum;
	
	public MListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	protected View onCreateView(ViewGroup parent) {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View theView = li.inflate(R.layout.list_preference, parent, false);
        title = (TextView) theView.findViewById(R.id.title);
        sum = (TextView) theView.findViewById(R.id.sum);
        title.setText(getTitle());
        // A null or empty summary sets the view to GONE, so it takes no space; otherwise the text
        // is set and the view is made visible again.
        if(getSummary() == null || TextUtils.isEmpty(getSummary()))
        	sum.setVisibility(View.GONE);
        else{
        	sum.setText(getSummary());
        	sum.setVisibility(View.VISIBLE);
        }
        return theView;
    }
}

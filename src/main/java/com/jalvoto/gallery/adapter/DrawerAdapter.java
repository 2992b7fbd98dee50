/*
 * Binds each ModelDrawer to a recycled row that shows its icon resource and name, caching the
 * row's two views in a holder kept as the view's tag.
 */
package com.jalvoto.gallery.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvoto.gallery.model.ModelDrawer;

import ir.jalvoto.gallery.R;

import java.util.ArrayList;

/**
 * Drawer list. Each row is an icon plus a name.
 */
public class DrawerAdapter extends ArrayAdapter<ModelDrawer> {
	private LayoutInflater mLayoutInflater;

	public DrawerAdapter(Context context, ArrayList<ModelDrawer> objects) {
		// Resource 0 is never used because getView inflates item_drawer itself.
		super(context, 0, objects);
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		// A null convertView means there is no row to recycle, so one is inflated and its views
		// are looked up once; recycled rows reuse the tagged holder.
		if (view == null) {
			view = mLayoutInflater.inflate(R.layout.item_drawer, parent, false);
			holder = new ViewHolder();
			holder.imageView = (ImageView) view.findViewById(R.id.image);
			holder.textView = (TextView) view.findViewById(R.id.text);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		ModelDrawer item = getItem(position);
		holder.imageView.setImageResource(item.getResource());
		holder.textView.setText(item.getName());
		return view;
	}

	static class ViewHolder {
		ImageView imageView;
		TextView textView;
	}
}

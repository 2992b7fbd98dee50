/*
 * Shows each ModelThemes entry as a row whose image area is filled with the entry's colour and
 * whose text holds its label. Recycled rows are reused through a tagged holder.
 */
package com.jalvoto.gallery.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvoto.gallery.model.ModelThemes;

import ir.jalvoto.gallery.R;

import java.util.ArrayList;

public class ThemesAdapter extends ArrayAdapter<ModelThemes> {

    /**
     * Holder of the row being bound, reassigned on every getView call.
     */
    private ViewHolder mViewHolder;
    private LayoutInflater mLayoutInflater;
    private ArrayList<ModelThemes> mArrModelThemes;
    private Context mContext;

    public ThemesAdapter(Context context, ArrayList<ModelThemes> objects) {
        super(context, 0, objects);
        mArrModelThemes = objects;
        mContext = context;

        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // item_theme is inflated only when no recycled row is offered; otherwise the cached views
        // come from the tag.
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.item_theme, parent, false);
            mViewHolder = new ViewHolder();
            mViewHolder.imageView = (ImageView) view.findViewById(R.id.image);
            mViewHolder.textView = (TextView) view.findViewById(R.id.text);
            view.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) view.getTag();
        }

        ModelThemes item = getItem(position);
        // A null item leaves the row's existing colour and text unchanged.
        if (item != null) {
            // getTheme supplies the int given to setBackgroundColor, so it is used as a colour
            // value.
            mViewHolder.imageView.setBackgroundColor(item.getTheme());
            mViewHolder.textView.setText(item.getText());
        }

        return view;
    }

    public class ViewHolder {
        ImageView imageView;
        TextView textView;
    }
}

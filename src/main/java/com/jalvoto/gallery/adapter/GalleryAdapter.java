/*
 * Supplies square thumbnail cells for an android.widget.Gallery strip, each with a play badge
 * shown for videos. The cell side is computed once in the constructor from the screen orientation
 * and display width. Every getView call applies it through new Gallery.LayoutParams before asking
 * the MLoadMedia loader for the thumbnail. Scroll state is not tracked here: the loader always
 * receives false for it.
 */
package com.jalvoto.gallery.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.jalvoto.gallery.model.ModelMedia;
import com.jalvoto.gallery.util.MLoadMedia;

import ir.jalvoto.gallery.R;

import java.util.ArrayList;

public class GalleryAdapter extends ArrayAdapter<ModelMedia> {
    private Context context;
    private ViewHolder viewHolder;
    private boolean isPublic;
    private int sizeGallery;
    private ArrayList<ModelMedia> arrMedias;
    private Gallery mGallery;
    private MLoadMedia mLoadMedia;

    public int getSizeGallery() {
        return sizeGallery;
    }

    public void setSizeGallery(int sizeGallery) {
        this.sizeGallery = sizeGallery;
    }

    /**
     * Passed to the loader with each request. Running it calls notifyDataSetChanged, so the strip
     * rebinds its cells.
     */
    Runnable mNotifyRunnable = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    };

    public GalleryAdapter(Context context, Gallery gallery, ArrayList<ModelMedia> objects, boolean isPublic) {
        super(context, R.layout.item_gallery, objects);
        mGallery = gallery;
        this.isPublic = isPublic;
        this.context = context;
        arrMedias = objects;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // Landscape fits seven cells across the width, portrait four; a 1080 px wide portrait
        // display gives 270 px cells. If the orientation is neither value, sizeGallery keeps its
        // default of 0.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            sizeGallery = display.getWidth() / 7;
        } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            sizeGallery = display.getWidth() / 4;
        }
        setSizeGallery(sizeGallery);
        mLoadMedia = MLoadMedia.getInstance(context, 100, 100);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_gallery, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) view.findViewById(R.id.image);
            viewHolder.imagePlay = (ImageView) view.findViewById(R.id.imagePlay);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // New Gallery.LayoutParams replace the view's params on every bind, so each cell matches
        // the current sizeGallery, including any value set through setSizeGallery.
        view.setLayoutParams(new Gallery.LayoutParams(getSizeGallery(), getSizeGallery()));

        // The badge is half the cell side, 135 px for a 270 px cell.
        ViewGroup.LayoutParams paramsPlay = viewHolder.imagePlay.getLayoutParams();
        if (paramsPlay != null) {
            paramsPlay.height = getSizeGallery() / 2;
            paramsPlay.width = getSizeGallery() / 2;

            viewHolder.imagePlay.setLayoutParams(paramsPlay);
        }

        // Out-of-range positions leave the cell sized but with no image. Public media load from
        // the stock path, other media from the hidden path.
        if (position != -1 && position < arrMedias.size()) {
            ModelMedia item = getItem(position);
            if (item != null) {
                if (isPublic) {
                    mLoadMedia.loadBitmap(item.isVideo, item.getIdMedia(), item.getPathMediaStock(), viewHolder.imageView, false, mNotifyRunnable, isPublic, false);
                } else {
                    mLoadMedia.loadBitmap(item.isVideo, item.getIdMedia(), item.getPathMediaHidden(), viewHolder.imageView, false, mNotifyRunnable, isPublic, false);
                }

                // Visibility is set both ways so a recycled cell drops the previous item's badge.
                if (item.isVideo)
                    viewHolder.imagePlay.setVisibility(View.VISIBLE);
                else
                    viewHolder.imagePlay.setVisibility(View.GONE);
            }
        }

        return view;
    }

    private class ViewHolder {
        ImageView imageView, imagePlay;
    }
}

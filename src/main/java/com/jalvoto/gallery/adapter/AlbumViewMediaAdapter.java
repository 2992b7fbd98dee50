/*
 * Binds ModelMedia items to square grid cells that show a thumbnail, a play badge for videos and a
 * check mark for selected items. The cell side is derived once in the constructor from the display
 * width. getView applies that side, then asks the shared MLoadMedia loader for the thumbnail from
 * the stock or hidden path chosen by isPublic. It also passes the current scroll flag and
 * mNotifyRunnable, which lets the loader trigger a redraw.
 */
package com.jalvoto.gallery.adapter;

import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.jalvoto.gallery.model.ModelMedia;
import com.jalvoto.gallery.util.MLoadMedia;

import ir.jalvoto.gallery.R;

import java.util.ArrayList;

public class AlbumViewMediaAdapter extends ArrayAdapter<ModelMedia> {
    private Context context;
    private LayoutInflater inflater;
    private boolean isPublic;
    private ViewHolder viewHolder;
    public boolean scroolState = false;
    private int widthAlbum;
    private MLoadMedia mLoadMedia;
    /**
     * The same list is handed to the superclass; getView checks each position against its size
     * before reading an item.
     */
    private ArrayList<ModelMedia> arrMedias;

    Runnable mNotifyRunnable = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    };

    public AlbumViewMediaAdapter(Context context, ArrayList<ModelMedia> objects, boolean isPublic) {
        super(context, R.layout.item_media, objects);
        this.context = context;
        arrMedias = objects;
        this.isPublic = isPublic;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // Division happens before the subtraction: the display width over
        // number_columns_album_view, minus 10. For example, 1080 over 3 gives 360 - 10 = 350 px
        // per side.
        widthAlbum = display.getWidth() / (context.getResources().getInteger(R.integer.number_columns_album_view)) - 10;

        mLoadMedia = MLoadMedia.getInstance(context, 156, 156);
    }

    public boolean isScroolState() {
        return scroolState;
    }

    public void setScroolState(boolean scroolState) {
        this.scroolState = scroolState;
    }

    public int getWidthAlbum() {
        return widthAlbum;
    }

    public void setWidthAlbum(int widthAlbum) {
        this.widthAlbum = widthAlbum;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A new holder is made on every call, but when a recycled view is supplied it is replaced
        // by the holder stored in that view's tag.
        viewHolder = new ViewHolder();
        if (view == null) {
            view = inflater.inflate(R.layout.item_media, parent, false);

            viewHolder.imagePlay = (ImageView) view.findViewById(R.id.imagePlay);

            viewHolder.image = (ImageView) view.findViewById(R.id.image);
            viewHolder.imageCheck = (ImageView) view.findViewById(R.id.imageCheck);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // The cell is made square with side widthAlbum. The play badge below is half that side,
        // 175 px in the 350 px example.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            params.height = widthAlbum;
            params.width = widthAlbum;
            view.setLayoutParams(params);
        }

        ViewGroup.LayoutParams paramsPlay = viewHolder.imagePlay.getLayoutParams();
        if (paramsPlay != null) {
            paramsPlay.height = widthAlbum / 2;
            paramsPlay.width = widthAlbum / 2;

            viewHolder.imagePlay.setLayoutParams(paramsPlay);
        }

        // A position of -1, or one past the end of arrMedias, leaves the cell sized but not bound
        // to any item.
        if (position != -1 && position < arrMedias.size()) {
            ModelMedia item = getItem(position);
            if (item != null) {
                if (isPublic) {
                    mLoadMedia.loadBitmap(item.isVideo, item.getIdMedia(), item.getPathMediaStock(), viewHolder.image, isScroolState(), mNotifyRunnable, isPublic, false);
                } else {
                    mLoadMedia.loadBitmap(item.isVideo, item.getIdMedia(), item.getPathMediaHidden(), viewHolder.image, isScroolState(), mNotifyRunnable, isPublic, false);
                }

                if (item.isVideo)
                    viewHolder.imagePlay.setVisibility(View.VISIBLE);
                else
                    viewHolder.imagePlay.setVisibility(View.GONE);

                // Both branches set visibility so a recycled cell never keeps the previous item's
                // check mark.
                if (item.isChecked) {
                    viewHolder.imageCheck.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.imageCheck.setVisibility(View.GONE);
                }
            }
        }

        return view;
    }

    private class ViewHolder {
        ImageView imagePlay, image, imageCheck;
    }
}

/*
 * Binds ModelAlbum items to grid or list rows. Each row shows the album name with its media count,
 * four preview thumbnails, a play badge over each video thumbnail and a check mark for selected
 * albums. The constructor fixes row and badge dimensions from the display width and viewStyle.
 * getView then inflates or recycles a row, applies those sizes, and hands each thumbnail to the
 * shared MLoadMedia loader, choosing stock or hidden paths by isPublic. The scroll flag set
 * through setScroolState is read at bind time and passed to the loader along with mNotifyRunnable,
 * which lets the loader make the adapter redraw.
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
import android.widget.TextView;

import com.jalvoto.gallery.model.ModelAlbum;
import com.jalvoto.gallery.model.ModelMediaOfAlbum;
import com.jalvoto.gallery.util.MLoadMedia;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import ir.jalvoto.gallery.R;

import java.util.ArrayList;

public class AlbumAdapter extends ArrayAdapter<ModelAlbum> {
    private Context context;
    private LayoutInflater inflater;
    private boolean isPublic;
    /**
     * Holder of the row currently being bound. It is reassigned on every getView call, so it only
     * has meaning inside that call.
     */
    private ViewHolder viewHolder;
    private ImageLoader imageLoader;
    /**
     * Read by getView through isScroolState and forwarded to each loadBitmap call. A change only
     * reaches rows bound after it.
     */
    public boolean scroolState = false;
    /**
     * 1 selects the square grid layout; any other value selects the full-width list layout.
     */
    private int viewStyle;
    private int widthAlbum;
    private int heigthAlbum;
    private MLoadMedia mLoadMedia;
    private String navigationSelected;

    /**
     * Handed to the loader with each thumbnail request. Running it calls notifyDataSetChanged, so
     * the list rebinds its visible rows.
     */
    Runnable mNotifyRunnable = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    };

    public int getViewStyle() {
        return viewStyle;
    }

    public void setViewStyle(int viewStyle) {
        this.viewStyle = viewStyle;
    }

    /**
     * Sizes are computed only here, from the display width. A later setViewStyle call changes
     * which layout getView inflates, but not widthAlbum or heigthAlbum; only their setters change
     * those.
     */
    public AlbumAdapter(Context context, ArrayList<ModelAlbum> objects, boolean isPublic, int viewStyle) {
        super(context, 0, objects);
        this.context = context;
        this.isPublic = isPublic;
        this.viewStyle = viewStyle;
        setViewStyle(viewStyle);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        imageLoader = ImageLoader.getInstance();
        // Initialises the shared Universal Image Loader singleton with its default configuration
        // for this context.
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // In the grid, the display width is split across number_columns_album columns and the
        // height equals the width, so cells are square. For example, 1080 px over 3 columns gives
        // 360 by 360.
        if (viewStyle == 1) {
            widthAlbum = display.getWidth() / (context.getResources().getInteger(R.integer.number_columns_album));
            heigthAlbum = widthAlbum;
        } else {
            // In the list, each row spans the full display width and takes a fixed height from the
            // width_height_item_album dimension.
            widthAlbum = display.getWidth();
            heigthAlbum = (int) context.getResources().getDimension(R.dimen.width_height_item_album);
        }

        mLoadMedia = MLoadMedia.getInstance(context, 156, 156);
    }

    public String getNavigationSelected() {
        return navigationSelected;
    }

    public void setNavigationSelected(String navigationSelected) {
        this.navigationSelected = navigationSelected;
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

    public int getHeigthAlbum() {
        return heigthAlbum;
    }

    public void setHeigthAlbum(int heigthAlbum) {
        this.heigthAlbum = heigthAlbum;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A null convertView means a fresh row: the layout for the current view style is inflated
        // and its child views are cached in a tagged holder. Otherwise the holder is taken back
        // from the tag.
        if (view == null) {
            viewHolder = new ViewHolder();
            if (getViewStyle() == 1) {
                view = inflater.inflate(R.layout.item_album_new, parent, false);
            } else {
                view = inflater.inflate(R.layout.item_album_list, parent, false);
            }

            viewHolder.imagePlay = (ImageView) view.findViewById(R.id.imagePlay);
            viewHolder.imagePlay2 = (ImageView) view.findViewById(R.id.imagePlay2);
            viewHolder.imagePlay3 = (ImageView) view.findViewById(R.id.imagePlay3);
            viewHolder.imagePlay4 = (ImageView) view.findViewById(R.id.imagePlay4);

            viewHolder.image = (ImageView) view.findViewById(R.id.image);
            viewHolder.image2 = (ImageView) view.findViewById(R.id.image2);
            viewHolder.image3 = (ImageView) view.findViewById(R.id.image3);
            viewHolder.image4 = (ImageView) view.findViewById(R.id.image4);

            viewHolder.textNameAlbum = (TextView) view.findViewById(R.id.textNameAlbum);
            viewHolder.imageCheck = (ImageView) view.findViewById(R.id.imageCheck);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Sizes are reapplied on every bind because a recycled row keeps its earlier params. When
        // the view has no params yet, sizing is skipped.
        if (params != null) {
            params.height = getHeigthAlbum();
            params.width = getWidthAlbum();
            view.setLayoutParams(params);
        }

        // All four play badges share one params object sized to a quarter of the row's width and
        // height. In the 360 by 360 example, each badge is 90 by 90.
        ViewGroup.LayoutParams paramsPlay = viewHolder.imagePlay.getLayoutParams();
        if (paramsPlay != null) {
            paramsPlay.height = getHeigthAlbum() / 4;
            paramsPlay.width = getWidthAlbum() / 4;

            viewHolder.imagePlay.setLayoutParams(paramsPlay);
            viewHolder.imagePlay2.setLayoutParams(paramsPlay);
            viewHolder.imagePlay3.setLayoutParams(paramsPlay);
            viewHolder.imagePlay4.setLayoutParams(paramsPlay);
        }

        ModelAlbum item = getItem(position);
        if (item != null) {
            // The label is the name, a bar, then the media count, for example "Camera | 42".
            viewHolder.textNameAlbum.setText(item.getNameAlbum() + " | " + item.getNumberMedia());

            ModelMediaOfAlbum modelMediaOfAlbum = item.getMediaOfAlbum();
            // An album without preview media gets an empty ModelMediaOfAlbum, so the calls below
            // need no null checks.
            if (modelMediaOfAlbum == null)
                modelMediaOfAlbum = new ModelMediaOfAlbum();

            // Slots are filled in reverse: image shows preview four, image2 preview three, image3
            // preview two and image4 preview one. Public albums load from the stock paths, others
            // from the hidden paths.
            if (isPublic) {
                mLoadMedia.loadBitmap(modelMediaOfAlbum.isVideo4(), modelMediaOfAlbum.getIdMedia4(), modelMediaOfAlbum.getPathMediaStock4(), viewHolder.image, isScroolState(), mNotifyRunnable, isPublic, true);
                mLoadMedia.loadBitmap(modelMediaOfAlbum.isVideo3(), modelMediaOfAlbum.getIdMedia3(), modelMediaOfAlbum.getPathMediaStock3(), viewHolder.image2, isScroolState(), mNotifyRunnable, isPublic, true);
                mLoadMedia.loadBitmap(modelMediaOfAlbum.isVideo2(), modelMediaOfAlbum.getIdMedia2(), modelMediaOfAlbum.getPathMediaStock2(), viewHolder.image3, isScroolState(), mNotifyRunnable, isPublic, true);
                mLoadMedia.loadBitmap(modelMediaOfAlbum.isVideo(), modelMediaOfAlbum.getIdMedia(), modelMediaOfAlbum.getPathMediaStock(), viewHolder.image4, isScroolState(), mNotifyRunnable, isPublic, true);
            } else {
                mLoadMedia.loadBitmap(modelMediaOfAlbum.isVideo4(), modelMediaOfAlbum.getIdMedia4(), modelMediaOfAlbum.getPathMediaHidden4(), viewHolder.image, isScroolState(), mNotifyRunnable, isPublic, true);
                mLoadMedia.loadBitmap(modelMediaOfAlbum.isVideo3(), modelMediaOfAlbum.getIdMedia3(), modelMediaOfAlbum.getPathMediaHidden3(), viewHolder.image2, isScroolState(), mNotifyRunnable, isPublic, true);
                mLoadMedia.loadBitmap(modelMediaOfAlbum.isVideo2(), modelMediaOfAlbum.getIdMedia2(), modelMediaOfAlbum.getPathMediaHidden2(), viewHolder.image3, isScroolState(), mNotifyRunnable, isPublic, true);
                mLoadMedia.loadBitmap(modelMediaOfAlbum.isVideo(), modelMediaOfAlbum.getIdMedia(), modelMediaOfAlbum.getPathMediaHidden(), viewHolder.image4, isScroolState(), mNotifyRunnable, isPublic, true);
            }

            // Each badge follows the same reversed mapping as its thumbnail, so imagePlay sits
            // over image, which shows preview four.
            if (modelMediaOfAlbum.isVideo4())
                viewHolder.imagePlay.setVisibility(View.VISIBLE);
            else
                viewHolder.imagePlay.setVisibility(View.GONE);

            if (modelMediaOfAlbum.isVideo3())
                viewHolder.imagePlay2.setVisibility(View.VISIBLE);
            else
                viewHolder.imagePlay2.setVisibility(View.GONE);

            if (modelMediaOfAlbum.isVideo2())
                viewHolder.imagePlay3.setVisibility(View.VISIBLE);
            else
                viewHolder.imagePlay3.setVisibility(View.GONE);

            if (modelMediaOfAlbum.isVideo())
                viewHolder.imagePlay4.setVisibility(View.VISIBLE);
            else
                viewHolder.imagePlay4.setVisibility(View.GONE);

            // Visibility is set in both branches because a recycled row may still show the
            // previous album's check state.
            if (item.isChecked) {
                viewHolder.imageCheck.setVisibility(View.VISIBLE);
            } else {
                viewHolder.imageCheck.setVisibility(View.GONE);
            }
        }

        return view;
    }

    /**
     * Caches a row's child views so findViewById runs only when the row is first inflated.
     */
    private class ViewHolder {
        ImageView
                imagePlay, imagePlay2, imagePlay3, imagePlay4,
                image, image2, image3, image4, imageCheck;
        TextView textNameAlbum;
    }
}

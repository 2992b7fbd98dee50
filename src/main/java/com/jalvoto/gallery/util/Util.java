/*
 * Supports a gallery that hides media by moving files between their normal (stock) paths and
 * private album folders. It also keeps two stores in step: DbHelper records hidden albums and
 * media, while DbProvider lists and removes stock media. Static helpers copy files, classify paths
 * by extension, check telephony and network, build share intents, and map the stored "key_theme"
 * number to styles, colours and drawables. The nested AsyncTask classes share one pattern.
 * onPreExecute counts the work on the UI thread and sets up a ProgressDialog, doInBackground moves
 * or deletes files and updates the stores, and a running counter feeds publishProgress. Most tasks
 * then pass a result to an MInterface.onTask callback in onPostExecute.
 */
package com.jalvoto.gallery.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import com.jalvoto.gallery.db.DbHelper;
import com.jalvoto.gallery.db.DbProvider;
import com.jalvoto.gallery.interfaces.MInterface;
import com.jalvoto.gallery.model.ModelAlbum;
import com.jalvoto.gallery.model.ModelMedia;
import com.jalvoto.gallery.preference.IntPref;
import com.jalvoto.gallery.preference.StringPref;

import ir.jalvoto.gallery.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

/**
 * Holds only static members and static nested classes, so Util has no state of its own; every task
 * instance carries its own lists, counters and dialog, and a new instance is needed per run as
 * AsyncTask allows one execute each.
 */
public class Util {

    /**
     * Copies in 1 KB chunks. A missing source, or any exception during the copy, returns false;
     * both files are closed either way.
     */
    public static boolean copyFile(String oldPath, String newPath) {
        try {
            int bytesum = 0;
            int byteread = 0;
            File oldfile = new File(oldPath);
            if (oldfile.exists()) {
                try (InputStream inStream = new FileInputStream(oldPath);
                        FileOutputStream fs = new FileOutputStream(newPath)) {
                    byte[] buffer = new byte[1024];
                    while ((byteread = inStream.read(buffer)) != -1) {
                        bytesum += byteread;
                        fs.write(buffer, 0, byteread);
                    }
                }
            }
            // The result reflects whether the source existed after the copy: true means the stream
            // loop finished without an exception, false covers a missing source and any failure
            // inside the try, including a missing target folder.
            return oldfile.exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A BitmapDrawable hands back its own backing bitmap rather than a new one, so the caller must
     * not recycle it while the drawable is still in use; any other drawable is painted into a
     * fresh ARGB_8888 bitmap of its intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // createBitmap needs positive width and height, so a drawable that reports no
            // intrinsic size (-1, as colour drawables do) makes this call throw
            // IllegalArgumentException.
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Setting the bounds to the full canvas makes the drawable fill the new bitmap;
            // without this it would draw with whatever bounds it already had, possibly none.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no dialing; every other phone type the TelephonyManager
     * reports, such as GSM, CDMA or SIP, returns true.
     */
    public static boolean isDialSupport(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    public static boolean checkIsImage(String patch) {
        boolean isImage = false;
        if (patch != null) {
            // The extension is taken from the last dot and keeps it, so "a/b.JPG" gives ".JPG"; a
            // path with no dot is compared whole. The comparison ignores case. A null path returns
            // false.
            String ext = patch.substring(Math.max(patch.lastIndexOf("."), 0), patch.length());
            // Example: "IMG_1.WebP" yields ".WebP" and matches, while "photo.jpg.bak" yields
            // ".bak" and is not treated as an image.
            if (ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".jpeg") || ext.equalsIgnoreCase(".png")
                    || ext.equalsIgnoreCase(".bmp") || ext.equalsIgnoreCase(".gif") || ext.equalsIgnoreCase(".webp")) {
                isImage = true;
            }
        }
        return isImage;
    }

    /**
     * Finds the extension exactly as checkIsImage does: from the last dot, dot included, case
     * ignored, null giving false. "clip.MP4" yields ".MP4" and matches; a name ending in "mp4"
     * with no dot is compared whole and does not.
     */
    public static boolean checkIsVideo(String patch) {
        boolean isVideo = false;
        if (patch != null) {
            String ext = patch.substring(Math.max(patch.lastIndexOf("."), 0), patch.length());
            if (ext.equalsIgnoreCase(".3gp") || ext.equalsIgnoreCase(".mp4") || ext.equalsIgnoreCase(".webm")
                    || ext.equalsIgnoreCase(".mkv") || ext.equalsIgnoreCase(".mov")) {
                isVideo = true;
            }
        }
        return isVideo;
    }

    public static void shareFile(Activity activity, Uri uri) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM,uri);
        shareIntent.setType("*/*");
        activity.startActivityForResult(Intent.createChooser(shareIntent, activity.getResources().getText(R.string.share)), 10);
    }

    public static void shareFileMultiple(Activity activity, ArrayList<Uri> arrUri) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrUri);
        shareIntent.setType("*/*");
        activity.startActivityForResult(Intent.createChooser(shareIntent, activity.getResources().getText(R.string.share)),
                10);
    }

    /**
     * Only mobile and Wi-Fi networks are checked, so a link over any other network type returns
     * false; a null context or a missing ConnectivityManager also gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            boolean is3g = false;
            boolean isWifi = false;
            // getNetworkInfo returns null when the device has no network of that type, which is
            // why each result is null-checked before isConnected is read.
            NetworkInfo info3G = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo infoWiFi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info3G != null) {
                is3g = info3G.isConnected();
            }
            if (infoWiFi != null) {
                isWifi = infoWiFi.isConnected();
            }
            if (is3g || isWifi) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Reads "key_theme" with default 1 for each comparison. The mapping is 1 red, 2 gray, 3 green,
     * 4 blue, 5 pink, 6 orange, 7 black, 8 cyan; any other value falls back to red, as does an
     * unset key through its default. The branches test 6 before 5, but each value still maps to
     * one style.
     */
    public static int getTheme(Context mCxt) {
        int theme = R.style.Theme_Red;
        if (IntPref.getPreference(mCxt, "key_theme", 1) == 1) {
            theme = R.style.Theme_Red;
        } else if (IntPref.getPreference(mCxt, "key_theme", 1) == 2) {
            theme = R.style.Theme_Gray;
        } else if (IntPref.getPreference(mCxt, "key_theme", 1) == 3) {
            theme = R.style.Theme_Green;
        } else if (IntPref.getPreference(mCxt, "key_theme", 1) == 4) {
            theme = R.style.Theme_Blue;
        } else if (IntPref.getPreference(mCxt, "key_theme", 1) == 6) {
            theme = R.style.Theme_Orange;
        } else if (IntPref.getPreference(mCxt, "key_theme", 1) == 5) {
            theme = R.style.Theme_Pink;
        } else if (IntPref.getPreference(mCxt, "key_theme", 1) == 7) {
            theme = R.style.Theme_Black;
        } else if (IntPref.getPreference(mCxt, "key_theme", 1) == 8) {
            theme = R.style.Theme_Cyan;
        }
        return theme;
    }

    /**
     * Uses the same number-to-theme mapping as getTheme but returns the action bar colour. The
     * four theme methods must be kept in step: a new theme number needs a branch in each, or it
     * falls back to red in some and not in others.
     */
    public static int getColorTheme(Context mCxt) {
        if (IntPref.getPreference(mCxt, "key_theme", 1) == 1) {
            return mCxt.getResources().getColor(R.color.color_bg_actionbar_red);
        } else if (IntPref.getPreference(mCxt, "key_theme", 1) == 2) {
            return mCxt.getResources().getColor(R.color.color_bg_actionbar_gray);
        } else if (IntPref.getPreference(mCxt, "key_theme", 1) == 3) {
            return mCxt.getResources().getColor(R.color.color_bg_actionbar_green);
        } else if (IntPref.getPreference(mCxt, "key_theme", 1) == 4) {
            return mCxt.getResources().getColor(R.color.color_bg_actionbar_blue);
        } else if (IntPref.getPreference(mCxt, "key_theme", 1) == 6) {
            return mCxt.getResources().getColor(R.color.color_bg_actionbar_orange);
        } else if (IntPref.getPreference(mCxt, "key_theme", 1) == 5) {
            return mCxt.getResources().getColor(R.color.color_bg_actionbar_pink);
        } else if (IntPref.getPreference(mCxt, "key_theme", 1) == 7) {
            return mCxt.getResources().getColor(R.color.color_bg_actionbar_black);
        } else if (IntPref.getPreference(mCxt, "key_theme", 1) == 8) {
            return mCxt.getResources().getColor(R.color.color_bg_actionbar_cyan);
        }
        return mCxt.getResources().getColor(R.color.color_bg_actionbar_red);
    }

    /**
     * Gives the progress drawable that the tasks below put on their horizontal ProgressDialog, so
     * the bar follows the chosen theme; same mapping and red fallback as getTheme.
     */
    public static Drawable getDrawableTheme(Context mCxt) {
        if (IntPref.getPreference(mCxt, "key_theme", 1) == 1) {
            return mCxt.getResources().getDrawable(R.drawable.custom_progress_red);
        } else if (IntPref.getPreference(mCxt, "key_theme", 1) == 2) {
            return mCxt.getResources().getDrawable(R.drawable.custom_progress_gray);
        } else if (IntPref.getPreference(mCxt, "key_theme", 1) == 3) {
            return mCxt.getResources().getDrawable(R.drawable.custom_progress_green);
        } else if (IntPref.getPreference(mCxt, "key_theme", 1) == 4) {
            return mCxt.getResources().getDrawable(R.drawable.custom_progress_blue);
        } else if (IntPref.getPreference(mCxt, "key_theme", 1) == 6) {
            return mCxt.getResources().getDrawable(R.drawable.custom_progress_orange);
        } else if (IntPref.getPreference(mCxt, "key_theme", 1) == 5) {
            return mCxt.getResources().getDrawable(R.drawable.custom_progress_pink);
        } else if (IntPref.getPreference(mCxt, "key_theme", 1) == 7) {
            return mCxt.getResources().getDrawable(R.drawable.custom_progress_black);
        } else if (IntPref.getPreference(mCxt, "key_theme", 1) == 8) {
            return mCxt.getResources().getDrawable(R.drawable.custom_progress_cyan);
        }
        return mCxt.getResources().getDrawable(R.drawable.custom_progress_red);
    }

    /**
     * Returns the action bar background drawable for the stored theme, with the same number
     * mapping and red fallback as the other three theme lookups.
     */
    public static Drawable getDrawableBgActionBar(Context mCxt) {
        if (IntPref.getPreference(mCxt, "key_theme", 1) == 1) {
            return mCxt.getResources().getDrawable(R.drawable.bg_action_bar_red);
        } else if (IntPref.getPreference(mCxt, "key_theme", 1) == 2) {
            return mCxt.getResources().getDrawable(R.drawable.bg_action_bar_gray);
        } else if (IntPref.getPreference(mCxt, "key_theme", 1) == 3) {
            return mCxt.getResources().getDrawable(R.drawable.bg_action_bar_green);
        } else if (IntPref.getPreference(mCxt, "key_theme", 1) == 4) {
            return mCxt.getResources().getDrawable(R.drawable.bg_action_bar_blue);
        } else if (IntPref.getPreference(mCxt, "key_theme", 1) == 6) {
            return mCxt.getResources().getDrawable(R.drawable.bg_action_bar_orange);
        } else if (IntPref.getPreference(mCxt, "key_theme", 1) == 5) {
            return mCxt.getResources().getDrawable(R.drawable.bg_action_bar_pink);
        } else if (IntPref.getPreference(mCxt, "key_theme", 1) == 7) {
            return mCxt.getResources().getDrawable(R.drawable.bg_action_bar_black);
        } else if (IntPref.getPreference(mCxt, "key_theme", 1) == 8) {
            return mCxt.getResources().getDrawable(R.drawable.bg_action_bar_cyan);
        }
        return mCxt.getResources().getDrawable(R.drawable.bg_action_bar_red);
    }

    /**
     * Restores hidden media to their stock paths. Given albums, it reads each album's hidden media
     * from DbHelper, filtered by navigationSelected; given no albums, it works on the list passed
     * in. Each media that moves back is dropped from DbHelper and added to DbProvider.
     */
    public static class UnHideMedia extends AsyncTask<Void, Integer, Void> {
        private ProgressDialog progressDialog;
        private Activity activity;
        private ArrayList<ModelAlbum> arrAlbums;
        private ArrayList<ModelMedia> arrMedias;
        private DbHelper mDbHelper;
        private DbProvider mDbProvider;
        /**
         * Count of media handled so far. It rises once per item in unhideMedia, whether or not the
         * move worked, and onProgressUpdate shows it as the dialog's progress.
         */
        private int mProgressStatus = 0;
        /**
         * Dialog maximum, filled in onPreExecute from the same store and filter that
         * doInBackground later uses, so a full run ends with the bar at its maximum.
         */
        private int sumMedia = 0;
        private int navigationSelected = 0; //0:all media | 1: all photos | 2: all videos
        /**
         * Folder taken from the first media's stock path with its name cut out; it is created
         * ahead of time so the restore has a parent directory to land in.
         */
        private String pathAlbumStock = null;
        private MInterface.onTask mTask;
        private boolean showProgress;

        public UnHideMedia(Activity activity, ArrayList<ModelMedia> arrMedias, ArrayList<ModelAlbum> arrAlbums,
                           int navigationSelected, boolean showProgress, MInterface.onTask mTask) {
            this.mTask = mTask;
            this.activity = activity;
            this.arrAlbums = arrAlbums;
            this.arrMedias = arrMedias;
            this.mDbHelper = DbHelper.getInstance(activity);
            this.mDbProvider = DbProvider.getinstance(activity);
            this.navigationSelected = navigationSelected;
            this.showProgress = showProgress;
        }

        /**
         * Runs on the UI thread, so the DbHelper queries used for counting block it. With albums,
         * sumMedia adds up the filtered hidden media across all albums; without albums it is the
         * size of the given list, which must then be non-null.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (arrAlbums != null) {
                // navigationSelected 0 counts all media, 1 only photos, and any other value only
                // videos; doInBackground splits the same way, so the maximum matches the work
                // done.
                if (navigationSelected == 0) {
                    for (ModelAlbum album : arrAlbums) {
                        ArrayList<ModelMedia> arrMedias = mDbHelper
                                .getAllMedia(album.getIdAlbum());
                        sumMedia += arrMedias.size();
                    }
                } else if (navigationSelected == 1) {
                    for (ModelAlbum album : arrAlbums) {
                        ArrayList<ModelMedia> arrMedias = mDbHelper
                                .getAllPhotos(album.getIdAlbum());
                        sumMedia += arrMedias.size();
                    }
                } else {
                    for (ModelAlbum album : arrAlbums) {
                        ArrayList<ModelMedia> arrMedias = mDbHelper
                                .getAllVideos(album.getIdAlbum());
                        sumMedia += arrMedias.size();
                    }
                }
            } else {
                sumMedia = arrMedias.size();
            }
            if (showProgress) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMax(sumMedia);
                progressDialog.setMessage(activity.getString(R.string.unhiding_media));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgressDrawable(Util.getDrawableTheme(activity));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setProgress(0);
                progressDialog.show();
            }

            if (arrMedias != null && arrMedias.size() > 0) {
                String pathMediaStock = arrMedias.get(0).getPathMediaStock();
                String nameMediaStock = arrMedias.get(0).getNameMedia();
                try {
                    // Example: stock path "/sdcard/DCIM/a.jpg" with name "a.jpg" gives
                    // "/sdcard/DCIM/". String.replace removes every occurrence of the name, so a
                    // folder whose own name contains the media name loses that part too.
                    if (pathMediaStock != null && nameMediaStock != null && pathMediaStock.indexOf(nameMediaStock) != -1) {
                        pathAlbumStock = pathMediaStock.replace(nameMediaStock, "");
                    } else {
                        // When either value is null or the name is not inside the path, the text
                        // of R.string.photos is used as the folder path instead.
                        pathAlbumStock = activity.getString(R.string.photos);
                    }
                    File fileAlbumStock = new File(pathAlbumStock);
                    fileAlbumStock.mkdirs();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The arrMedias field is overwritten for each album, so after the loop it holds the
            // last album's list, and that list is what onPostExecute hands to the callback.
            if (arrAlbums != null && arrAlbums.size() > 0) {
                for (ModelAlbum album : arrAlbums) {
                    if (navigationSelected == 0) {
                        arrMedias = mDbHelper.getAllMedia(album.getIdAlbum());
                    } else if (navigationSelected == 1) {
                        arrMedias = mDbHelper.getAllPhotos(album.getIdAlbum());
                    } else {
                        arrMedias = mDbHelper.getAllVideos(album.getIdAlbum());
                    }
                    if (arrMedias != null && arrMedias.size() > 0) {
                        // Prepares this album's stock folder from its first media, using the same
                        // name-stripping rule as onPreExecute.
                        String pathMediaStock = arrMedias.get(0).getPathMediaStock();
                        String nameMediaStock = arrMedias.get(0).getNameMedia();
                        if (pathMediaStock.indexOf(nameMediaStock) != -1) {
                            pathAlbumStock = pathMediaStock.replace(nameMediaStock, "");
                        } else {
                            pathAlbumStock = activity.getString(R.string.photos);
                        }
                        File fileAlbumStock = new File(pathAlbumStock);
                        fileAlbumStock.mkdirs();
                    }
                    if (arrMedias != null) {
                        unhideMedia(activity, arrMedias, mTask);
                    }
                    // The album row goes once no media are left in it (under a filter the other
                    // type stays hidden). File.delete removes a directory only when it is empty,
                    // so the folder stays if any file could not be moved out.
                    if (arrMedias != null && mDbHelper.getAllMedia(album.getIdAlbum()).isEmpty()) {
                        mDbHelper.deleteAlbumById(album.getIdAlbum());
                        File filePathAlbum = new File(album.getPathAlbum());
                        filePathAlbum.delete();
                    }
                }
            } else {
                // Reached with no albums or an empty album list; the list given to the constructor
                // is restored as it is.
                unhideMedia(activity, arrMedias, mTask);
            }
            return null;
        }

        /**
         * Reads the counter field instead of the published value. Both come from the same field,
         * so the bar shows the latest count even when several updates are merged into one call.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (showProgress) {
                progressDialog.setProgress(mProgressStatus);
            }
        }

        /**
         * Runs on the UI thread after doInBackground; the dialog exists only when showProgress is
         * set, matching its creation in onPreExecute.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (showProgress) {
                progressDialog.dismiss();
            }
            mTask.onTaskComplete(arrMedias);
        }

        /**
         * Moves hidden files back to their stock path and registers them in the media provider again.
         *
         * @param activity :this is Activity
         * @param arrMedias: the media to unhide
         */
        private void unhideMedia(Activity activity, ArrayList<ModelMedia> arrMedias, MInterface.onTask mTask) {
            for (ModelMedia media : arrMedias) {
                // The counter rises before the move is tried, so failed items still move the
                // progress bar forward.
                mProgressStatus += 1;
                try {
                    // publishProgress is called only when a dialog exists, since onProgressUpdate
                    // sets progress on progressDialog; exceptions from it are swallowed so the
                    // restore continues.
                    if (showProgress) {
                        publishProgress(mProgressStatus);
                    }
                } catch (Exception e) {
                }
                File fileStock = new File(media.getPathMediaStock());
                File fileHidden = new File(media.getPathMediaHidden());
                // The thumbnail sits next to the hidden file under the same path plus
                // ".Glus_Thumb", which is where the hiding tasks write it.
                File fileHiddenThumb = new File(media.getPathMediaHidden() + ".Glus_Thumb");
                // Reverses the hide step: the hidden file goes back to its stock path. Its stock
                // directory is made first (media may come from several folders), because renameTo
                // cannot create missing parent directories.
                fileStock.getParentFile().mkdirs();
                // renameTo fails when source and target are on different file systems, so a failed
                // rename falls back to a copy followed by deleting the hidden file.
                boolean result = fileHidden.renameTo(fileStock);
                if (!result) {
                    boolean copy = Util.copyFile(media.getPathMediaHidden(), media.getPathMediaStock());
                    // The hidden file and its thumbnail are deleted only once the copy reported
                    // success and the stock file exists, so a failed copy leaves the hidden file
                    // in place and its row untouched.
                    if (copy && fileStock.exists()) {
                        fileHidden.delete();
                        fileHiddenThumb.delete();
                        result = true;
                    }
                } else {
                    // After a plain rename the hidden file is already gone, and only the thumbnail
                    // is left to remove.
                    fileHiddenThumb.delete();
                }
                // Database changes happen only after the file is back, so a media whose move
                // failed stays recorded as hidden in DbHelper and is not re-added to DbProvider.
                if (result) {
                    mDbHelper.deleteMediaById(media.getIdMedia());
                    // The last argument to insertMedia tells DbProvider whether the item is a
                    // video, chosen from media.isVideo().
                    if (media.isVideo()) {
                        mDbProvider.insertMedia(media.getNameMedia(), media.getPathMediaStock(),
                                media.getDate(), true);
                    } else {
                        mDbProvider.insertMedia(media.getNameMedia(), media.getPathMediaStock(),
                                media.getDate(), false);
                    }
                }
            }
        }
    }

    /**
     * Deletes hidden media for good: their files, their ".Glus_Thumb" thumbnails and their
     * DbHelper rows. Counting, the dialog and the album-or-list choice mirror UnHideMedia.
     */
    public static class DeleteMediaHidden extends AsyncTask<Void, Integer, Void> {
        private ProgressDialog progressDialog;
        private Activity activity;
        private ArrayList<ModelAlbum> arrAlbums;
        private ArrayList<ModelMedia> arrMedias;
        private DbHelper mDbHelper;
        private MInterface.onTask task;
        private int mProgressStatus = 0;
        private int sumMedia = 0;
        private int navigationSelected = 0;//0:all media | 1: all photos | 2: all videos
        private boolean showProgress;

        public DeleteMediaHidden(Activity activity, ArrayList<ModelMedia> arrMedias, ArrayList<ModelAlbum> arrAlbums,
                                 int navigationSelected, boolean showProgress, MInterface.onTask task) {
            this.activity = activity;
            this.arrAlbums = arrAlbums;
            this.arrMedias = arrMedias;
            this.task = task;
            this.mDbHelper = DbHelper.getInstance(activity);
            this.navigationSelected = navigationSelected;
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (arrAlbums != null) {
                if (navigationSelected == 0) {
                    for (ModelAlbum album : arrAlbums) {
                        ArrayList<ModelMedia> arrMedias = mDbHelper
                                .getAllMedia(album.getIdAlbum());
                        sumMedia += arrMedias.size();
                    }
                } else if (navigationSelected == 1) {
                    for (ModelAlbum album : arrAlbums) {
                        ArrayList<ModelMedia> arrMedias = mDbHelper
                                .getAllPhotos(album.getIdAlbum());
                        sumMedia += arrMedias.size();
                    }
                } else {
                    for (ModelAlbum album : arrAlbums) {
                        ArrayList<ModelMedia> arrMedias = mDbHelper
                                .getAllVideos(album.getIdAlbum());
                        sumMedia += arrMedias.size();
                    }
                }
            } else {
                // Without albums the count is the given list's size, so that list must be non-null
                // in this case.
                sumMedia = arrMedias.size();
            }
            if (showProgress) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(activity.getString(R.string.deleting_media));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgressDrawable(Util.getDrawableTheme(activity));
                progressDialog.setMax(sumMedia);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setProgress(0);
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (arrAlbums != null && arrAlbums.size() > 0) {
                for (ModelAlbum album : arrAlbums) {
                    // A local list is used here, so the arrMedias field keeps the constructor's
                    // value; that value, null when only albums were given, is what onPostExecute
                    // reports.
                    ArrayList<ModelMedia> arrMedias;
                    if (navigationSelected == 0) {
                        arrMedias = mDbHelper.getAllMedia(album.getIdAlbum());
                    } else if (navigationSelected == 1) {
                        arrMedias = mDbHelper.getAllPhotos(album.getIdAlbum());
                    } else {
                        arrMedias = mDbHelper.getAllVideos(album.getIdAlbum());
                    }
                    if (arrMedias != null) {
                        deleteMediaStock(arrMedias);
                    }
                    // The album row goes once no media rows are left in it; the folder delete
                    // below succeeds only once every file inside is gone.
                    if (arrMedias != null && mDbHelper.getAllMedia(album.getIdAlbum()).isEmpty()) {
                        mDbHelper.deleteAlbumById(album.getIdAlbum());
                        File filePathAlbum = new File(album.getPathAlbum());
                        filePathAlbum.delete();
                    }
                }
            } else {
                // With no albums, or an empty album list, the constructor's list is deleted
                // directly.
                deleteMediaStock(arrMedias);
            }
            return null;
        }

        private void deleteMediaStock(ArrayList<ModelMedia> arrMedias) {
            // For each media this removes the hidden file, the DbHelper row and the thumbnail. The
            // results of File.delete are not checked, so the row is removed even when the file
            // could not be deleted.
            for (ModelMedia media : arrMedias) {
                mProgressStatus += 1;
                try {
                    if (showProgress) {
                        publishProgress(mProgressStatus);
                    }
                } catch (Exception e) {
                }

                File pathPhoto = new File(media.getPathMediaHidden());
                pathPhoto.delete();
                mDbHelper.deleteMediaById(media.getIdMedia());
                File pathPhotoThumb = new File(media.getPathMediaHidden() + ".Glus_Thumb");
                pathPhotoThumb.delete();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (showProgress) {
                // As in the other tasks, the counter field is shown rather than the published
                // values.
                progressDialog.setProgress(mProgressStatus);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (showProgress) {
                progressDialog.dismiss();
            }
            task.onTaskComplete(arrMedias);
        }
    }

    /**
     * Deletes media files at their stock paths and removes their DbProvider entries. Both the
     * album-based lists and the counts come from DbProvider rather than DbHelper.
     */
    public static class DeleteMediaStock extends AsyncTask<Void, Integer, Void> {
        private ProgressDialog progressDialog;
        private Activity activity;
        private ArrayList<ModelAlbum> arrAlbums;
        private ArrayList<ModelMedia> arrMedias;
        private DbProvider mDbProvider;
        private MInterface.onTask task;
        private int mProgressStatus = 0;
        private int sumMedia = 0;
        private int navigationSelected = 0;//0:all media | 1: all photos | 2: all videos
        private boolean showProgress;

        public DeleteMediaStock(Activity activity, ArrayList<ModelMedia> arrMedias, ArrayList<ModelAlbum> arrAlbums,
                                int navigationSelected, boolean showProgress, MInterface.onTask task) {

            this.activity = activity;
            this.arrAlbums = arrAlbums;
            this.arrMedias = arrMedias;
            this.task = task;
            this.mDbProvider = DbProvider.getinstance(activity);
            this.navigationSelected = navigationSelected;
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (arrAlbums != null) {
                if (navigationSelected == 0) {
                    for (ModelAlbum album : arrAlbums) {
                        ArrayList<ModelMedia> arrMedias = mDbProvider
                                .getAllMedias(album.getIdAlbum());
                        sumMedia += arrMedias.size();
                    }
                } else if (navigationSelected == 1) {
                    for (ModelAlbum album : arrAlbums) {
                        ArrayList<ModelMedia> arrMedias = mDbProvider
                                .getAllPhotos(album.getIdAlbum());
                        sumMedia += arrMedias.size();
                    }
                } else {
                    for (ModelAlbum album : arrAlbums) {
                        ArrayList<ModelMedia> arrMedias = mDbProvider
                                .getAllVideos(album.getIdAlbum());
                        sumMedia += arrMedias.size();
                    }
                }
            } else {
                sumMedia = arrMedias.size();
            }
            if (showProgress) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(activity.getString(R.string.deleting_media));
                progressDialog.setMax(sumMedia);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgressDrawable(Util.getDrawableTheme(activity));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setProgress(0);
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Unlike the hidden-media tasks, this loop removes no album row or folder; only the
            // media inside are deleted.
            if (arrAlbums != null && arrAlbums.size() > 0) {
                for (ModelAlbum album : arrAlbums) {
                    // A local list again, so onPostExecute reports the constructor's list, which
                    // is null when only albums were given.
                    ArrayList<ModelMedia> arrMedias;
                    if (navigationSelected == 0) {
                        arrMedias = mDbProvider.getAllMedias(album.getIdAlbum());
                    } else if (navigationSelected == 1) {
                        arrMedias = mDbProvider.getAllPhotos(album.getIdAlbum());
                    } else {
                        arrMedias = mDbProvider.getAllVideos(album.getIdAlbum());
                    }
                    if (arrMedias != null) {
                        deleteMediaStock(arrMedias);
                    }

                }
            } else {
                deleteMediaStock(arrMedias);
            }
            return null;
        }

        private void deleteMediaStock(ArrayList<ModelMedia> arrMedias) {
            for (ModelMedia media : arrMedias) {
                mProgressStatus += 1;
                try {
                    if (showProgress) {
                        publishProgress(mProgressStatus);
                    }
                } catch (Exception e) {
                }

                // The file is deleted before the provider entry, and the delete result is not
                // checked, so the entry is removed either way.
                File pathPhoto = new File(media.getPathMediaStock());
                pathPhoto.delete();
                // Videos and photos are removed through separate DbProvider calls, keyed by the
                // media id.
                if (media.isVideo()) {
                    mDbProvider.deleteVideosProvider(media.getIdMedia());
                } else {
                    mDbProvider.deletePhotosProvider(media.getIdMedia());
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (showProgress) {
                progressDialog.setProgress(mProgressStatus);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (showProgress) {
                progressDialog.dismiss();
            }
            task.onTaskComplete(arrMedias);
        }
    }

    /**
     * Hides stock media. Each file is renamed, or copied and then deleted, into an album folder
     * under Config.getPathFinal(typeStorage). The media is then recorded in DbHelper and its
     * DbProvider entry removed. Given albums, it hides each album's filtered provider media;
     * otherwise it hides the given list into the first item's album.
     */
    public static class HiddenMedia extends AsyncTask<Void, Integer, Void> {
        private Activity activity;
        private ProgressDialog progressDialog;
        private ArrayList<ModelMedia> arrMedias;
        private long idAlbum;
        private String nameAlbum;
        private String pathAlbum = null;
        private File filePathAlbum = null;
        private DbHelper mDbHelper;
        private DbProvider mDbProvider;
        private MInterface.onTask mTask;
        private int mProgressStatus = 0;
        private int sumMedia = 0;
        private ArrayList<ModelAlbum> arrAlbums;
        private int navigationSelected = 0;//0:all media | 1: all photos | 2: all videos
        private boolean showProgress;
        /**
         * Read from the "storage" string preference with default "1"; a value that is not a number
         * makes the constructor throw NumberFormatException.
         */
        int typeStorage;

        public HiddenMedia(Activity activity, ArrayList<ModelMedia> arrMedias,
                           ArrayList<ModelAlbum> arrAlbums, int navigationSelected, boolean showProgress,
                           MInterface.onTask mTask) {
            this.activity = activity;
            this.arrMedias = arrMedias;
            this.mDbHelper = DbHelper.getInstance(activity);
            this.mDbProvider = DbProvider.getinstance(activity);
            this.mTask = mTask;
            this.arrAlbums = arrAlbums;
            this.navigationSelected = navigationSelected;
            this.showProgress = showProgress;
            typeStorage = Integer.parseInt(StringPref.getPreference(activity, "storage", "1"));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (arrAlbums != null) {
                if (navigationSelected == 0) {
                    for (ModelAlbum album : arrAlbums) {
                        ArrayList<ModelMedia> arrMedias = mDbProvider
                                .getAllMedias(album.getIdAlbum());
                        sumMedia += arrMedias.size();
                    }
                } else if (navigationSelected == 1) {
                    for (ModelAlbum album : arrAlbums) {
                        ArrayList<ModelMedia> arrMedias = mDbProvider
                                .getAllPhotos(album.getIdAlbum());
                        sumMedia += arrMedias.size();
                    }
                } else {
                    for (ModelAlbum album : arrAlbums) {
                        ArrayList<ModelMedia> arrMedias = mDbProvider
                                .getAllVideos(album.getIdAlbum());
                        sumMedia += arrMedias.size();
                    }
                }
            } else {
                sumMedia = arrMedias.size();
            }
            if (showProgress) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMax(sumMedia);
                progressDialog.setMessage(activity.getString(R.string.hiding_media));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgressDrawable(Util.getDrawableTheme(activity));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setProgress(0);
                progressDialog.show();
            }

            // get album id and check if exists in db. then create and insert to db if doesn't exists.
            if (arrMedias != null && arrMedias.size() > 0) {
                idAlbum = arrMedias.get(0).getIdAlbum();
                nameAlbum = arrMedias.get(0).getNameAlbum();
                // The storage root from Config.getPathFinal and the album name are joined with no
                // separator added here, so the returned root decides whether the two are split by
                // a slash.
                filePathAlbum = new File(Config.getPathFinal(typeStorage) + nameAlbum);
                pathAlbum = filePathAlbum.getAbsolutePath();
                ModelAlbum album = new ModelAlbum();
                album.setNameAlbum(nameAlbum);
                album.setPathAlbum(pathAlbum);
                album.setTypeStorage(typeStorage);
                album.setIdAlbum(idAlbum);
                // Three cases. If the folder is missing, it is created and the album is inserted
                // only when mkdirs succeeds. If the folder exists but no album of that name is
                // stored, the album is inserted. If both exist, the stored id replaces the
                // provider's album id for the rows written later.
                if (!filePathAlbum.exists()) {
                    if (filePathAlbum.mkdirs()) {
                        mDbHelper.insertAlbum(album);
                    }
                } else if (!mDbHelper.checkExistsAlbum(nameAlbum)) {
                    mDbHelper.insertAlbum(album);
                } else {
                    idAlbum = mDbHelper.getIdAlbumByNameAlbum(nameAlbum);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The counter is advanced per media inside hideMedia, and the pass repeats until it
            // reaches the total counted in onPreExecute, or until a pass finds nothing (media
            // removed from the provider meanwhile).
            while (mProgressStatus < sumMedia) {
                int progressBefore = mProgressStatus;
                if (arrAlbums != null) {
                    for (ModelAlbum album : arrAlbums) {
                        // idAlbum and pathAlbum are reset for each album, so each album's media go
                        // to their own folder and are recorded under that album's id.
                        idAlbum = album.getIdAlbum();
                        nameAlbum = album.getNameAlbum();
                        filePathAlbum = new File(Config.getPathFinal(typeStorage) + album.getNameAlbum());
                        pathAlbum = filePathAlbum.getAbsolutePath();
                        // The caller's ModelAlbum objects are changed in place to the hidden path
                        // and storage type before any insert.
                        album.setPathAlbum(pathAlbum);
                        album.setTypeStorage(typeStorage);
                        // Same insert rules as onPreExecute.
                        if (!filePathAlbum.exists()) {
                            if (filePathAlbum.mkdirs()) {
                                mDbHelper.insertAlbum(album);
                            }
                        } else if (!mDbHelper.checkExistsAlbum(nameAlbum)) {
                            mDbHelper.insertAlbum(album);
                        } else {
                            idAlbum = mDbHelper.getIdAlbumByNameAlbum(nameAlbum);
                        }
                        ArrayList<ModelMedia> arrMedias;
                        if (navigationSelected == 0) {
                            // Media are read from DbProvider on each pass. Hidden items have their
                            // provider entries removed, so a repeat pass sees only what is still
                            // left there.
                            arrMedias = mDbProvider.getAllMedias(album.getIdAlbum());
                        } else if (navigationSelected == 1) {
                            arrMedias = mDbProvider.getAllPhotos(album.getIdAlbum());
                        } else {
                            arrMedias = mDbProvider.getAllVideos(album.getIdAlbum());
                        }
                        if (arrMedias != null && arrMedias.size() > 0) {
                            hideMedia(activity, arrMedias, idAlbum, pathAlbum);
                        }
                    }
                } else {
                    // Without albums, the constructor's list is hidden with the album id and path
                    // prepared in onPreExecute; an empty or null list processes nothing, and the
                    // loop then stops at the check below.
                    if (arrMedias != null && arrMedias.size() > 0) {
                        hideMedia(activity, arrMedias, idAlbum, pathAlbum);
                    }
                }
                // The counter rises for every item, failed or not, so one pass normally reaches
                // sumMedia; another pass runs only when fewer items were found than were counted,
                // and a pass that handles nothing stops the loop.
                if (mProgressStatus == progressBefore) {
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (showProgress) {
                progressDialog.setProgress(mProgressStatus);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (showProgress) {
                progressDialog.dismiss();
            }
            // The callback gets the constructor's list; in the album branch doInBackground uses
            // local lists, so this field is not changed there.
            mTask.onTaskComplete(arrMedias);
        }

        /**
         * Moves the media to a .Glus / .GlusV file in the hidden album and removes it from the media provider.
         *
         * @param activity :this is Activity
         * @param arrMedias: the media to hide
         * @param idAlbum: this is id of album
         * @param pathAlbum: this is path of album
         */
        public void hideMedia(Activity activity, ArrayList<ModelMedia> arrMedias, long idAlbum, String pathAlbum) {
            for (ModelMedia media : arrMedias) {
                mProgressStatus += 1;
                try {
                    if (showProgress) {
                        publishProgress(mProgressStatus);
                    }
                } catch (Exception e) {
                }
                File fileIn = new File(media.getPathMediaStock());
                String pathMediaHidden;
                File fileOut;
                // Example: a photo named "a.jpg" with album path "/x/Camera" becomes
                // "/x/Camera/a.jpg.Glus"; a video of the same name becomes
                // "/x/Camera/a.jpg.GlusV".
                if (media.isVideo()) {
                    pathMediaHidden = pathAlbum + File.separator + media.getNameMedia() + ".GlusV";
                    fileOut = new File(pathMediaHidden);
                } else {
                    pathMediaHidden = pathAlbum + File.separator + media.getNameMedia() + ".Glus";
                    fileOut = new File(pathMediaHidden);
                }
                //create (my thumbnail)
                if (!media.isVideo()) {
                    // Only photos get a thumbnail file. It is fetched through the content resolver
                    // by the media's provider id, so it is taken before the provider entry is
                    // deleted further down.
                    try {
                        Bitmap bitmapThumb = BitmapUtils.getThumbnailByIdOrgi(activity.getContentResolver(),
                                media.getIdMedia());
                        if (bitmapThumb != null) {
                            File fileThumb = new File(pathMediaHidden + ".Glus_Thumb");
                            try {
                                FileOutputStream mStream = new FileOutputStream(fileThumb);
                                // Written as PNG; the quality argument of 100 does not affect PNG
                                // output, which is lossless.
                                bitmapThumb.compress(Bitmap.CompressFormat.PNG, 100, mStream);
                                mStream.flush();
                                mStream.close();

                            } catch (FileNotFoundException e) {
                            } catch (IOException e) {
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // renameTo fails across file systems, so a failed rename falls back to a copy and
                // then deletes the original.
                boolean result = fileIn.renameTo(fileOut);
                if (!result) {
                    boolean copy = Util.copyFile(fileIn.getAbsolutePath(), fileOut.getAbsolutePath());
                    // The original is deleted only when the copy reported success and the target
                    // exists; otherwise result stays false and no store is changed.
                    if (copy && fileOut.exists()) {
                        fileIn.delete();
                        result = true;
                    }
                }
                if (result) {
                    // The media object is updated in place, so a caller holding the same list sees
                    // the new album id and hidden path.
                    media.setIdAlbum(idAlbum);
                    media.setPathMediaHidden(pathMediaHidden);
                    if (media.isVideo()) {
                        // Type 2 marks a video and type 1 a photo in the DbHelper row; the row is
                        // inserted before the provider entry is removed.
                        media.setTypeMedia(2);
                        mDbHelper.insertMedia(media);
                        mDbProvider.deleteVideosProvider(media.getIdMedia());
                    } else {
                        media.setTypeMedia(1);
                        mDbHelper.insertMedia(media);
                        mDbProvider.deletePhotosProvider(media.getIdMedia());
                    }
                }
            }
        }
    }

    /**
     * Hides a given list of media into one named album, creating the folder as needed and
     * inserting an album row when no usable id is passed.
     */
    public static class HiddenMediaInAlbumView extends AsyncTask<Void, Integer, Void> {
        private Activity activity;
        private ProgressDialog progressDialog;
        private ArrayList<ModelMedia> arrMedias;
        private long idAlbum;
        private String nameAlbum;
        private String pathAlbum = null;
        private DbHelper mDbHelper;
        private DbProvider mDbProvider;
        private MInterface.onTask mTask;
        private int mProgressStatus = 0;
        private int sumMedia = 0;
        private boolean showProgress;
        private int typeStorage;

        public HiddenMediaInAlbumView(Activity activity, long idAlbum, String nameAlbum, ArrayList<ModelMedia> arrMedias,
                                      boolean showProgress, MInterface.onTask mTask) {
            this.activity = activity;
            this.arrMedias = arrMedias;
            this.idAlbum = idAlbum;
            this.nameAlbum = nameAlbum;
            this.mDbHelper = DbHelper.getInstance(activity);
            this.mDbProvider = DbProvider.getinstance(activity);
            this.mTask = mTask;
            this.showProgress = showProgress;
            typeStorage = Integer.parseInt(StringPref.getPreference(activity, "storage", "1"));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // get album id and check if exists in db. then create and insert to db if doesn't exists.
            pathAlbum = Config.getPathFinal(typeStorage) + nameAlbum;
            File filePathAlbum = new File(pathAlbum);
            if (!filePathAlbum.exists()) {
                filePathAlbum.mkdirs();
            }

            ModelAlbum album = new ModelAlbum();
            album.setPathAlbum(pathAlbum);
            album.setNameAlbum(nameAlbum);
            album.setTypeStorage(typeStorage);
            // An id of -1 or 0 means none was supplied. An album with the same name is reused;
            // otherwise a new row is inserted under a random long id. Any other id is used as
            // given, and no album row is inserted for it.
            if (idAlbum == -1 || idAlbum == 0) {
                if (mDbHelper.checkExistsAlbum(nameAlbum)) {
                    idAlbum = mDbHelper.getIdAlbumByNameAlbum(nameAlbum);
                    album.setIdAlbum(idAlbum);
                } else {
                    // Random.nextLong can return any long, negative values included, so album ids
                    // made here have no fixed range.
                    idAlbum = new Random().nextLong();
                    album.setIdAlbum(idAlbum);
                    mDbHelper.insertAlbum(album);
                }
            }

            // The count comes from the given list, which must be non-null.
            sumMedia = arrMedias.size();
            if (showProgress) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMax(sumMedia);
                progressDialog.setMessage(activity.getString(R.string.hiding_media));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgressDrawable(Util.getDrawableTheme(activity));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setProgress(0);
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each hideMedia call raises the counter by the list's size, so one pass reaches
            // sumMedia for a non-empty list; an empty list skips the loop, as 0 < 0 is false.
            while (mProgressStatus < sumMedia) {
                if (nameAlbum != null && idAlbum != -1) {
                    hideMedia(activity, arrMedias, idAlbum, pathAlbum);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (showProgress) {
                progressDialog.setProgress(mProgressStatus);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (showProgress) {
                progressDialog.dismiss();
            }
            mTask.onTaskComplete(arrMedias);
        }

        /**
         * Moves the media to a .Glus / .GlusV file in the hidden album and removes it from the media provider.
         *
         * @param activity :this is Activity
         * @param arrMedias: the media to hide
         * @param idAlbum: this is id of album
         * @param pathAlbum: this is path of album
         */
        public void hideMedia(Activity activity, ArrayList<ModelMedia> arrMedias, long idAlbum, String pathAlbum) {
            for (ModelMedia media : arrMedias) {
                mProgressStatus += 1;
                try {
                    // Published whether or not showProgress is set; onProgressUpdate checks the
                    // flag before touching the dialog.
                    publishProgress(mProgressStatus);
                } catch (Exception e) {
                }
                File fileIn = new File(media.getPathMediaStock());
                String pathMediaHidden;
                File fileOut;
                if (media.isVideo()) {
                    pathMediaHidden = pathAlbum + File.separator + media.getNameMedia() + ".GlusV";
                    fileOut = new File(pathMediaHidden);
                } else {
                    pathMediaHidden = pathAlbum + File.separator + media.getNameMedia() + ".Glus";
                    fileOut = new File(pathMediaHidden);
                }
                //create (my thumbnail)
                if (!media.isVideo()) {
                    try {
                        Bitmap bitmapThumb = BitmapUtils.getThumbnailByIdOrgi(activity.getContentResolver(),
                                media.getIdMedia());
                        if (bitmapThumb != null) {
                            File fileThumb = new File(pathMediaHidden + ".Glus_Thumb");
                            try {
                                FileOutputStream mStream = new FileOutputStream(fileThumb);
                                bitmapThumb.compress(Bitmap.CompressFormat.PNG, 100, mStream);
                                mStream.flush();
                                mStream.close();
                            } catch (FileNotFoundException e) {
                            } catch (IOException e) {
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Any exception during the move or the store updates is swallowed, so a failing
                // item does not stop the rest of the list.
                try {
                    boolean result = fileIn.renameTo(fileOut);
                    if (!result) {
                        boolean copy = Util.copyFile(fileIn.getAbsolutePath(), fileOut.getAbsolutePath());
                        if (copy && fileOut.exists()) {
                            fileIn.delete();
                            result = true;
                        }
                    }
                    if (result) {
                        media.setIdAlbum(idAlbum);
                        media.setPathMediaHidden(pathMediaHidden);
                        if (media.isVideo()) {
                            media.setTypeMedia(2);
                            // Here the provider entry is removed before the DbHelper insert, the
                            // reverse of HiddenMedia's order; both happen only after the file has
                            // moved.
                            mDbProvider.deleteVideosProvider(media.getIdMedia());
                            mDbHelper.insertMedia(media);
                        } else {
                            media.setTypeMedia(1);
                            mDbProvider.deletePhotosProvider(media.getIdMedia());
                            mDbHelper.insertMedia(media);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Deletes every hidden file, photo thumbnail and album folder listed in DbHelper, then wipes
     * the DbHelper database once doInBackground has finished.
     */
    public static class WipeData extends AsyncTask<Void, Integer, Void> {
        private Activity activity;
        private ArrayList<ModelAlbum> arrAlbums;
        private ProgressDialog progressDialog;
        private DbHelper mDbHelper;
        private int mProgressStatus = 0;
        private int sumMedia = 0;
        private MInterface.onTask mTask;

        public WipeData(Activity activity, MInterface.onTask mTask) {
            this.activity = activity;
            this.mTask = mTask;
            this.mDbHelper = DbHelper.getInstance(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // All albums are read regardless of storage type, and the media count is summed over
            // them for the dialog maximum.
            arrAlbums = mDbHelper.getAllAlbum();
            if (arrAlbums != null) {
                for (ModelAlbum album : arrAlbums) {
                    ArrayList<ModelMedia> arrMedias = mDbHelper.getAllMedia(album.getIdAlbum());
                    sumMedia += arrMedias.size();
                }
            }
            // The dialog is shown every time; unlike the tasks above, this one has no showProgress
            // flag.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMax(sumMedia);
            progressDialog.setMessage(activity.getString(R.string.deleting_media));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgressDrawable(Util.getDrawableTheme(activity));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgress(0);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Rows stay in DbHelper until wipeDataBase runs in onPostExecute, so each pass reads
            // every media again and one pass brings the counter to sumMedia. With no media,
            // sumMedia is 0 and the loop is skipped.
            while (mProgressStatus < sumMedia) {
                for (ModelAlbum album : arrAlbums) {
                    ArrayList<ModelMedia> arrMedias = mDbHelper.getAllMedia(album.getIdAlbum());
                    for (ModelMedia media : arrMedias) {
                        mProgressStatus += 1;
                        try {
                            publishProgress(mProgressStatus);
                        } catch (Exception e) {
                        }
                        File file = new File(media.getPathMediaHidden());
                        file.delete();
                        // Only photos have a ".Glus_Thumb" file, matching the hiding tasks, which
                        // write thumbnails only for non-videos.
                        if (!media.isVideo()) {
                            File fileThumb = new File(media.getPathMediaHidden() + ".Glus_Thumb");
                            fileThumb.delete();
                        }
                    }
                    File fileAlbum = new File(album.getPathAlbum());
                    // File.delete removes a folder only when it is empty, so any file left inside
                    // keeps the album folder on disk.
                    fileAlbum.delete();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(mProgressStatus);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // The database is wiped on the UI thread after the dialog closes, and only after all
            // file deletes; the callback then receives the null Void result.
            mDbHelper.wipeDataBase();
            mTask.onTaskComplete(result);

        }
    }

    /**
     * Moves media to another album by changing only their album id in DbHelper; the files stay at
     * their current hidden paths.
     */
    public static class MoveMediaToANotherAlbum extends AsyncTask<Void, Integer, Void> {

        private Activity activity;
        private ModelAlbum toAlbum;
        private ArrayList<ModelMedia> arrMedias;
        private DbHelper mDbHelper;
        private MInterface.onTask task;
        private int mProgressStatus = 0;
        private int sumMedia = 0;
        private ProgressDialog progressDialog;

        public MoveMediaToANotherAlbum(Activity activity, ArrayList<ModelMedia> arrMedias, ModelAlbum toAlbum,
                                       MInterface.onTask task) {
            this.activity = activity;
            this.arrMedias = arrMedias;
            this.toAlbum = toAlbum;
            this.task = task;
            this.mDbHelper = DbHelper.getInstance(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The list must be non-null; its size is the dialog maximum, and each item adds one to
            // the counter in doInBackground.
            sumMedia = arrMedias.size();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMax(sumMedia);
            progressDialog.setMessage(activity.getString(R.string.hiding_media));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgressDrawable(Util.getDrawableTheme(activity));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgress(0);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (ModelMedia media : arrMedias) {
                mProgressStatus += 1;

                try {
                    publishProgress(mProgressStatus);
                } catch (Exception e) {
                }
                // The given objects are changed in place, so the caller's list carries the new
                // album id as well.
                media.setIdAlbum(toAlbum.getIdAlbum());
                mDbHelper.updateMedia(media);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(mProgressStatus);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            task.onTaskComplete(arrMedias);
        }
    }

    /**
     * Moves all hidden media of albums on one storage to the other storage root, copying each file
     * and updating its path in DbHelper, then updating each album's path and storage type.
     */
    public static class MoveMedia extends AsyncTask<Void, Integer, Void> {

        private Activity activity;
        private DbHelper mDbHelper;
        private int mProgressStatus = 0;
        private int sumMedia;
        private ProgressDialog progressDialog;
        ArrayList<ModelAlbum> arrAlbums;
        private int type_storage = 0;

        public MoveMedia(Activity activity, int type_storage) {
            this.activity = activity;
            this.mDbHelper = DbHelper.getInstance(activity);
            this.type_storage = type_storage;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // type_storage is the destination: 1 reads albums stored on 2, and any other value
            // reads albums stored on 1.
            if (type_storage == 1) {
                arrAlbums = mDbHelper.getAllAlbum(2);
            } else {
                arrAlbums = mDbHelper.getAllAlbum(1);
            }
            for (ModelAlbum album : arrAlbums) {
                ArrayList<ModelMedia> arrMedias = mDbHelper.getAllMedia(album.getIdAlbum());
                sumMedia += arrMedias.size();
            }
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMax(sumMedia);
            progressDialog.setMessage(activity.getString(R.string.moving_media));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgressDrawable(Util.getDrawableTheme(activity));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgress(0);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (ModelAlbum album : arrAlbums) {
                ArrayList<ModelMedia> arrMedias = mDbHelper.getAllMedia(album.getIdAlbum());
                // This path ends in a separator, so names are appended directly: for root R, album
                // "Trip" and photo "a.jpg" the new file is R + "Trip/a.jpg.Glus".
                String newPathAlbum = Config.getPathFinal(type_storage) + album.getNameAlbum() + File.separator;
                File fileNewPath = new File(newPathAlbum);
                if (!fileNewPath.exists()) {
                    fileNewPath.mkdirs();
                }
                for (ModelMedia media : arrMedias) {
                    mProgressStatus += 1;
                    try {
                        publishProgress(mProgressStatus);
                    } catch (Exception e) {
                    }
                    String newPathMedia;
                    if (media.isVideo()) {
                        newPathMedia = newPathAlbum + media.getNameMedia() + ".GlusV";
                    } else {
                        newPathMedia = newPathAlbum + media.getNameMedia() + ".Glus";
                    }
                    String oldPathMedia = media.getPathMediaHidden();

                    // Every file is copied and then deleted, with no rename attempt, so the move
                    // also works between storages.
                    boolean copyMedia = Util.copyFile(oldPathMedia, newPathMedia);
                    if (copyMedia) {
                        // After a successful copy, this checks that the album folder exists, not
                        // the new file, before the old file is deleted.
                        if (fileNewPath.exists()) {

                            File fileOldMedia = new File(oldPathMedia);
                            fileOldMedia.delete();
                            // A thumbnail copy is also tried for videos; with no thumbnail file,
                            // copyFile returns false and nothing more happens.
                            boolean copyMediaThumb = Util.copyFile(oldPathMedia + ".Glus_Thumb",
                                    newPathMedia + ".Glus_Thumb");
                            if (copyMediaThumb) {
                                File fileOldMediaThumb = new File(oldPathMedia + ".Glus_Thumb");
                                fileOldMediaThumb.delete();
                            }

                            // The row's hidden path changes only after the media copy succeeded; a
                            // failed copy leaves the row pointing at the old file, which still
                            // exists.
                            media.setPathMediaHidden(newPathMedia);
                            mDbHelper.updateMedia(media);
                        }
                    }
                }

                // The album row gets the new path and storage type even when some of its media
                // failed to move.
                album.setPathAlbum(newPathAlbum);
                album.setTypeStorage(type_storage);
                mDbHelper.updateAlbum(album);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(mProgressStatus);
        }

        /**
         * This task takes no callback, so the caller is not told when the move ends beyond the
         * dialog closing.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

        }
    }

    /**
     * Collects file URIs for stock media, either from the given list or from DbProvider for the
     * given albums, then opens the share chooser on the UI thread.
     */
    public static class ShareFileStock extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        private Activity activity;
        private ArrayList<ModelAlbum> arrAlbums;
        private ArrayList<ModelMedia> arrMedias;
        private DbProvider mDbProvider;
        private int navigationSelected = 0;//0:all media | 1: all photos | 2: all videos
        private ArrayList<Uri> arrUris = new ArrayList<Uri>();

        public ShareFileStock(Activity activity, ArrayList<ModelAlbum> arrAlbums, ArrayList<ModelMedia> arrMedias,
                              int navigationSelected) {
            this.activity = activity;
            this.arrAlbums = arrAlbums;
            this.arrMedias = arrMedias;
            this.navigationSelected = navigationSelected;
            this.mDbProvider = DbProvider.getinstance(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // ProgressDialog.show gives a spinner with no bar; this task publishes no progress.
            progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.loading_photo));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Without albums the given list is shared. With albums, only navigationSelected 0, 1
            // and 2 pick a list; any other value adds nothing for that album.
            if (arrAlbums == null) {
                for (ModelMedia modelMedia : arrMedias) {
                    File file = new File(modelMedia.getPathMediaStock());
                    Uri uri = Uri.fromFile(file);
                    arrUris.add(uri);

                }
            } else {
                for (ModelAlbum album : arrAlbums) {
                    ArrayList<ModelMedia> arrMediasNew = null;
                    if (navigationSelected == 0) {
                        arrMediasNew = mDbProvider.getAllMedias(album.getIdAlbum());
                    } else if (navigationSelected == 1) {
                        arrMediasNew = mDbProvider.getAllPhotos(album.getIdAlbum());
                    } else if (navigationSelected == 2) {
                        arrMediasNew = mDbProvider.getAllVideos(album.getIdAlbum());
                    }
                    if (arrMediasNew != null && arrMediasNew.size() > 0) {
                        for (ModelMedia modelMedia : arrMediasNew) {
                            File file = new File(modelMedia.getPathMediaStock());
                            Uri uri = Uri.fromFile(file);
                            arrUris.add(uri);
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Exactly one URI goes through ACTION_SEND; zero or several go through
            // ACTION_SEND_MULTIPLE, so an empty result still opens the chooser.
            if (arrUris.size() == 1) {
                Util.shareFile(activity, arrUris.get(0));
            } else {
                Util.shareFileMultiple(activity, arrUris);
            }
        }
    }

    /**
     * Copies hidden media into the app's external cache under their media names and shares the
     * copies, so the receiving app gets a file with its plain name rather than the hidden one.
     */
    public static class ShareFileHidden extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        private Activity activity;
        private ArrayList<ModelAlbum> arrAlbums;
        private ArrayList<ModelMedia> arrMedias;
        private DbHelper mDbHelper;
        private int navigationSelected = 0;//0:all media | 1: all photos | 2: all videos
        private ArrayList<Uri> arrUris = new ArrayList<Uri>();
        private File dirCache = null;

        public ShareFileHidden(Activity activity, ArrayList<ModelAlbum> arrAlbums,
                               ArrayList<ModelMedia> arrMedias, int navigationSelected) {
            this.activity = activity;
            this.arrAlbums = arrAlbums;
            this.arrMedias = arrMedias;
            this.navigationSelected = navigationSelected;
            this.mDbHelper = DbHelper.getInstance(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dirCache = activity.getExternalCacheDir();
            // Without external storage there is no cache to share from, and nothing is shared.
            if (dirCache == null) {
                // Cancelling in onPreExecute means onCancelled runs in place of onPostExecute, so
                // the dialog, never created on this path, is never dismissed.
                cancel(true);
                return;
            }
            if (!dirCache.exists()) {
                dirCache.mkdirs();
            }
            progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.loading_photo));
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (arrAlbums == null) {
                for (ModelMedia media : arrMedias) {
                    // Example: a media named "a.jpg" is copied to the cache folder as "a.jpg". Two
                    // media with the same name overwrite each other's copy, and both URIs then
                    // point at the last one.
                    String outCache = dirCache.getAbsolutePath() + File.separator + media.getNameMedia();
                    String hiddenPath = media.getPathMediaHidden();
                    // Only media whose copy reported success are added; a missing hidden file is
                    // left out of the share.
                    if (Util.copyFile(hiddenPath, outCache)) {
                        File file = new File(outCache);
                        Uri uri = Uri.fromFile(file);
                        arrUris.add(uri);
                    }
                }
            } else {
                for (ModelAlbum album : arrAlbums) {
                    ArrayList<ModelMedia> arrMediasNew = null;
                    if (navigationSelected == 0) {
                        // The album case reads hidden media from DbHelper, with the same 0, 1, 2
                        // filter as ShareFileStock; other values add nothing.
                        arrMediasNew = mDbHelper.getAllMedia(album.getIdAlbum());
                    } else if (navigationSelected == 1) {
                        arrMediasNew = mDbHelper.getAllPhotos(album.getIdAlbum());
                    } else if (navigationSelected == 2) {
                        arrMediasNew = mDbHelper.getAllVideos(album.getIdAlbum());
                    }
                    if (arrMediasNew != null && arrMediasNew.size() > 0) {
                        for (ModelMedia media : arrMediasNew) {
                            String outCache = dirCache.getAbsolutePath() + File.separator + media.getNameMedia();
                            String hiddenPath = media.getPathMediaHidden();
                            if (Util.copyFile(hiddenPath, outCache)) {
                                File file = new File(outCache);
                                Uri uri = Uri.fromFile(file);
                                arrUris.add(uri);
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The cached copies are not removed after sharing; they remain in the external cache
            // directory.
            progressDialog.dismiss();
            if (arrUris.size() == 1) {
                Util.shareFile(activity, arrUris.get(0));
            } else {
                Util.shareFileMultiple(activity, arrUris);
            }
        }
    }
}

/*
 * Uploads and downloads hidden albums through one shared DropboxAPI session, running each network
 * step in an AsyncTask and reporting back on the UI thread by toast, callback or broadcast.
 * getInstance must come first, since it sets the context that checkIsAuthentication reads the
 * stored tokens from. backupToDropbox reads albums and media from DbHelper and uploads the files
 * before DATA_FILE. loadBackup lists the backup folders. restoreMerge reads DATA_FILE, adds
 * missing albums and media to DbHelper and fetches their files through download.
 */
package com.jalvoto.gallery.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.android.AuthActivity;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.jalvoto.gallery.ActivityBackup;
import com.jalvoto.gallery.db.DbHelper;
import com.jalvoto.gallery.interfaces.MInterface;
import com.jalvoto.gallery.model.ModelAlbum;
import com.jalvoto.gallery.model.ModelBackup;
import com.jalvoto.gallery.model.ModelMedia;
import com.jalvoto.gallery.preference.StringPref;
import com.jalvoto.gallery.util.Config;

import ir.jalvoto.gallery.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;

/**
 * Backup and restore of the hidden albums through Dropbox. A backup is a folder named by its date-time
 * ("/2024-05-01_10-30-00/"): one sub-folder per album id with the hidden files, and DATA_FILE, which lists
 * the albums and media rows a restore rebuilds.
 */
public class DropboxAPICore {
	/**
	 * Written last in each backup, so a folder without it is an unfinished backup that
	 * restoreMerge cannot read.
	 */
	private static final String DATA_FILE = "backup.json";
	private static DropboxAPICore mInstance;
	private Context mContext;
	private DropboxAPI<AndroidAuthSession> mDropboxAPI;

	private DropboxAPICore() {
		mDropboxAPI = new DropboxAPI<AndroidAuthSession>(new AndroidAuthSession());
	}

	public static DropboxAPICore getInstance(Activity activity) {
		if (mInstance == null) {
			mInstance = new DropboxAPICore();
		}
		// Refreshed on every call with the application context, so the singleton keeps that
		// context rather than the Activity passed in.
		mInstance.mContext = activity.getApplicationContext();
		return mInstance;
	}

	public DropboxAPI<AndroidAuthSession> getmDropboxAPI() {
		return mDropboxAPI;
	}

	/** True when ActivityBackup has stored a token pair; the session is linked with it. */
	public boolean checkIsAuthentication() {
		String key = StringPref.getPreference(mContext, "key_key_dropbox", null);
		String secret = StringPref.getPreference(mContext, "key_secret_dropbox", null);
		// With either token missing, the session is left untouched and false comes back.
		if (key == null || secret == null) {
			return false;
		}
		mDropboxAPI.getSession().setAccessTokenPair(new AccessTokenPair(key, secret));
		return mDropboxAPI.getSession().isLinked();
	}

	/** Signs in; ActivityBackup handles request 13 and stores the tokens in onResume. */
	public void startAuthentication(Activity activity) {
		mDropboxAPI.getSession().startAuthentication(activity);
		activity.startActivityForResult(new Intent(activity, AuthActivity.class), 13);
	}

	public void backupToDropbox(final Activity activity) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				DbHelper mDbHelper = DbHelper.getInstance(activity);
				// Computed once, so every file of this run lands in the same folder; Locale.US
				// keeps the digits ASCII whatever the device language.
				String pathBackup = "/" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date()) + "/";
				try {
					JSONArray jsonAlbums = new JSONArray();
					ArrayList<ModelAlbum> arrAlbums = mDbHelper.getAllAlbum();
					if (arrAlbums != null) {
						for (ModelAlbum album : arrAlbums) {
							JSONArray jsonMedias = new JSONArray();
							for (ModelMedia media : mDbHelper.getAllMedia(album.getIdAlbum())) {
								File file = new File(media.getPathMediaHidden());
								// Files missing on disk are skipped and left out of the JSON, so a
								// restore never asks for them.
								if (!file.isFile()) {
									continue;
								}
								InputStream in = new FileInputStream(file);
								try {
									mDropboxAPI.putFile(pathBackup + album.getIdAlbum() + "/" + file.getName(),
											in, file.length(), null, null);
								} finally {
									// Closed in finally, so a failed upload does not leave the
									// file open.
									in.close();
								}
								JSONObject jsonMedia = new JSONObject();
								jsonMedia.put("id", media.getIdMedia());
								jsonMedia.put("name", media.getNameMedia());
								// Only the file name is kept; restore rebuilds the full path
								// inside the album's folder on the device.
								jsonMedia.put("file", file.getName());
								jsonMedia.put("stock", media.getPathMediaStock());
								jsonMedia.put("date", media.getDate());
								jsonMedia.put("type", media.getTypeMedia());
								jsonMedias.put(jsonMedia);
							}
							JSONObject jsonAlbum = new JSONObject();
							jsonAlbum.put("id", album.getIdAlbum());
							jsonAlbum.put("name", album.getNameAlbum());
							jsonAlbum.put("media", jsonMedias);
							jsonAlbums.put(jsonAlbum);
						}
					}
					// The listing goes up after all media, so it exists only when every upload
					// before it succeeded.
					byte[] data = new JSONObject().put("albums", jsonAlbums).toString().getBytes("UTF-8");
					mDropboxAPI.putFile(pathBackup + DATA_FILE, new ByteArrayInputStream(data), data.length, null, null);
					return true;
				} catch (DropboxException e) {
				} catch (IOException e) {
				} catch (JSONException e) {
				}
				// Any Dropbox, I/O or JSON failure ends the run here with false; files already
				// uploaded stay in the partial folder.
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				Toast.makeText(activity.getApplicationContext(),
						activity.getString(result ? R.string.backup_done : R.string.backup_failed),
						Toast.LENGTH_LONG).show();
			}
		}.execute();
	}

	/** Hands the backups (the folders at the top) to mTask, or null when they cannot be read. */
	public void loadBackup(Activity activity, final MInterface.onTask mTask) {
		new AsyncTask<Void, Void, ArrayList<ModelBackup>>() {
			@Override
			protected ArrayList<ModelBackup> doInBackground(Void... params) {
				try {
					ArrayList<ModelBackup> arrBackups = new ArrayList<ModelBackup>();
					// Only folders at the root count as backups; loose files are ignored.
					for (DropboxAPI.Entry entry : mDropboxAPI.metadata("/", 0, null, true, null).contents) {
						if (entry.isDir) {
							ModelBackup backup = new ModelBackup();
							backup.setNameBackup(entry.fileName());
							arrBackups.add(backup);
						}
					}
					return arrBackups;
				} catch (DropboxException e) {
					// A listing failure gives mTask null, which differs from the empty list
					// returned when there are no backups.
					return null;
				}
			}

			@Override
			protected void onPostExecute(ArrayList<ModelBackup> result) {
				mTask.onTaskComplete(result);
			}
		}.execute();
	}

	/**
	 * Brings the backup at pathBackup ("/name/") back into the hidden store: albums are matched by name
	 * and media by id, and only what is missing is downloaded and inserted.
	 */
	public void restoreMerge(final Activity activity, final String pathBackup) {
		new AsyncTask<Void, Void, ArrayList<ModelAlbum>>() {
			@Override
			protected ArrayList<ModelAlbum> doInBackground(Void... params) {
				DbHelper mDbHelper = DbHelper.getInstance(activity);
				// Storage type comes from the "storage" preference, 1 when unset; new albums are
				// placed on it.
				int typeStorage = Integer.parseInt(StringPref.getPreference(activity, "storage", "1"));
				try {
					ByteArrayOutputStream data = new ByteArrayOutputStream();
					mDropboxAPI.getFile(pathBackup + DATA_FILE, null, data, null);
					// Decoded as UTF-8 to match how backupToDropbox encoded it.
					JSONArray jsonAlbums = new JSONObject(data.toString("UTF-8")).getJSONArray("albums");

					// What the hidden store holds now.
					HashMap<String, ModelAlbum> albumsByName = new HashMap<String, ModelAlbum>();
					// Ids already in use, so restored rows neither collide with nor duplicate
					// current ones.
					HashSet<Long> idAlbums = new HashSet<Long>();
					HashSet<Long> idMedias = new HashSet<Long>();
					ArrayList<ModelAlbum> arrAlbumsCurrent = mDbHelper.getAllAlbum();
					if (arrAlbumsCurrent != null) {
						for (ModelAlbum album : arrAlbumsCurrent) {
							albumsByName.put(album.getNameAlbum(), album);
							idAlbums.add(album.getIdAlbum());
							for (ModelMedia media : mDbHelper.getAllMedia(album.getIdAlbum())) {
								idMedias.add(media.getIdMedia());
							}
						}
					}

					ArrayList<ModelAlbum> arrAlbums = new ArrayList<ModelAlbum>();
					for (int i = 0; i < jsonAlbums.length(); i++) {
						JSONObject jsonAlbum = jsonAlbums.getJSONObject(i);
						String nameAlbum = jsonAlbum.getString("name");
						// Albums are matched by name: a backed-up "Trips" merges into a current
						// "Trips" whatever its id.
						ModelAlbum album = albumsByName.get(nameAlbum);
						if (album == null) {
							// Keeps the backed-up id unless another album took it meanwhile.
							long idAlbum = jsonAlbum.getLong("id");
							if (idAlbums.contains(idAlbum)) {
								// Example: backup album 7 has no local album of its name, but
								// local id 7 exists under another name, so the restored album gets
								// a random id.
								idAlbum = new Random().nextLong();
							}
							album = new ModelAlbum();
							album.setIdAlbum(idAlbum);
							album.setNameAlbum(nameAlbum);
							album.setPathAlbum(new File(Config.getPathFinal(typeStorage) + nameAlbum).getAbsolutePath());
							album.setTypeStorage(typeStorage);
							mDbHelper.insertAlbum(album);
							// Recorded so that a later backup entry with the same name merges into
							// this album.
							albumsByName.put(nameAlbum, album);
							idAlbums.add(idAlbum);
						}
						// Also runs for existing albums, so a folder removed from storage is
						// recreated before files go into it.
						new File(album.getPathAlbum()).mkdirs();

						JSONArray jsonMedias = jsonAlbum.getJSONArray("media");
						for (int j = 0; j < jsonMedias.length(); j++) {
							JSONObject jsonMedia = jsonMedias.getJSONObject(j);
							long idMedia = jsonMedia.getLong("id");
							// Example: media 42 is already stored, so it is skipped without a
							// download; media ids are the media table's primary key, so this check
							// spans all albums.
							if (idMedias.contains(idMedia)) {
								continue;
							}
							// Same naming as Util.HiddenMedia: album path + name + ".Glus" / ".GlusV".
							String pathMediaHidden = album.getPathAlbum() + File.separator + jsonMedia.getString("file");
							// The source path uses the backed-up album id, which names the
							// backup's folder and may differ from the id the album has now.
							if (!download(pathBackup + jsonAlbum.getLong("id") + "/" + jsonMedia.getString("file"),
									new File(pathMediaHidden))) {
								// A failed download inserts no row, so no row points at a missing
								// file.
								continue;
							}
							int typeMedia = jsonMedia.getInt("type");
							ModelMedia media = new ModelMedia();
							media.setIdMedia(idMedia);
							media.setIdAlbum(album.getIdAlbum());
							media.setNameMedia(jsonMedia.getString("name"));
							media.setPathMediaStock(jsonMedia.optString("stock", null));
							media.setPathMediaHidden(pathMediaHidden);
							media.setDate(jsonMedia.optString("date", null));
							media.setTypeMedia(typeMedia);
							// Type 2 is video, as in DbHelper.
							media.setVideo(typeMedia == 2);
							mDbHelper.insertMedia(media);
							idMedias.add(idMedia);
						}
						// Recounted from the store, so media that were there before the restore
						// are included.
						album.setNumberMedia(mDbHelper.getNumberPhoto(album.getIdAlbum())
								+ mDbHelper.getNumberVideo(album.getIdAlbum()));
						arrAlbums.add(album);
					}
					return arrAlbums;
				} catch (DropboxException e) {
				} catch (IOException e) {
				} catch (JSONException e) {
				}
				// On failure no album is reported, but rows and files added before the error
				// remain.
				return null;
			}

			@Override
			protected void onPostExecute(ArrayList<ModelAlbum> result) {
				Context context = activity.getApplicationContext();
				if (result != null) {
					for (ModelAlbum album : result) {
						Intent intent = new Intent();
						intent.setAction(ActivityBackup.ACTION_SEND_ALBUM_RESTORE);
						intent.putExtra(ActivityBackup.KEY_SEND_ALBUM_RESTORE, album);
						// Restricted to this package, so only the app's own receivers get the
						// albums.
						intent.setPackage(context.getPackageName());
						// One broadcast goes out per restored or merged album.
						context.sendBroadcast(intent);
					}
				}
				Toast.makeText(context, activity.getString(result != null ? R.string.restore_done
						: R.string.restore_failed), Toast.LENGTH_LONG).show();
			}
		}.execute();
	}

	/** Copies the stored file at path to fileOut; a failed copy leaves no file behind. */
	private boolean download(String path, File fileOut) {
		try {
			OutputStream out = new FileOutputStream(fileOut);
			try {
				mDropboxAPI.getFile(path, null, out, null);
			} finally {
				out.close();
			}
			return true;
		} catch (DropboxException e) {
		} catch (IOException e) {
		}
		// Removes the partial file; close has already run, and when the output could not be opened
		// there is nothing to delete.
		fileOut.delete();
		return false;
	}
}

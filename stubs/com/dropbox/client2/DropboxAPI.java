/*
 * Stand-in for com.dropbox.client2.DropboxAPI of the Dropbox client2 SDK, which no registry here serves and
 * whose service is gone: a small working replacement with only the calls the app makes. The "cloud" is a
 * local folder: ROOT, by default "dropbox" under java.io.tmpdir (the app's cache folder on a device); a run
 * may point it at a folder it makes. Paths are Dropbox-style ("/a/b.jpg") under that folder.
 */
package com.dropbox.client2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.dropbox.client2.exception.DropboxException;

public class DropboxAPI<SESS_T> {
	/** The local folder that holds the stored files. */
	public static String ROOT = new File(System.getProperty("java.io.tmpdir"), "dropbox").getAbsolutePath();

	private final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	/** A file or folder. */
	public static class Entry {
		public String path;
		public boolean isDir;
		public long bytes;
		/** The children of a listed folder, null otherwise. */
		public List<Entry> contents;

		public String fileName() {
			return new File(path).getName();
		}
	}

	/** What getFile read. */
	public static class DropboxFileInfo {
		private final Entry metadata;

		DropboxFileInfo(Entry metadata) {
			this.metadata = metadata;
		}

		public Entry getMetadata() {
			return metadata;
		}
	}

	/** Stores the stream's bytes at path (folders are made as needed; an existing file is replaced). */
	public Entry putFile(String path, InputStream is, long length, String parentRev,
			ProgressListener listener) throws DropboxException {
		File file = toFile(path);
		file.getParentFile().mkdirs();
		try {
			OutputStream os = new FileOutputStream(file);
			try {
				copy(is, os);
			} finally {
				os.close();
			}
		} catch (IOException e) {
			throw new DropboxException(e);
		}
		return entry(path, file);
	}

	/** Writes the file at path into os. */
	public DropboxFileInfo getFile(String path, String rev, OutputStream os,
			ProgressListener listener) throws DropboxException {
		File file = toFile(path);
		if (!file.isFile()) {
			throw new DropboxException("Not found: " + path);
		}
		try {
			InputStream is = new FileInputStream(file);
			try {
				copy(is, os);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			throw new DropboxException(e);
		}
		return new DropboxFileInfo(entry(path, file));
	}

	/** The entry at path; with list set, a folder's entry holds its children, sorted by name. */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
			throws DropboxException {
		File file = toFile(path);
		if (!file.exists()) {
			throw new DropboxException("Not found: " + path);
		}
		Entry entry = entry(path, file);
		if (list && entry.isDir) {
			String[] names = file.list();
			Arrays.sort(names);
			entry.contents = new ArrayList<Entry>();
			String parent = path.endsWith("/") ? path : path + "/";
			for (String name : names) {
				entry.contents.add(entry(parent + name, new File(file, name)));
			}
		}
		return entry;
	}

	private static File toFile(String path) {
		return new File(ROOT, path);
	}

	private static Entry entry(String path, File file) {
		Entry entry = new Entry();
		entry.path = path;
		entry.isDir = file.isDirectory();
		entry.bytes = entry.isDir ? 0 : file.length();
		return entry;
	}

	private static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = is.read(buffer)) != -1) {
			os.write(buffer, 0, n);
		}
	}
}

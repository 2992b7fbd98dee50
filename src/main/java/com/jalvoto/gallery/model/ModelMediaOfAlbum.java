package com.jalvoto.gallery.model;

import java.util.List;

/**
 * The four previews of an album tile, slot 1 the newest. An empty slot has the path "NONE",
 * which MLoadMedia shows as the default image.
 */
public class ModelMediaOfAlbum {

	private long[] idMedia = new long[4];
	private String[] pathMediaStock = { "NONE", "NONE", "NONE", "NONE" };
	private String[] pathMediaHidden = { "NONE", "NONE", "NONE", "NONE" };
	private boolean[] video = new boolean[4];

	public ModelMediaOfAlbum() {
	}

	/** Fills the slots with the first four media of the list (newest first). */
	public ModelMediaOfAlbum(List<ModelMedia> medias) {
		for (int i = 0; i < 4 && i < medias.size(); i++) {
			ModelMedia media = medias.get(i);
			idMedia[i] = media.getIdMedia();
			video[i] = media.isVideo();
			if (media.getPathMediaStock() != null)
				pathMediaStock[i] = media.getPathMediaStock();
			if (media.getPathMediaHidden() != null)
				pathMediaHidden[i] = media.getPathMediaHidden();
		}
	}

	public boolean isVideo() {
		return video[0];
	}

	public boolean isVideo2() {
		return video[1];
	}

	public boolean isVideo3() {
		return video[2];
	}

	public boolean isVideo4() {
		return video[3];
	}

	public long getIdMedia() {
		return idMedia[0];
	}

	public long getIdMedia2() {
		return idMedia[1];
	}

	public long getIdMedia3() {
		return idMedia[2];
	}

	public long getIdMedia4() {
		return idMedia[3];
	}

	public String getPathMediaStock() {
		return pathMediaStock[0];
	}

	public String getPathMediaStock2() {
		return pathMediaStock[1];
	}

	public String getPathMediaStock3() {
		return pathMediaStock[2];
	}

	public String getPathMediaStock4() {
		return pathMediaStock[3];
	}

	public String getPathMediaHidden() {
		return pathMediaHidden[0];
	}

	public String getPathMediaHidden2() {
		return pathMediaHidden[1];
	}

	public String getPathMediaHidden3() {
		return pathMediaHidden[2];
	}

	public String getPathMediaHidden4() {
		return pathMediaHidden[3];
	}
}

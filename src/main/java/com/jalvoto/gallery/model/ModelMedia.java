/*
 * Carries one photo or video between the data layer, adapters and activities, and as a Parcel. The
 * parcel form stores the media type as a single int with no separate isVideo, so the reading
 * constructor rebuilds isVideo from that int.
 */
package com.jalvoto.gallery.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A photo or video. From DbProvider it carries the MediaStore _ID, bucket id and bucket name; from
 * DbHelper the hidden path as well. typeMedia (1 photo, 2 video) and isVideo are kept equal by
 * both setters.
 */
public class ModelMedia implements Parcelable {

	private long idMedia;
	private long idAlbum;
	private String nameAlbum;
	private String nameMedia;
	private String pathMediaStock;
	private String pathMediaHidden;
	private String date;
	/**
	 * Defaults to 1, so a new object counts as a photo until a type is set, and isVideo starts
	 * false to match.
	 */
	private int typeMedia = 1;
	public boolean isVideo;
	public boolean isChecked;

	public ModelMedia() {
	}

	/**
	 * Field order mirrors writeToParcel. The type goes through setTypeMedia, so a parcelled 2
	 * comes back with isVideo true.
	 */
	private ModelMedia(Parcel in) {
		idMedia = in.readLong();
		idAlbum = in.readLong();
		nameAlbum = in.readString();
		nameMedia = in.readString();
		pathMediaStock = in.readString();
		pathMediaHidden = in.readString();
		date = in.readString();
		setTypeMedia(in.readInt());
		isChecked = in.readInt() == 1;
	}

	public long getIdMedia() {
		return idMedia;
	}

	public void setIdMedia(long idMedia) {
		this.idMedia = idMedia;
	}

	public long getIdAlbum() {
		return idAlbum;
	}

	public void setIdAlbum(long idAlbum) {
		this.idAlbum = idAlbum;
	}

	public String getNameAlbum() {
		return nameAlbum;
	}

	public void setNameAlbum(String nameAlbum) {
		this.nameAlbum = nameAlbum;
	}

	public String getNameMedia() {
		return nameMedia;
	}

	public void setNameMedia(String nameMedia) {
		this.nameMedia = nameMedia;
	}

	public String getPathMediaStock() {
		return pathMediaStock;
	}

	public void setPathMediaStock(String pathMediaStock) {
		this.pathMediaStock = pathMediaStock;
	}

	public String getPathMediaHidden() {
		return pathMediaHidden;
	}

	public void setPathMediaHidden(String pathMediaHidden) {
		this.pathMediaHidden = pathMediaHidden;
	}

	/** Milliseconds since the epoch, as a String. */
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getTypeMedia() {
		return typeMedia;
	}

	/**
	 * Only 2 counts as video. setTypeMedia(2) sets isVideo true. Passing 1 or any other value, say
	 * 3, sets it false and keeps typeMedia as given.
	 */
	public void setTypeMedia(int typeMedia) {
		this.typeMedia = typeMedia;
		this.isVideo = typeMedia == 2;
	}

	public boolean isVideo() {
		return isVideo;
	}

	/**
	 * The reverse mapping: true stores typeMedia 2 and false stores 1, so setVideo(false) turns an
	 * earlier 3 into 1.
	 */
	public void setVideo(boolean isVideo) {
		this.isVideo = isVideo;
		this.typeMedia = isVideo ? 2 : 1;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes typeMedia but not isVideo, and the checked flag goes last as 1 or 0.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(idMedia);
		dest.writeLong(idAlbum);
		dest.writeString(nameAlbum);
		dest.writeString(nameMedia);
		dest.writeString(pathMediaStock);
		dest.writeString(pathMediaHidden);
		dest.writeString(date);
		dest.writeInt(typeMedia);
		dest.writeInt(isChecked ? 1 : 0);
	}

	public static final Parcelable.Creator<ModelMedia> CREATOR = new Parcelable.Creator<ModelMedia>() {
		@Override
		public ModelMedia createFromParcel(Parcel in) {
			return new ModelMedia(in);
		}

		@Override
		public ModelMedia[] newArray(int size) {
			return new ModelMedia[size];
		}
	};
}

/*
 * Holds one album's fields and moves them between components as a Parcel. writeToParcel and the
 * private Parcel constructor must handle the same fields in the same order. mediaOfAlbum is left
 * out of both, so an album rebuilt from a Parcel has a null preview until a receiver sets one
 * again.
 */
package com.jalvoto.gallery.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An album: a MediaStore bucket (device album) or a row of DbHelper (hidden album). The previews
 * are not parcelled; receivers load them again.
 */
public class ModelAlbum implements Parcelable {

	private long idAlbum;
	private String nameAlbum;
	private String pathAlbum;
	private int typeStorage;
	private int numberMedia;
	private ModelMediaOfAlbum mediaOfAlbum;
	/**
	 * Selection flag. It travels through the Parcel as the int 1 (checked) or 0.
	 */
	public boolean isChecked;

	public ModelAlbum() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them: long, string, string, int, int,
	 * then the checked flag. A change on one side must be mirrored on the other.
	 */
	private ModelAlbum(Parcel in) {
		idAlbum = in.readLong();
		nameAlbum = in.readString();
		pathAlbum = in.readString();
		typeStorage = in.readInt();
		numberMedia = in.readInt();
		isChecked = in.readInt() == 1;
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

	public String getPathAlbum() {
		return pathAlbum;
	}

	public void setPathAlbum(String pathAlbum) {
		this.pathAlbum = pathAlbum;
	}

	/** 1 internal storage, 2 the removable card. */
	public int getTypeStorage() {
		return typeStorage;
	}

	public void setTypeStorage(int typeStorage) {
		this.typeStorage = typeStorage;
	}

	public int getNumberMedia() {
		return numberMedia;
	}

	public void setNumberMedia(int numberMedia) {
		this.numberMedia = numberMedia;
	}

	public ModelMediaOfAlbum getMediaOfAlbum() {
		return mediaOfAlbum;
	}

	public void setMediaOfAlbum(ModelMediaOfAlbum mediaOfAlbum) {
		this.mediaOfAlbum = mediaOfAlbum;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(idAlbum);
		dest.writeString(nameAlbum);
		dest.writeString(pathAlbum);
		dest.writeInt(typeStorage);
		dest.writeInt(numberMedia);
		dest.writeInt(isChecked ? 1 : 0);
	}

	/**
	 * Required by Parcelable. createFromParcel hands the Parcel to the private constructor.
	 */
	public static final Parcelable.Creator<ModelAlbum> CREATOR = new Parcelable.Creator<ModelAlbum>() {
		@Override
		public ModelAlbum createFromParcel(Parcel in) {
			return new ModelAlbum(in);
		}

		@Override
		public ModelAlbum[] newArray(int size) {
			return new ModelAlbum[size];
		}
	};
}

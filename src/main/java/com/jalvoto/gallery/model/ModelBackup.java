package com.jalvoto.gallery.model;

/** A backup on Dropbox, named by its folder. */
public class ModelBackup {

	private String nameBackup;

	public String getNameBackup() {
		return nameBackup;
	}

	public void setNameBackup(String nameBackup) {
		this.nameBackup = nameBackup;
	}
}

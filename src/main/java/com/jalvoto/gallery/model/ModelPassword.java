package com.jalvoto.gallery.model;

/** The stored password: type 1 lock pattern, 2 classic password. */
public class ModelPassword {

	private String mPassword;
	private int type;

	public String getmPassword() {
		return mPassword;
	}

	public void setmPassword(String mPassword) {
		this.mPassword = mPassword;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}

package com.jalvoto.gallery.model;

/** A drawer row: its label and its icon's drawable id. */
public class ModelDrawer {

	private String name;
	private int resource;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getResource() {
		return resource;
	}

	public void setResource(int resource) {
		this.resource = resource;
	}
}

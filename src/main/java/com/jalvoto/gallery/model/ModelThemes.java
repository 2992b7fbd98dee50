package com.jalvoto.gallery.model;

/** A row of the theme dialog: its colour (a colour value, not a style) and its label. */
public class ModelThemes {

	private int theme;
	private String text;

	public int getTheme() {
		return theme;
	}

	public void setTheme(int theme) {
		this.theme = theme;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}

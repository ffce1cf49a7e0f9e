package com.callevik.quizonline.model;

/**
 * One entry of the main menu's drop-down list.
 */
public class NavigationMenuItem {
	private int imageResource;
	private String title;

	public NavigationMenuItem(int imageResource, String title) {
		this.imageResource = imageResource;
		this.title = title;
	}

	public int getImageResource() {
		return imageResource;
	}

	public String getTitle() {
		return title;
	}
}

package com.renrilin.guitarcoveralbummusic;

/**
 * A track of an album: its title, the location of its playlist and its description.
 */
final class AudioItem {
	final String title;
	final String location;
	final String description;
	
	AudioItem(final String title, final String location, final String description) {
		this.title = title;
		this.location = location;
		this.description = description;
	}
}

/*
 * Describes a playable source by URL and id; AudioPlayer uses isSameAs to tell a repeat request
 * for the playing item apart from a new one.
 */
package com.calvonia.media.player;

public interface AudioItem {
	public boolean isSameAs(AudioItem item);
	public String getUrl();
	public int getId();
}

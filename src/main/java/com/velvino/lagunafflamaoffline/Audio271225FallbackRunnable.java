/*
 * Runs on a long press of a track the cache does not hold yet, filling dialog 2 from the item
 * alone, without tags, and opening it straight away.
 */
package com.velvino.lagunafflamaoffline;

// Shows an audio item with empty track info
final class Audio271225FallbackRunnable implements Runnable
{
	final Audio271225 audio;
	final AudioItem item;

	Audio271225FallbackRunnable(Audio271225 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio271225.clearTrackState(audio);
		// The notification runs before the fields below are filled.
		Audio271225.notifyTrackChanged(audio);
		audio.currentTitle = item.title;
		// All track info fields are blanked, so only the item's title and description remain.
		audio.currentArtist = "";
		audio.currentAlbum = "";
		audio.currentGenre = "";
		audio.currentComment = "";
		audio.currentDescription = item.description;
		Audio271225.updateTrackFields(audio);
		audio.trackInfoShown = true;
		audio.showDialog(2);
	}
}

/*
 * Shows the Audio271161 info dialog for one item without any looked-up tags. The request is ended
 * and the dialog renewed, and then the six info fields are set before dialog 2 opens.
 */
package com.velvino.lagunafflamaoffline;

final class Audio271161FallbackRunnable implements Runnable {
	final Audio271161 audio;
	final AudioItem item;

	Audio271161FallbackRunnable(Audio271161 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	/**
	 * Same steps as the track-info callback but with every tag field blank; filename and path come
	 * from the item.
	 */
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio271161.finishTrackInfoRequest(audio);
		Audio271161.prepareTrackInfoDialog(audio);
		// Both infoFileName and infoPath take item.path, and the title stays blank.
		audio.infoFileName = item.path;
		audio.infoTitle = "";
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoComment = "";
		audio.infoPath = item.path;
		Audio271161.applyTrackInfo(audio);
		audio.trackInfoDialogOpen = true;
		audio.showDialog(2);
	}
}

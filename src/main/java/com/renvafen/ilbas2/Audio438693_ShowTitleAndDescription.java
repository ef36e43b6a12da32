/*
 * Shows the track-info dialog using only the item's own title and description, after closing the
 * getting-track-info dialog and dropping the pending track-info request.
 */
package com.renvafen.ilbas2;

final class Audio438693_ShowTitleAndDescription implements Runnable {
	final AudioItem item;
	final Audio438693 activity;

	Audio438693_ShowTitleAndDescription(Audio438693 audio438693, AudioItem audioItem) {
		activity = audio438693;
		item = audioItem;
	}

	@Override //implements Runnable
	public final void run() {
		activity.removeDialog(Audio438693.DIALOG_GETTING_TRACK_INFO);
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		// Artist, album, year and Shoutcast fields are blanked so that no earlier track's values
		// show.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio438693.DIALOG_TRACK_INFO);
	}

}

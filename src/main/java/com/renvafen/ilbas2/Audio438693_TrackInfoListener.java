/*
 * Takes the fetched metadata for one item, closes the getting-track-info dialog, fills the
 * activity's track-info fields and opens the track-info dialog.
 */
package com.renvafen.ilbas2;

final class Audio438693_TrackInfoListener implements TrackInfoListener {
	final AudioItem item;
	final Audio438693 activity;

	Audio438693_TrackInfoListener(Audio438693 audio438693, AudioItem audioItem) {
		activity = audio438693;
		item = audioItem;
	}

	@Override //implements TrackInfoListener
	public final void onTrackInfo(TrackInfo icyTrackInfo) {
		activity.removeDialog(Audio438693.DIALOG_GETTING_TRACK_INFO);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		if (icyTrackInfo != null) {
			activity.trackInfoArtist = icyTrackInfo.artist;
			activity.trackInfoAlbum = icyTrackInfo.album;
			activity.trackInfoYear = icyTrackInfo.year;
		} else {
			// Null info blanks artist, album and year rather than leaving values from an earlier
			// track.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The Shoutcast field is always blanked here, and the title and description come from the
		// item, not from the fetched info.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Each newly shown dialog starts scrolled to the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackInfoItem = null;
		activity.showDialog(Audio438693.DIALOG_TRACK_INFO);
	}

}

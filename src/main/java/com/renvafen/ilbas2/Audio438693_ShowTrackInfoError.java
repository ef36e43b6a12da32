/*
 * Closes the getting-track-info dialog and shows a long toast saying the track info could not be
 * got.
 */
package com.renvafen.ilbas2;

import android.widget.Toast;

final class Audio438693_ShowTrackInfoError implements Runnable {
	final Audio438693 activity;

	Audio438693_ShowTrackInfoError(Audio438693 audio438693) {
		activity = audio438693;
	}

	@Override //implements Runnable
	public final void run() {
		activity.removeDialog(Audio438693.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}

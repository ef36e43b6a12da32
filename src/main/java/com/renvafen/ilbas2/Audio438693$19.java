package com.renvafen.ilbas2;

import android.widget.Toast;

final class Audio438693$19 implements Runnable {
	final Audio438693 this$0;

	Audio438693$19(Audio438693 audio438693) {
		this$0 = audio438693;
	}

	@Override //implements Runnable
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

}

package com.renvafen.ilbas2;

final class Audio438693$18 implements Runnable {
	final AudioItem val$item;
	final Audio438693 this$0;

	Audio438693$18(Audio438693 audio438693, AudioItem audioItem) {
		this$0 = audio438693;
		val$item = audioItem;
	}

	@Override //implements Runnable
	public final void run() {
		this$0.removeDialog(3);
		Audio438693.access$5000(this$0);
		Audio438693.access$5300(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio438693.access$4700(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

}

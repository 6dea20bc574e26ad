/*
 * A Runnable that shows the track info dialog using only the item's title and description, with
 * artist, album, year and shoutcast set to empty strings.
 */
package com.evnotro.sebnemferahsongs;

final class TrackInfoFallback implements Runnable {
	final Audio298702 owner;
	final AudioItem item;

	TrackInfoFallback(Audio298702 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(Audio298702.DIALOG_PROGRESS);
		// The owner's state is reset and refreshed before the fields are filled, and the views are
		// updated before the flag is set and the dialog is shown.
		this.owner.resetTrackInfoState();
		this.owner.refreshTrackInfoDisplay();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(Audio298702.DIALOG_TRACK_INFO);
	}
}

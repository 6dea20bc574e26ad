package com.evnotro.sebnemferahsongs;

/**
 * Fills the owner's track info fields from the item and its metadata. It closes the progress dialog
 * and then opens the track info dialog.
 */
final class TrackMetadataCallback implements MetadataCallback {
	final Audio298702 owner;
	final AudioItem item;

	TrackMetadataCallback(Audio298702 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.owner.removeDialog(Audio298702.DIALOG_PROGRESS);
		this.owner.resetTrackInfoState();
		this.owner.trackInfoTitle = this.item.title;
		// With null metadata, artist, album and year become empty strings rather than null.
		if (metadata != null) {
			this.owner.trackInfoArtist = metadata.artist;
			this.owner.trackInfoAlbum = metadata.album;
			this.owner.trackInfoYear = metadata.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		// The ready flag is set before refreshTrackInfoDisplay runs.
		this.owner.showingTrackInfo = true;
		this.owner.refreshTrackInfoDisplay();
		this.owner.showDialog(Audio298702.DIALOG_TRACK_INFO);
	}
}

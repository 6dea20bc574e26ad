package com.evnotro.sebnemferahsongs;

/**
 * Fills the owner's track info fields from the item and its metadata. It closes dialog 3 and then
 * opens dialog 2.
 */
final class TrackMetadataCallback implements MetadataCallback {
	final Audio298702 owner;
	final AudioItem item;

	TrackMetadataCallback(Audio298702 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata audio_metadata) {
		this.owner.removeDialog(3);
		this.owner.resetTrackInfoState();
		this.owner.infoTitle = this.item.title;
		// With null metadata, artist, album and year become empty strings rather than null.
		if (audio_metadata != null) {
			this.owner.infoArtist = audio_metadata.artist;
			this.owner.infoAlbum = audio_metadata.album;
			this.owner.infoYear = audio_metadata.year;
		} else {
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoYear = "";
		}
		this.owner.infoExtra = "";
		this.owner.infoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		// The ready flag is set before refreshTrackInfoDisplay runs.
		this.owner.trackInfoReady = true;
		this.owner.refreshTrackInfoDisplay();
		this.owner.showDialog(2);
	}
}

/*
 * Sends the loader's results for one item to the owner together with that item.
 */
package com.evnotro.sebnemferahsongs;

final class TrackInfoItemCallback implements TrackInfoLoader.ItemCallback {
	final Audio298702 owner;
	final AudioItem item;

	TrackInfoItemCallback(Audio298702 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.owner.onTrackInfoReadyPost(this.item, info);
	}

	@Override
	public final void onMessage(String message, int code) {
		// Only codes -1 and -3 are kept, and a later message overwrites an earlier one.
		switch (code) {
			case -3:
			case -1:
				this.owner.trackInfoMessage = message;
				return;
			default:
				return;
		}
	}
}

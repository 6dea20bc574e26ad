package com.evnotro.sebnemferahsongs;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audio298702 owner;

	TrackInfoErrorToast(Audio298702 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// Closes dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}

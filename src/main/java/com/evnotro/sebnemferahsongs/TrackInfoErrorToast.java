/*
 * A Runnable that ends a failed track info request on the owner by removing its progress dialog
 * and showing a long error toast.
 */
package com.evnotro.sebnemferahsongs;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audio298702 owner;

	TrackInfoErrorToast(Audio298702 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(Audio298702.DIALOG_PROGRESS);
		// Closes the progress dialog first.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

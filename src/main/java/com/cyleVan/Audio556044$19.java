package com.cyleVan;

import android.widget.Toast;

final class Audio556044$19 implements Runnable {
	final Audio556044 owner;

	Audio556044$19(final Audio556044 owner) {
		super();
		this.owner = owner;
	}
	/**
	 * Closes the progress dialog and tells the user the track info could not be fetched.
	 */
	@Override public final void run() {
		owner.removeDialog(Audio556044.TRACK_INFO_PROGRESS_DIALOG_ID);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

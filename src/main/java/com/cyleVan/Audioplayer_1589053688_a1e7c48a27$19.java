package com.cyleVan;

import android.widget.Toast;

final class Audioplayer_1589053688_a1e7c48a27$19 implements Runnable {
    final Audio556044 activity;

    Audioplayer_1589053688_a1e7c48a27$19(Audio556044 audioplayeractivity) {
        activity = audioplayeractivity;
    }

    @Override
    public final void run() {
        // This closes the progress dialog and shows a toast instead of opening the track info
        // dialog.
        activity.removeDialog(Audio556044.TRACK_INFO_PROGRESS_DIALOG_ID);
		Toast
			.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
    }
}

package com.cyleVan;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
    final Audio556044 owner;

    @Override
    public final void run() {
        owner.removeDialog(Audio556044.TRACK_INFO_PROGRESS_DIALOG_ID);
        // The progress dialog is removed before the toast is shown.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    AudioplayerActivity$19(Audio556044 activity) {
        super();
        owner = activity;
    }
}

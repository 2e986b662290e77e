package com.cyleVan;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
    final /* synthetic */ Audio556044 this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast is shown.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    AudioplayerActivity$19(Audio556044 activity) {
        super();
        this$0 = activity;
    }
}

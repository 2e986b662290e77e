package com.cyleVan;

final class AudioplayerActivity$16 implements TrackResolver.ResolveListener {
    final /* synthetic */ Audio556044 this$0;
    final /* synthetic */ AudioItem val$item;

    @Override
    public final void onResolved(ResolvedTrack stream) {
        // Forwards the captured item together with the resolved stream.
        this$0.loadTrackInfo(val$item, stream);
    }

    @Override
    public final void onError(String reason, int errorCode) {
        // Only error codes -3 and -1 store a reason in lastBadHtml. Any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this$0.lastBadHtml = reason;
            return;
        }
    }

    AudioplayerActivity$16(Audio556044 activity, AudioItem audioitem) {
        super();
        this$0 = activity;
        val$item = audioitem;
    }
}

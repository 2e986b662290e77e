package com.cyleVan;

final class AudioplayerActivity$16 implements TrackResolver.ResolveListener {
    final Audio556044 owner;
    final AudioItem audioItem;

    @Override
    public final void onResolved(ResolvedTrack stream) {
        // Forwards the captured item together with the resolved stream.
        owner.loadTrackInfo(audioItem, stream);
    }

    @Override
    public final void onError(String streamUri, int errorCode) {
        // Only a missing or unreadable statistics page stores the stream in lastBadHtml. Any other
        // code is ignored.
        if (errorCode == TrackResolver.ERROR_BAD_PAGE || errorCode == TrackResolver.ERROR_NO_PAGE) {
            owner.lastBadHtml = streamUri;
            return;
        }
    }

    AudioplayerActivity$16(Audio556044 activity, AudioItem audioitem) {
        super();
        owner = activity;
        audioItem = audioitem;
    }
}

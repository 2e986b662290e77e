package com.cyleVan;

final class AudioplayerActivity$17 implements TrackInfoCallback {
    final /* synthetic */ Audio556044 this$0;
    final /* synthetic */ AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.titleText = val$item.title;
        if (ti != null) {
            this$0.artistText = ti.artist;
            this$0.albumText = ti.album;
            this$0.yearText = ti.year;
        } else {
            // Null track info leaves artist, album and year empty rather than null.
            this$0.albumText = this$0.artistText = this$0.yearText = "";
        }
        this$0.shoutcastText = "";
        // Title and description always come from the item, whether or not track info arrived.
        this$0.descriptionText = val$item.description;
        this$0.bindTrackInfoViews();
        // Here prepareTrackInfoDialog runs after the track fields and showingTrackInfo are set. In
        // the Runnable variant it runs before them.
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }

    AudioplayerActivity$17(Audio556044 activity, AudioItem audioitem) {
        super();
        this$0 = activity;
        val$item = audioitem;
    }
}

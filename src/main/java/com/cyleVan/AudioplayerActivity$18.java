package com.cyleVan;

final class AudioplayerActivity$18 implements Runnable {
    final /* synthetic */ Audio556044 this$0;
    final /* synthetic */ AudioItem val$item;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        // Unlike the track-info callback, prepareTrackInfoDialog runs here before any track field
        // changes.
        this$0.prepareTrackInfoDialog();
        this$0.titleText = val$item.title;
        // Only the title and description are known, so the other fields are blanked.
        this$0.artistText = "";
        this$0.albumText = "";
        this$0.yearText = "";
        this$0.shoutcastText = "";
        this$0.descriptionText = val$item.description;
        this$0.bindTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    AudioplayerActivity$18(Audio556044 activity, AudioItem audioitem) {
        super();
        this$0 = activity;
        val$item = audioitem;
    }
}

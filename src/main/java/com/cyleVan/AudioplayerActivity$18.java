package com.cyleVan;

final class AudioplayerActivity$18 implements Runnable {
    final Audio556044 owner;
    final AudioItem audioItem;

    @Override
    public final void run() {
        owner.removeDialog(Audio556044.TRACK_INFO_PROGRESS_DIALOG_ID);
        owner.resetTrackInfo();
        // Unlike the track-info callback, prepareTrackInfoDialog runs here before any track field
        // changes.
        owner.prepareTrackInfoDialog();
        owner.titleText = audioItem.title;
        // Only the title and description are known, so the other fields are blanked.
        owner.artistText = "";
        owner.albumText = "";
        owner.yearText = "";
        owner.shoutcastText = "";
        owner.descriptionText = audioItem.description;
        owner.bindTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio556044.TRACK_INFO_DIALOG_ID);
    }

    AudioplayerActivity$18(Audio556044 activity, AudioItem audioitem) {
        super();
        owner = activity;
        audioItem = audioitem;
    }
}

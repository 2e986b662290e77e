package com.cyleVan;

final class AudioplayerActivity$17 implements TrackInfoCallback {
    final Audio556044 owner;
    final AudioItem audioItem;

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        owner.removeDialog(Audio556044.TRACK_INFO_PROGRESS_DIALOG_ID);
        owner.resetTrackInfo();
        owner.titleText = audioItem.title;
        if (ti != null) {
            owner.artistText = ti.artist;
            owner.albumText = ti.album;
            owner.yearText = ti.year;
        } else {
            // Null track info leaves artist, album and year empty rather than null.
            owner.albumText = owner.artistText = owner.yearText = "";
        }
        owner.shoutcastText = "";
        // Title and description always come from the item, whether or not track info arrived.
        owner.descriptionText = audioItem.description;
        owner.bindTrackInfoViews();
        // Here prepareTrackInfoDialog runs after the track fields and showingTrackInfo are set. In
        // the Runnable variant it runs before them.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(Audio556044.TRACK_INFO_DIALOG_ID);
    }

    AudioplayerActivity$17(Audio556044 activity, AudioItem audioitem) {
        super();
        owner = activity;
        audioItem = audioitem;
    }
}

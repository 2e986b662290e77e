package com.cyleVan;

final class AudioplayerActivity$17 implements TrackInfoListener {
    final /* synthetic */ AudioplayerActivity this$0;
    final /* synthetic */ AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        this$0.removeDialog(3);
        AudioplayerActivity.access$4500(this$0);
        this$0.trackTitle = val$item.title;
        if (ti != null) {
            this$0.trackArtist = ti.artist;
            this$0.trackAlbum = ti.album;
            this$0.trackGenre = ti.genre;
        } else {
            // Null track info leaves artist, album and genre empty rather than null.
            this$0.trackAlbum = this$0.trackArtist = this$0.trackGenre = "";
        }
        this$0.trackComment = "";
        // Title and location always come from the item, whether or not track info arrived.
        this$0.trackLocation = val$item.location;
        AudioplayerActivity.access$4300(this$0);
        // Here access$4700 runs after the track fields and trackInfoShown are set. In the Runnable
        // variant it runs before them.
        this$0.trackInfoShown = true;
        AudioplayerActivity.access$4700(this$0);
        this$0.showDialog(2);
    }

    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem audioitem) {
        super();
        this$0 = activity;
        val$item = audioitem;
    }
}

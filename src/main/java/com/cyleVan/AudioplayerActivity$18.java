package com.cyleVan;

final class AudioplayerActivity$18 implements Runnable {
    final /* synthetic */ AudioplayerActivity this$0;
    final /* synthetic */ AudioItem val$item;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        AudioplayerActivity.access$4500(this$0);
        // Unlike the track-info listener, access$4700 runs here before any track field changes.
        AudioplayerActivity.access$4700(this$0);
        this$0.trackTitle = val$item.title;
        // Only the title and location are known, so the other fields are blanked.
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackLocation = val$item.location;
        AudioplayerActivity.access$4300(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem audioitem) {
        super();
        this$0 = activity;
        val$item = audioitem;
    }
}

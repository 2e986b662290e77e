package com.cyleVan;

final class Audioplayer_1589053688_a1e7c48a27$17 implements TrackInfoCallback {
    final Audio556044 activity;
	final AudioItem item;
	Audioplayer_1589053688_a1e7c48a27$17(Audio556044 audioplayeractivity,
    		AudioItem audioitem) {
        activity = audioplayeractivity;
        item = audioitem;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(Audio556044.TRACK_INFO_PROGRESS_DIALOG_ID);
        activity.resetTrackInfo();
        activity.titleText = item.title;
        // A null trackInfo gives empty strings, so the track info dialog never reads null text.
        if(trackInfo != null) {
	        activity.artistText = trackInfo.artist;
    	    activity.albumText = trackInfo.album;
        	activity.yearText = trackInfo.year;
        } else {
        	activity.artistText = "";
 	        activity.albumText = "";
     	    activity.yearText = "";        	
        }
        // The shoutcast text is always cleared and is never taken from trackInfo.
        activity.shoutcastText = "";
        activity.descriptionText = item.description;
        activity.bindTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(Audio556044.TRACK_INFO_DIALOG_ID);
    }
}

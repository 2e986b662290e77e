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
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.titleText = item.title;
        // A null trackInfo gives empty strings, so dialog 2 never reads null text.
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
        activity.showDialog(2);
    }
}

package com.cyleVan;

final class Audioplayer_1589053688_a1e7c48a27$17 implements TrackInfoCallback {
    final Audioplayer_1589053688_a1e7c48a27 activity;
	final AudioItem item;
	Audioplayer_1589053688_a1e7c48a27$17(Audioplayer_1589053688_a1e7c48a27 audioplayeractivity,
    		AudioItem audioitem) {
        activity = audioplayeractivity;
        item = audioitem;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audioplayer_1589053688_a1e7c48a27.access$4500(activity);
        activity.trackInfoTitle = item.title;
        // A null trackInfo gives empty strings, so dialog 2 never reads null text.
        if(trackInfo != null) {
	        activity.trackInfoHeading = trackInfo.heading;
    	    activity.trackInfoSubheading = trackInfo.subheading;
        	activity.trackInfoText = trackInfo.text;
        } else {
        	activity.trackInfoHeading = "";
 	        activity.trackInfoSubheading = "";
     	    activity.trackInfoText = "";        	
        }
        // The note is always cleared and is never taken from trackInfo.
        activity.trackInfoNote = "";
        activity.trackInfoDetails = item.details;
        Audioplayer_1589053688_a1e7c48a27.access$4300(activity);
        activity.trackInfoPending = true;
        Audioplayer_1589053688_a1e7c48a27.access$4700(activity);
        activity.showDialog(2);
    }
}

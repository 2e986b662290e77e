package com.cyleVan;

final class Audioplayer_1589053688_a1e7c48a27$16 
	implements TrackResolver.ResolveListener {
    final Audio556044 activity;
	final AudioItem item;
	Audioplayer_1589053688_a1e7c48a27$16(Audio556044 audioplayeractivity,
    		AudioItem audioitem) {
        activity = audioplayeractivity;
        item = audioitem;
    }
	@Override
	public final void onResolved(ResolvedTrack resolvedTrack) {
        activity.loadTrackInfo(item, resolvedTrack);		
	}
	@Override
	public final void onError(String message, int failureRate) {
	    // Only codes -3 and -1 record the message. Other codes leave lastBadHtml unchanged.
	    if(failureRate == -3 || failureRate == -1) {
	    	activity.lastBadHtml = message;
	    }
	}
}

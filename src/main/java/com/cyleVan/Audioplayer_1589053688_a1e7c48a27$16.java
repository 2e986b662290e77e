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
	public final void onError(String streamUri, int errorCode) {
	    // Only a missing or unreadable statistics page records the stream. Other codes leave
	    // lastBadHtml unchanged.
	    if(errorCode == TrackResolver.ERROR_BAD_PAGE || errorCode == TrackResolver.ERROR_NO_PAGE) {
	    	activity.lastBadHtml = streamUri;
	    }
	}
}

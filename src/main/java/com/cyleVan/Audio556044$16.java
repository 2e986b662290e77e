package com.cyleVan;

/**
 * Passes a resolved track on to the owner for track-info loading.
 */
final class Audio556044$16 implements TrackResolver.ResolveListener {
	final Audio556044 owner;
	final AudioItem audioItem;

	Audio556044$16(final Audio556044 owner, final AudioItem audioItem) {
		super();
		this.owner = owner;
		this.audioItem = audioItem;
	}
	@Override public final void onResolved(final ResolvedTrack resolvedTrack) {
		owner.loadTrackInfo(audioItem, resolvedTrack);
	}
	@Override public final void onError(final String streamUri, final int errorCode) {
		// Only a missing or unreadable statistics page marks the stream on the owner; other errors
		// are dropped.
		if ((errorCode == TrackResolver.ERROR_BAD_PAGE)||(errorCode == TrackResolver.ERROR_NO_PAGE))
			owner.lastBadHtml = streamUri;
	}
}

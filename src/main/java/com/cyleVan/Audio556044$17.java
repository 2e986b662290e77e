package com.cyleVan;

/**
 * Fills the owner's track-info fields and shows the track info dialog. A null trackInfo still
 * shows it, with artist, album and year empty.
 */
final class Audio556044$17 implements TrackInfoCallback {
	final Audio556044 owner;
	final AudioItem audioItem;
	Audio556044$17(final Audio556044 owner, final AudioItem audioItem) {
		super();
		this.owner = owner;
		this.audioItem = audioItem;
	}
	@Override public final void onTrackInfo(final TrackInfo trackInfo) {
		// The progress dialog is removed before the owner's fields are reset.
		owner.removeDialog(Audio556044.TRACK_INFO_PROGRESS_DIALOG_ID);
		owner.resetTrackInfo();

		owner.titleText = audioItem.title;
		if (trackInfo != null) {
			owner.artistText = trackInfo.artist;
			owner.albumText = trackInfo.album;
			owner.yearText = trackInfo.year;
		} else {
			//track info unavailable
			owner.artistText = "";
			owner.albumText = "";
			owner.yearText = "";
		}
		owner.shoutcastText = "";
		owner.descriptionText = audioItem.description;
		owner.bindTrackInfoViews();
		owner.showingTrackInfo = true;

		owner.prepareTrackInfoDialog();
		owner.showDialog(Audio556044.TRACK_INFO_DIALOG_ID);
	}
}

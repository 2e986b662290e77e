package com.cyleVan;

/**
 * Shows the track info dialog with only the item's title and description; the lookup fields are
 * cleared.
 */
final class Audio556044$18 implements Runnable {
	final Audio556044 owner;
	final AudioItem audioItem;

	Audio556044$18(final Audio556044 owner, final AudioItem audioItem) {
		super();
		this.owner = owner;
		this.audioItem = audioItem;
	}
	@Override public final void run() {
		owner.removeDialog(Audio556044.TRACK_INFO_PROGRESS_DIALOG_ID);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();

		owner.titleText = audioItem.title;
		owner.artistText = "";
		owner.albumText = "";
		owner.yearText = "";
		owner.shoutcastText = "";
		owner.descriptionText = audioItem.description;
		owner.bindTrackInfoViews();
		owner.showingTrackInfo = true;

		owner.showDialog(Audio556044.TRACK_INFO_DIALOG_ID);
	}
}

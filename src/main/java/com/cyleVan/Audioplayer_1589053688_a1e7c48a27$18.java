/*
 * Closes the progress dialog and shows the track info dialog using only the audio item's title and
 * description, with artist, album, year and shoutcast text blanked.
 */
package com.cyleVan;

final class Audioplayer_1589053688_a1e7c48a27$18 implements Runnable {
    final Audio556044 activity;
	final AudioItem item;
	Audioplayer_1589053688_a1e7c48a27$18(Audio556044 audioplayeractivity,
    		AudioItem audioitem) {
        activity = audioplayeractivity;
        item = audioitem;
    }
    @Override
    public final void run() {
        activity.removeDialog(Audio556044.TRACK_INFO_PROGRESS_DIALOG_ID);
        activity.resetTrackInfo();
        // Here the dialog is prepared before the text fields are set and bound, unlike the
        // TrackInfoCallback path, which prepares it afterwards.
        activity.prepareTrackInfoDialog();
        activity.titleText = item.title;
        activity.artistText = "";
        activity.albumText = "";
        activity.yearText = "";
        activity.shoutcastText = "";
        activity.descriptionText = item.description;
        activity.bindTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio556044.TRACK_INFO_DIALOG_ID);
    }
}

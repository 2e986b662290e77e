package com.cyleVan;

final class Audioplayer_1589053688_a1e7c48a27$18 implements Runnable {
    final Audioplayer_1589053688_a1e7c48a27 activity;
	final AudioItem item;
	Audioplayer_1589053688_a1e7c48a27$18(Audioplayer_1589053688_a1e7c48a27 audioplayeractivity,
    		AudioItem audioitem) {
        activity = audioplayeractivity;
        item = audioitem;
    }
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1589053688_a1e7c48a27.access$4500(activity);
        Audioplayer_1589053688_a1e7c48a27.access$4700(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoHeading = "";
        activity.trackInfoSubheading = "";
        activity.trackInfoText = "";
        activity.trackInfoNote = "";
        activity.trackInfoDetails = item.details;
        Audioplayer_1589053688_a1e7c48a27.access$4300(activity);
        activity.trackInfoPending = true;
        activity.showDialog(2);
    }
}

package com.cyleVan;

final class AudioplayerActivity$16 implements StreamResolver.Listener {
    final /* synthetic */ AudioplayerActivity this$0;
    final /* synthetic */ AudioItem val$item;

    @Override
    public final void onResolved(ResolvedStream stream) {
        // Forwards the captured item together with the resolved stream.
        AudioplayerActivity.access$2900(this$0, val$item, stream);
    }

    @Override
    public final void onFailed(String reason, int errorCode) {
        // Only error codes -3 and -1 store a reason in streamError. Any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this$0.streamError = reason;
            return;
        }
    }

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem audioitem) {
        super();
        this$0 = activity;
        val$item = audioitem;
    }
}

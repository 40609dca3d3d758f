package com.mivorio.dev681525.app832862;

import android.widget.Toast;

final class Audio366065$19 implements Runnable {
    final Audio366065 outer;

    Audio366065$19(final Audio366065 this$0) {
        outer = this$0;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}

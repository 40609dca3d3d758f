/*
 * Closes the activity's wait dialog and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev681525.app832862;

import android.widget.Toast;

final class Audio366061_NoTrackRunnable implements Runnable {

	final Audio366061 activity;

	Audio366061_NoTrackRunnable(Audio366061 audio) {
		activity = audio;
	}

	@Override
    public final void run() {
 	   // 3: wait dialog
 	   activity.removeDialog(3);
 	   Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

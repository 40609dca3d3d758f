/*
 * Runnable that removes dialog 3 from its Audio366070 owner, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev681525.app832862;

import android.widget.Toast;

final class Audio366070_NoTrackRunnable implements Runnable {

  final Audio366070 owner;

  Audio366070_NoTrackRunnable(Audio366070 audio) {
    owner = audio;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

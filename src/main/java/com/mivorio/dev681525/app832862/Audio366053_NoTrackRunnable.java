/*
 * Runnable that clears dialog 3 on Audio366053 and then toasts the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev681525.app832862;

import android.widget.Toast;

final class Audio366053_NoTrackRunnable
	implements Runnable
{

	final Audio366053 outer;

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Removes dialog 3 and shows the failure toast.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	/**
	 * Stores the Audio366053 that run acts on; run is declared above it.
	 */
	Audio366053_NoTrackRunnable(Audio366053 audio)
	{
		outer = audio;
	}
}

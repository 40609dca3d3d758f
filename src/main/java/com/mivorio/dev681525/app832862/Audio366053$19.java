package com.mivorio.dev681525.app832862;

import android.widget.Toast;

final class Audio366053$19
	implements Runnable
{

	final Audio366053 this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Removes dialog 3 and shows the failure toast. The value 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Audio366053$19(Audio366053 audio366053)
	{
		this$0 = audio366053;
	}
}

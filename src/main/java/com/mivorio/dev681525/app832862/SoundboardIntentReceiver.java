/*
 * Receives broadcasts and does nothing with them, since onReceive is empty.
 */
package com.mivorio.dev681525.app832862;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}

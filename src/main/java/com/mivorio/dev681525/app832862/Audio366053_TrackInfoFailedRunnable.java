/*
 * Shows dialog 2 for one item with just its title and description, after removing dialog 3 and
 * dismissing the open track-info dialog.
 */
package com.mivorio.dev681525.app832862;

final class Audio366053_TrackInfoFailedRunnable
	implements Runnable
{

	final Audio366053 outer;
	final AudioItem item;

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.dismissTrackInfoDialog();
		outer.setDialogListeners();
		outer.trackTitle = item.title;
		// The tags are cleared to empty strings, never null.
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.resetTrackInfoDialog();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	Audio366053_TrackInfoFailedRunnable(Audio366053 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}
}

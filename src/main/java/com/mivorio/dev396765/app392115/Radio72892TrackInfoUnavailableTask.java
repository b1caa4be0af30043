/*
 * Runnable that closes the screen's dialog with id 3 and shows a long toast saying the track info
 * could not be had.
 */
package com.mivorio.dev396765.app392115;

import android.widget.Toast;

final class Radio72892TrackInfoUnavailableTask implements Runnable
{

	Radio72892TrackInfoUnavailableTask(Radio72892 activity)
		{
			radio = activity;
	    }

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio72892 radio;
}

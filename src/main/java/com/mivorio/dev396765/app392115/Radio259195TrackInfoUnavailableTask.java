/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast. Every track-info
 * field and the pending item are left as they were.
 */
package com.mivorio.dev396765.app392115;

import android.widget.Toast;

final class Radio259195TrackInfoUnavailableTask implements Runnable
{
	final Radio259195 radio;

	Radio259195TrackInfoUnavailableTask(Radio259195 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
        // The track info could not be retrieved.
		radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
	}
}

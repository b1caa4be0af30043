/*
 * Closes dialog 3 and shows a long toast that track info could not be had; 1 is the value of
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev396765.app392115;

import android.widget.Toast;

final class Radio76541TrackInfoUnavailableTask
	implements Runnable {

	final Radio76541 radio;

	Radio76541TrackInfoUnavailableTask(Radio76541 radio76541) {
		this.radio = radio76541;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}

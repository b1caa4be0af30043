/*
 * Closes dialog 3 and shows a long toast saying the track info could not be had.
 */
package com.mivorio.dev396765.app392115;

import android.widget.Toast;

final class Radio76544TrackInfoUnavailableTask implements Runnable {
	final Radio76544 radio;

	Radio76544TrackInfoUnavailableTask(Radio76544 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}

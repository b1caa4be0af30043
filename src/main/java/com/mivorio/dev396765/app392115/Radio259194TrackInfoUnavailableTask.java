/*
 * Dismisses dialog 3 and shows a long unable_to_get_track_info toast; the track-info fields and
 * the pending item are left untouched.
 */
package com.mivorio.dev396765.app392115;

import android.widget.Toast;

final class Radio259194TrackInfoUnavailableTask implements Runnable {
	final Radio259194 radio;

	Radio259194TrackInfoUnavailableTask(Radio259194 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
};

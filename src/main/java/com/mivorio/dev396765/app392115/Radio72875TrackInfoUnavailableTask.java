/*
 * Closes dialog 3 on the owning Radio72875 and shows the unable_to_get_track_info string as a long
 * toast, changing no track fields.
 */
package com.mivorio.dev396765.app392115;

import android.widget.Toast;

final class Radio72875TrackInfoUnavailableTask implements Runnable {
	final Radio72875 radio;
	
	Radio72875TrackInfoUnavailableTask(final Radio72875 radio) {
		this.radio = radio;
	}

	@Override
	public void run() {
		radio.removeDialog(3);

		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}

/*
 * Closes dialog 3 and shows a long toast, where 1 is Toast.LENGTH_LONG, saying the track info
 * could not be had.
 */
package com.mivorio.dev396765.app392115;

import android.widget.Toast;

final class Radio76546TrackInfoUnavailableTask implements Runnable {
    final Radio76546 radio;

    Radio76546TrackInfoUnavailableTask(Radio76546 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}

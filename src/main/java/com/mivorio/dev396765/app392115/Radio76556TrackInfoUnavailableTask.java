/*
 * Closes dialog 3 and shows a long toast saying the track info could not be had; nothing else
 * changes.
 */
package com.mivorio.dev396765.app392115;

import android.widget.Toast;

final class Radio76556TrackInfoUnavailableTask implements Runnable {
    final Radio76556 radio;
    Radio76556TrackInfoUnavailableTask(Radio76556 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

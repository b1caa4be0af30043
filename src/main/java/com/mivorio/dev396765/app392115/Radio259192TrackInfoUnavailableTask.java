/*
 * Removes dialog 3 and shows the unable_to_get_track_info toast; no track-info field is changed.
 */
package com.mivorio.dev396765.app392115;

import android.widget.Toast;

final class Radio259192TrackInfoUnavailableTask implements Runnable {

    final Radio259192 radio;

    Radio259192TrackInfoUnavailableTask(Radio259192 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(0x3);
        // The duration argument 1 equals Toast.LENGTH_LONG.
        Toast localToast = Toast.makeText(radio, R.string.unable_to_get_track_info, 1);
        localToast.show();
    }
}

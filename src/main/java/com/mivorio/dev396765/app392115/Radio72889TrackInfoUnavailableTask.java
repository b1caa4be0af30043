/*
 * Closes dialog 3 on Radio72889 and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev396765.app392115;

import android.widget.Toast;

final class Radio72889TrackInfoUnavailableTask implements Runnable {

    final Radio72889 radio;

    Radio72889TrackInfoUnavailableTask(Radio72889 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // 1 equals Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}

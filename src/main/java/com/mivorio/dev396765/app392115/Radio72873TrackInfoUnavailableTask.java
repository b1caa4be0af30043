/*
 * Removes dialog 3 and shows the unable_to_get_track_info toast.
 */
package com.mivorio.dev396765.app392115;

import android.widget.Toast;

final class Radio72873TrackInfoUnavailableTask implements Runnable {
    final Radio72873 owner;

    Radio72873TrackInfoUnavailableTask(Radio72873 radio) {
        owner = radio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The duration 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}

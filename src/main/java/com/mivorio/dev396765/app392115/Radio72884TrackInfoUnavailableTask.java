/*
 * Closes dialog 3 on Radio72884 and shows the unable_to_get_track_info string as a long toast;
 * track fields are left unchanged.
 */
package com.mivorio.dev396765.app392115;

import android.widget.Toast;

final class Radio72884TrackInfoUnavailableTask implements Runnable {
    final Radio72884 owner;
    
    Radio72884TrackInfoUnavailableTask(Radio72884 activity) {
        owner = activity;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
    }
    
}

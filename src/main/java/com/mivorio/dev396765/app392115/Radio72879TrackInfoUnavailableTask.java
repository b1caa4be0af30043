/*
 * Closes dialog 3 on Radio72879 and shows the unable_to_get_track_info string as a long toast;
 * track fields stay as they were.
 */
package com.mivorio.dev396765.app392115;

import android.widget.Toast;

final class Radio72879TrackInfoUnavailableTask implements Runnable {
	
    final Radio72879 outer;
    
    Radio72879TrackInfoUnavailableTask(Radio72879 radio) {
        
        outer = radio;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
    }
    
    
}

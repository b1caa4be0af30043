/*
 * Runnable that removes the owner's dialog 3, then shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev396765.app392115;

import android.widget.Toast;

final class TrackInfoToastTask implements Runnable {
    final Radio72888 owner;

    TrackInfoToastTask(Radio72888 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

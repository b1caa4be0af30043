/*
 * Removes dialog 3 and shows a long toast that the track info could not be had.
 */
package com.mivorio.dev396765.app392115;

import android.widget.Toast;

final class Radio76545TrackInfoUnavailableTask implements Runnable {
   final Radio76545 radio;

   Radio76545TrackInfoUnavailableTask(Radio76545 _radio) {
      this.radio = _radio;
   }

   @Override
   public final void run() {
      radio.removeDialog(3);

      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

/*
 * Closes dialog 3 on Radio72877 and shows the unable_to_get_track_info string as a long toast; no
 * track info fields are touched.
 */
package com.mivorio.dev396765.app392115;

import android.widget.Toast;

final class Radio72877TrackInfoUnavailableTask implements Runnable {
   final Radio72877 radio;

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   Radio72877TrackInfoUnavailableTask(Radio72877 radio) {
      this.radio = radio;
   }
}

/*
 * Removes dialog 3 and shows a long unable_to_get_track_info toast, without changing any
 * track-info field or clearing the pending item.
 */
package com.mivorio.dev396765.app392115;

import android.widget.Toast;

final class Radio72871TrackInfoUnavailableTask implements Runnable {
   final Radio72871 radio;
   Radio72871TrackInfoUnavailableTask(Radio72871 radio) {
      this.radio = radio;
   }
   
   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

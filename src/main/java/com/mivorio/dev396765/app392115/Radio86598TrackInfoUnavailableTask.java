/*
 * Removes dialog 3 and shows a long toast, 1 being Toast.LENGTH_LONG, saying the track info could
 * not be had.
 */
package com.mivorio.dev396765.app392115;

import android.widget.Toast;

final class Radio86598TrackInfoUnavailableTask
  implements Runnable
{
  final Radio86598 radio;

  Radio86598TrackInfoUnavailableTask(Radio86598 paramRadio86598)
  {
    this.radio = paramRadio86598;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}

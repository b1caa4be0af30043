/*
 * Closes dialog 3 on Radio72880 and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev396765.app392115;

import android.widget.Toast;

final class Radio72880TrackInfoUnavailableTask implements Runnable
{
  final Radio72880 radio;

  Radio72880TrackInfoUnavailableTask(Radio72880 paramRadio)
  {
    this.radio = paramRadio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}

/*
 * Closes dialog 3 on Radio72881 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev396765.app392115;

final class Radio72881TrackInfoUnavailableTask implements Runnable {
  final Radio72881 radio;

  Radio72881TrackInfoUnavailableTask(Radio72881 r) {
    radio = r;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    android.widget.Toast.makeText(radio, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
  }
}

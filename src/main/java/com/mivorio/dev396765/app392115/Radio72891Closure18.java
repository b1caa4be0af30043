package com.mivorio.dev396765.app392115;

import android.widget.Toast;

final class Radio72891Closure18 implements Runnable
{
    final Radio72891 radio;


    Radio72891Closure18(final Radio72891 radio)
    {
        this.radio = radio;
    }


    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(
                radio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}

/*
 * Closes dialog 3 on Radio72885 and shows the unable_to_get_track_info string as a long toast,
 * leaving the track fields unchanged.
 */
package com.mivorio.dev396765.app392115;

final class Radio72885TrackInfoUnavailableTask implements java.lang.Runnable
{
   final Radio72885 owner;
    
    Radio72885TrackInfoUnavailableTask(Radio72885 arg) {
    	
    	super();
    	owner = arg;
    }

    @Override
    public void run()
    {
		owner.removeDialog(3);
	
		android.widget.Toast.makeText(
				owner,
				R.string.unable_to_get_track_info, 
				android.widget.Toast.LENGTH_LONG).show();    					       	
    }
}

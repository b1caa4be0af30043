package com.mivorio.dev396765.app392115;

final class Radio72875TrackInfoErrorTask implements Runnable {
	final Radio72875 radio;
	final AudioItem item;
	
	Radio72875TrackInfoErrorTask(final Radio72875 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		
		Radio72875.access$5200(radio);
		
		Radio72875.access$5400(radio);	
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio72875.access$5000(radio);
		radio.showingTrackInfo = true;

		// Show Track Info
		radio.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");							
	}
}

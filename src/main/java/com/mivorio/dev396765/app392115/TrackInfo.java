package com.mivorio.dev396765.app392115;

/**
 * A Shoutcast stream's status, as its 7.html page gives it.
 */
final class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    private TrackInfo() {}

    // parses "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle";
    // the song title may hold commas itself
    TrackInfo(final String text) {
        final String[] fields = text.trim().split(",", 7);
        if (fields.length < 7) {
            throw new NumberFormatException("Not a 7.html list: " + text);
        }
        currentListeners = Integer.parseInt(fields[0].trim());
        status = Integer.parseInt(fields[1].trim());
        peakListeners = Integer.parseInt(fields[2].trim());
        maxListeners = Integer.parseInt(fields[3].trim());
        uniqueListeners = Integer.parseInt(fields[4].trim());
        bitrate = Integer.parseInt(fields[5].trim());
        songTitle = fields[6].trim();
    }

    // the sentinel for "no status", compared by identity
    static TrackInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}

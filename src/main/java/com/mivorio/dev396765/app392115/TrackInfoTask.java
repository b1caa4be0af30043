package com.mivorio.dev396765.app392115;

import android.os.AsyncTask;

/**
 * The track-info lookups a screen runs behind its progress dialog and cancels with it.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}

package net.obnetec.music.rap.Instrumental;

import android.os.AsyncTask;

/**
 * Base of the background tasks that look up the track info of an audio item.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}

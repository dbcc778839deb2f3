package com.melvarex.viewer.core;

/**
 * The viewer's background task base. It keeps the platform behaviour: THREAD_POOL_EXECUTOR,
 * Status, publishProgress and onPostExecute on the main thread.
 */
@SuppressWarnings("deprecation")
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}

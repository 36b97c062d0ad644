/*
 * Runs File.delete on each path in the background and reports one combined result to the callback.
 */
package com.soltazo.alkahf;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and tells the callback, on the main thread, whether
 * every one was deleted.
 */
final class FileDeleteTask
extends AsyncTask<String, Void, Boolean>
{
	interface FileDeleteCallback
	{
		void onResult(boolean success);
	}

	private final FileDeleteCallback callback;

	FileDeleteTask(FileDeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;
		for ( String path : paths ) {
			// &= keeps deleting the remaining paths after a failure. A path with no file counts as
			// a failure, because delete returns false.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		if ( callback != null ) {
			callback.onResult(success);
		}
	}
}

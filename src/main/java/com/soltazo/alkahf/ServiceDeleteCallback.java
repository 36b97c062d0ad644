package com.soltazo.alkahf;

/**
 * Callback for deleting a merged cache file; the result is not used.
 */
final class ServiceDeleteCallback
implements FileDeleteTask.FileDeleteCallback
{
	final AudioCacheService service;
	final String pathname;

	/**
	 * Created when a merge load deletes an old cache file; the outcome is not broadcast.
	 */
	ServiceDeleteCallback(AudioCacheService service, String pathname)
	{
		this.service = service;
		this.pathname = pathname;
	}

	@Override
	public void onResult(boolean success)
	{
		// Nothing to do once the file is deleted.
	}
}

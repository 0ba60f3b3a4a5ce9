package com.galrilio.muzicaortodoxa;

/**
 * Finishes the deletion of one cached track once its file is gone: the entry is no longer cached
 * and DELETED is broadcast; a file that stays gives an error.
 */
final class CacheCheckCallback {

	private final AudioCacheService service;
	private final String fromUri;
	private final String filePath;

	CacheCheckCallback(AudioCacheService service, String fromUri, String filePath) {
		this.service = service;
		this.fromUri = fromUri;
		this.filePath = filePath;
	}

	/**
	 * deleted is also true when the file was already missing.
	 */
	void onChecked(boolean deleted) {
		if (deleted) {
			// Entry is unmarked before its status changes, so anyone told of READY sees it not
			// cached.
			service.setCached(fromUri, false);
			service.setStatus(fromUri, CacheState.READY);
			service.broadcastDeleted(fromUri, filePath);
		} else
			service.broadcastError(fromUri, service.getString(R.string.unable_to_delete, filePath));
	}
}

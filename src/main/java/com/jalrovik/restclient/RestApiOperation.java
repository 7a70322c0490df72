package com.jalrovik.restclient;

/**
 * Application server operations, relative to its base URL.
 */
public enum RestApiOperation {

	AUTHENTICATE("/authentication/login"),
	REFRESH("/authentication/refresh"),
	LOGOUT("/authentication/logout"),
	CREATE_MULTI_READ_SCAN_BATCH("/multireadscanbatches"),
	REGISTER_SCANNED_ITEMS("/multireadscanbatches/scanneditems"),
	/**
	 * Followed by the batch ID.
	 */
	DELETE_MULTI_READ_SCAN_BATCH("/multireadscanbatches/");

	private final String url;

	RestApiOperation(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}

/*
 * ID of the system user's language, read from the login reply.
 */
package com.jalrovik.authentication.entities;

public class LanguageResource {

	private long id;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}

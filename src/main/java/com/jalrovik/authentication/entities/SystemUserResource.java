/*
 * System user ID and language from the login reply; RestWebClientTest expects a reply that lacks
 * the language to fail the login.
 */
package com.jalrovik.authentication.entities;

public class SystemUserResource {

	private long id;
	private LanguageResource language;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public LanguageResource getLanguage() {
		return language;
	}

	public void setLanguage(LanguageResource language) {
		this.language = language;
	}
}

package com.jalrovik.authentication.entities;

/**
 * Login request body. The application names the client that logs in.
 */
public class AuthenticationRequest {

	private String username;
	private String password;
	private String application;

	public AuthenticationRequest(String username, String password, String application) {
		this.username = username;
		this.password = password;
		this.application = application;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getApplication() {
		return application;
	}
}

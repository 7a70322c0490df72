package com.jalrovik.authentication;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The system user the concentrator logs in to the application server with. The password is
 * decrypted from its ENC(...) setting.
 */
@Service
public class AuthenticationService {

	private final String username;
	private final String password;

	public AuthenticationService(@Value("${abs.sysuser.username}") String username,
			@Value("${abs.sysuser.password}") String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}

/*
 * The nested systemUser object of the login reply is read into a SystemUserResource through the
 * setter.
 */
package com.jalrovik.authentication.entities;

/**
 * Login reply body.
 */
public class LoginResponseDTO {

	private SystemUserResource systemUser;

	public SystemUserResource getSystemUser() {
		return systemUser;
	}

	public void setSystemUser(SystemUserResource systemUser) {
		this.systemUser = systemUser;
	}
}

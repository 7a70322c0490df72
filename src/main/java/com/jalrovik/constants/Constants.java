package com.jalrovik.constants;

/**
 * File locations, relative to the folder the application is started from.
 */
public final class Constants {

	public static final String LOGGING_PROPERTIES_FILEPATH = "config/log4j2.xml";
	public static final String APPLICATION_PROPERTIES_FILEPATH = "config/application.properties";
	public static final String KNOWN_HOSTS_FILEPATH = "config/known_hosts";

	private Constants() {
	}
}

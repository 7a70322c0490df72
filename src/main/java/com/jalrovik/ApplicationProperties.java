package com.jalrovik;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Application server settings.
 */
@Component
public class ApplicationProperties {

	/**
	 * Host, port and path of the application server, without the protocol.
	 */
	@Value("${abs.application-server-uri}")
	public String applicationServerURI;

	@Value("${abs.uri-ssl-enabled}")
	public boolean uriSSLEnabled;

	/**
	 * In seconds.
	 */
	@Value("${abs.request-timeout}")
	public long requestTimeout;
}

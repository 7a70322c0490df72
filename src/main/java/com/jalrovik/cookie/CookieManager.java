/*
 * Folds each Set-Cookie header of the application server into a map of the latest live cookie per
 * name, where a cookie of the same name replaces the kept one.
 */
package com.jalrovik.cookie;

import com.jalrovik.log.LoggingHandler;

import java.net.HttpCookie;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;

/**
 * Keeps the cookies the application server sets, by name. An expired cookie removes the one kept
 * under its name.
 */
@Component
public class CookieManager {

	private final Map<String, HttpCookie> cookies = new ConcurrentHashMap<>();

	private LoggingHandler logger = new LoggingHandler(getClass());

	public void updateCookies(HttpHeaders headers) {
		// This is null when the reply sets no cookie, and the map then stays as it was.
		List<String> setCookieHeaders = headers.get(HttpHeaders.SET_COOKIE);
		if (setCookieHeaders == null) {
			return;
		}
		for (String setCookieHeader : setCookieHeaders) {
			for (HttpCookie cookie : HttpCookie.parse(setCookieHeader)) {
				// Max-Age=0 counts as expired, so such a cookie deletes the one kept under its
				// name.
				if (cookie.hasExpired()) {
					cookies.remove(cookie.getName());
				} else {
					cookies.put(cookie.getName(), cookie);
				}
			}
		}
		logger.debug("Cookies kept: {}", cookies.keySet().toString());
	}
}

package com.jalrovik;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

/**
 * The configured application language (an IETF language tag such as en or de-CH).
 */
@Component
public class ApplicationLanguages {

	@Value("${abs.language}")
	private String language;

	/**
	 * @return a session locale resolver whose default locale is the configured language
	 */
	public SessionLocaleResolver calculateSessionLocaleResolver() {
		SessionLocaleResolver localeResolver = new SessionLocaleResolver();
		localeResolver.setDefaultLocale(Locale.forLanguageTag(language));
		return localeResolver;
	}
}

package com.jalrovik;

import com.jalrovik.constants.Constants;
import com.jalrovik.log.LoggingHandler;
import com.jalrovik.util.Utils;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

/**
 * The ABS UHF Concentrator application starts here
 */
@SpringBootApplication
public class UhfConcentratorApplication {

	private static final int ENCRYPTION_KEY_MIN_LENGTH = 32;
	private static final String ERR_ENCRYPTION_KEY_MISSING = "Environment variable ABS_INSTANCE_ID is missing!";
	private static final String ERR_ENCRYPTION_TOO_SHORT = "Environment variable ABS_INSTANCE_ID should have at least " +
			ENCRYPTION_KEY_MIN_LENGTH + " characters!";
	private static final String APPLICATION_STARTUP_FAILURE = "Application failed to start!";

	private static final String DECRYPTION_FAILURE = "Failed to decrypt sensitive credentials from application.properties file!"
			+ APPLICATION_STARTUP_FAILURE;

	private static final Logger LOGGER = LogManager.getLogger();

	@Autowired
	private ApplicationLanguages languages;

	/**
	 * On application startup, first check the log4j jar includes and initialize the logger
	 * from the configured logging properties file.
	 * <p>
	 * Then validate the ABS_INSTANCE_ID encryption key; the application won't start if it is
	 * missing or too short.
	 * <p>
	 * Start the spring-boot application using the SpringApplication class.
	 */
	public static void main(String[] args) {
		// Logging is set up first so that the key check below and any startup failure can be
		// logged.
		LoggingHandler.checkLog4JJarIncludes();
		LoggingHandler.initLogger(Constants.LOGGING_PROPERTIES_FILEPATH);
		// The key is checked before Spring starts, so a missing or short ABS_INSTANCE_ID ends main
		// with an IllegalArgumentException before any bean is created.
		validateEncryptionKey(System.getenv("ABS_INSTANCE_ID"));
		SpringApplication app = new SpringApplication(UhfConcentratorApplication.class);
		app.setBannerMode(Banner.Mode.OFF);
		/**
		 * Required to disable the spring-boot logging system
		 */
		System.setProperty("org.springframework.boot.logging.LoggingSystem", "none");
		try {
			app.run(args);
		} catch (RuntimeException ex) {
			logStartupFailure(ex);
		}
	}

	/**
	 * Walks the cause chain of a startup failure. A decryption failure anywhere in the chain is
	 * logged with a fixed message and no stack trace; any other failure is logged with the
	 * exception.
	 */
	private static void logStartupFailure(RuntimeException ex) {
		List<Throwable> stackExceptions = Utils.retrieveExceptionsList(ex);
		if (stackExceptions.stream().anyMatch(EncryptionOperationNotPossibleException.class::isInstance)) {
			LOGGER.fatal(DECRYPTION_FAILURE);
		} else {
			LOGGER.fatal(APPLICATION_STARTUP_FAILURE, ex);
		}
	}

	/**
	 * Configuration override that uses the ApplicationLanguages object to set the current session locale
	 */
	@Bean
	public SessionLocaleResolver localeResolver() {
		return languages.calculateSessionLocaleResolver();
	}

	/**
	 * Rejects a missing encryption key or one shorter than 32 characters.
	 */
	private static void validateEncryptionKey(String encryptionKey) {
		if (encryptionKey == null) {
			LOGGER.error(ERR_ENCRYPTION_KEY_MISSING);
			throw new IllegalArgumentException(ERR_ENCRYPTION_KEY_MISSING);
		}
		// Length is counted in chars, so a 31-character value is rejected and a 32-character value
		// passes. An empty value is rejected here, not by the null check.
		if (encryptionKey.length() < ENCRYPTION_KEY_MIN_LENGTH) {
			LOGGER.error(ERR_ENCRYPTION_TOO_SHORT);
			throw new IllegalArgumentException(ERR_ENCRYPTION_TOO_SHORT);
		}
	}
}

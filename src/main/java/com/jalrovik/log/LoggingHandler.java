package com.jalrovik.log;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Log4j2 logger of one class. The String arguments fill the {} placeholders of the message in
 * order.
 */
public class LoggingHandler {

	private static final String LOG4J_CORE_CLASS = "org.apache.logging.log4j.core.LoggerContext";

	private final Logger logger;

	public LoggingHandler(Class<?> loggedClass) {
		logger = LogManager.getLogger(loggedClass);
	}

	/**
	 * Fails when the log4j2 core jar is not on the classpath, since the logging configuration
	 * could not be applied without it.
	 */
	public static void checkLog4JJarIncludes() {
		try {
			Class.forName(LOG4J_CORE_CLASS);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("The log4j-core jar is missing from the classpath!", e);
		}
	}

	/**
	 * Reconfigures log4j2 from the given file. Without the file the default configuration stays.
	 */
	public static void initLogger(String configurationFilePath) {
		File configurationFile = new File(configurationFilePath);
		if (!configurationFile.isFile()) {
			System.err.println("Logging configuration file not found: " + configurationFile.getAbsolutePath());
			return;
		}
		Configurator.reconfigure(configurationFile.toURI());
	}

	public void debug(String message, String... arguments) {
		logger.debug(message, (Object[]) arguments);
	}

	public void info(String message, String... arguments) {
		logger.info(message, (Object[]) arguments);
	}

	public void warn(String message, String... arguments) {
		logger.warn(message, (Object[]) arguments);
	}

	public void error(String message, String... arguments) {
		logger.error(message, (Object[]) arguments);
	}

	public void error(String message, Throwable throwable) {
		logger.error(message, throwable);
	}

	public void error(Throwable throwable) {
		logger.error(String.valueOf(throwable), throwable);
	}
}

/*
 * Starts UhfConcentratorApplication as a plain Spring application to check its encryption-key
 * rules and the encryption of the system user password on first start. The first run must replace
 * the raw password in config/application.properties with an ENC(...) value. A second run with the
 * same key must decrypt it, and a run under another key must fail with a printed message. The key
 * tests call the private validateEncryptionKey by reflection.
 */
package com.jalrovik;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalrovik.authentication.AuthenticationService;
import com.jalrovik.constants.Constants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

/**
 * Runs in target/test-run, with ABS_INSTANCE_ID set by the build.
 */
@ExtendWith(OutputCaptureExtension.class)
class UhfConcentratorApplicationTest {

	/**
	 * No web server is started, and abs.language is forced to de-CH, whatever the properties file
	 * sets.
	 */
	private static final String[] ARGS = { "--spring.main.web-application-type=none", "--abs.language=de-CH" };

	@Test
	void refusesAMissingOrShortKey() {
		assertEquals("Environment variable ABS_INSTANCE_ID is missing!", assertThrows(IllegalArgumentException.class,
				() -> validateEncryptionKey(null)).getMessage());
		// 31 characters is one short of the minimum, so it must be refused; 32 is accepted without
		// an exception.
		assertThat(assertThrows(IllegalArgumentException.class, () -> validateEncryptionKey("k".repeat(31))).getMessage())
				.contains("at least 32 characters");
		validateEncryptionKey("k".repeat(32));
	}

	@Test
	void encryptsTheRawPasswordAndDecryptsItOnlyWithTheSameKey(CapturedOutput output) throws Exception {
		Path properties = Path.of(Constants.APPLICATION_PROPERTIES_FILEPATH);
		// Copies the project's properties file, found two folders up, and swaps the password line
		// for a raw value; .* stops at the line end, so only that setting changes.
		Files.writeString(properties, Files.readString(Path.of("../..", Constants.APPLICATION_PROPERTIES_FILEPATH))
				.replaceAll("abs.sysuser.password=.*", "abs.sysuser.password=test-secret"));
		try (ConfigurableApplicationContext context = SpringApplication.run(UhfConcentratorApplication.class, ARGS)) {
			// The first start must rewrite the file with the encrypted value and leave no raw
			// text.
			assertThat(Files.readString(properties)).contains("abs.sysuser.password=ENC(").doesNotContain("test-secret");
			// A request without a session falls back to the resolver's default locale, which comes
			// from abs.language.
			assertEquals(new Locale("de", "CH"),
					context.getBean(SessionLocaleResolver.class).resolveLocale(new MockHttpServletRequest()));
		}
		try (ConfigurableApplicationContext context = SpringApplication.run(UhfConcentratorApplication.class, ARGS)) {
			assertEquals("test-secret", context.getBean(AuthenticationService.class).getPassword());
		}
		// In Spring a system property outranks the environment variable of the same name, so this
		// key differs from the one that encrypted the password.
		System.setProperty("ABS_INSTANCE_ID", "another-instance-key-0123456789ab");
		try {
			UhfConcentratorApplication.main(ARGS);
		} finally {
			// Cleared in finally so that later tests see the build's key again.
			System.clearProperty("ABS_INSTANCE_ID");
		}
		assertThat(output.getOut()).endsWith(
				"Failed to decrypt sensitive credentials from application.properties file!Application failed to start!\n");
	}

	private static void validateEncryptionKey(String key) {
		// The cast passes key as the single argument; an uncast null would be taken as the varargs
		// array itself.
		ReflectionTestUtils.invokeMethod(UhfConcentratorApplication.class, "validateEncryptionKey", (Object) key);
	}
}

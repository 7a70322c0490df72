/*
 * Encrypts plaintext credentials in the application properties file once the application has fully
 * started. It looks for the file at the configured path, then one directory up. It replaces each
 * listed property whose line has no ENC( marker with the encryptor's output wrapped in ENC(...).
 * It writes the file back only when at least one line changed.
 */
package com.jalrovik.security;

import com.jalrovik.constants.Constants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jasypt.encryption.StringEncryptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class PropertyEncryptor implements ApplicationListener<ApplicationReadyEvent> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PropertyEncryptor.class);

    private final StringEncryptor encryptor;

    /**
     * The qualifier picks the bean named jasyptStringEncryptor, so the wrapped values must be read
     * back with an encryptor using the same settings.
     */
    public PropertyEncryptor(@Qualifier("jasyptStringEncryptor") StringEncryptor encryptor) {
        this.encryptor = encryptor;
    }

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        Path filePath = Path.of(Constants.APPLICATION_PROPERTIES_FILEPATH);
        // A relative configured path resolves against the working directory, so the second check
        // covers a start from a subdirectory one level below the project folder.
        if (!Files.exists(filePath)) {
            // fall back to the parent directory
            filePath = Path.of("../" + Constants.APPLICATION_PROPERTIES_FILEPATH);
        }
        if (!Files.exists(filePath)) {
            LOGGER.error("File application.properties not found in the 'config' folder!");
            return;
        }

        // Read the file and encrypt sensitive credentials if they are raw.
        try {
            List<String> lines = Files.readAllLines(filePath);

            boolean needsUpdate = false;
            // Define properties that should be encrypted if they are raw
            List<String> propertiesToEncrypt = List.of(
                    "spring.ssl.bundle.jks.absbundle.keystore.password",
                    "abs.sysuser.password"
            );

            for (int i = 0; i < lines.size(); i++) {
                // Matching uses the trimmed line, and a rewritten line is stored without its
                // original indentation; lines that do not match keep their exact original text.
                String line = lines.get(i).trim();
                for (String property : propertiesToEncrypt) {
                    // The property name must be followed directly by "=", so "abs.sysuser.password
                    // = x" is not matched. For example, "abs.sysuser.password=secret" becomes
                    // "abs.sysuser.password=ENC(<ciphertext>)", and on the next start the ENC(
                    // check leaves it unchanged.
                    if (line.startsWith(property + "=") && !line.contains("ENC(")) {
                        String originalValue = line.substring((property + "=").length()).trim();
                        String encryptedValue = encryptor.encrypt(originalValue);
                        lines.set(i, property + "=ENC(" + encryptedValue + ")");
                        needsUpdate = true;
                    }
                }
            }

            if (needsUpdate) {
                // The whole file is rewritten from the in-memory lines, so comments and other
                // properties are kept.
                Files.write(filePath, lines);
                LOGGER.warn("Sensitive credentials encrypted and saved to {}", Constants.APPLICATION_PROPERTIES_FILEPATH);
            } else {
                LOGGER.info("Sensitive credentials are already encrypted.");
            }
        } catch (IOException e) {
            // A read or write failure is only logged, and startup carries on with the file
            // unchanged.
            LOGGER.error("Error while trying to encrypt sensitive credentials!", e);
        }
    }
}

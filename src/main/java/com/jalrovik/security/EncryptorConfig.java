package com.jalrovik.security;

import org.jasypt.encryption.StringEncryptor;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.iv.RandomIvGenerator;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The encryptor of the ENC(...) settings, keyed by ABS_INSTANCE_ID. jasypt-spring-boot decrypts
 * the settings with the bean of this name.
 */
@Configuration
public class EncryptorConfig {

	@Bean("jasyptStringEncryptor")
	public StringEncryptor jasyptStringEncryptor(@Value("${ABS_INSTANCE_ID}") String encryptionKey) {
		StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
		encryptor.setPassword(encryptionKey);
		encryptor.setAlgorithm("PBEWITHHMACSHA512ANDAES_256");
		encryptor.setIvGenerator(new RandomIvGenerator());
		return encryptor;
	}
}

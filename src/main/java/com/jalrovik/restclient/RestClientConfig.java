/*
 * Builds the application's RestTemplate on an Apache HttpClient with a pooled connection manager
 * and timeouts taken from ApplicationProperties. When SSL is enabled, certificate files in the
 * trustedCAs folder are parsed, logged and placed in a trust manager that tries the JRE defaults
 * first and the custom certificates second. The resulting TLS context is kept in the sslContext
 * field. restTemplate() loads the certificates before it builds the request factory, because the
 * factory reads that field and falls back to the JVM default context while the field is still
 * null.
 */
package com.jalrovik.restclient;

import com.jalrovik.ApplicationProperties;
import com.jalrovik.log.LoggingHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.cookie.StandardCookieSpec;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.socket.ConnectionSocketFactory;
import org.apache.hc.client5.http.socket.PlainConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.DefaultHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.util.Timeout;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RestClientConfig {

	private static final int MAX_NUMBER_OF_CONCURRENT_HTTP_CONNECTIONS = 20;

	private ApplicationProperties applicationProperties;

	private LoggingHandler logger = new LoggingHandler(getClass());
	
	/**
	 * SSL context trusting the custom certificates loaded from disk; when none were loaded,
	 * the default SSL context is used.
	 */
	private SSLContext sslContext;

	public RestClientConfig(ApplicationProperties applicationProperties) {
		this.applicationProperties = applicationProperties;
	}

	@Bean
	public RestTemplate restTemplate() throws NoSuchAlgorithmException {
		// Loading must come first: getClientHttpRequestFactory reads sslContext, so calling it
		// earlier would fix the default context and ignore trustedCAs.
		loadCertificatesFromDisk();
		return new RestTemplate(getClientHttpRequestFactory());
	}

	private ClientHttpRequestFactory getClientHttpRequestFactory() throws NoSuchAlgorithmException {

		RegistryBuilder<ConnectionSocketFactory> socketFactoryRegistryBuilder = RegistryBuilder.create();
		// Reached when SSL is disabled, when no certificate was loaded, or when trust setup failed
		// before a context was assigned; SSLContext.getDefault uses the JVM's standard trust
		// store.
		if (sslContext == null) {
			sslContext = SSLContext.getDefault();
		}
		socketFactoryRegistryBuilder = socketFactoryRegistryBuilder.register("https",
				new SSLConnectionSocketFactory(sslContext, new DefaultHostnameVerifier()));
		socketFactoryRegistryBuilder = socketFactoryRegistryBuilder.register("http", new PlainConnectionSocketFactory());

		PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(
				socketFactoryRegistryBuilder.build());
		// The same number serves as the limit for the whole pool and for each route, so one host
		// can take all 20 connections.
		connectionManager.setMaxTotal(MAX_NUMBER_OF_CONCURRENT_HTTP_CONNECTIONS);
		connectionManager.setDefaultMaxPerRoute(MAX_NUMBER_OF_CONCURRENT_HTTP_CONNECTIONS);

		// requestTimeout is read as seconds; a value of 10, for example, allows 10 s to open the
		// TCP connection.
		ConnectionConfig connectionConfig = ConnectionConfig.custom()
				.setConnectTimeout(Timeout.ofSeconds(applicationProperties.requestTimeout)).build();
		connectionManager.setDefaultConnectionConfig(connectionConfig);

		// The same number of seconds limits how long a request waits to lease a pooled connection;
		// cookies follow the strict standard spec.
		RequestConfig config = RequestConfig.custom().setCookieSpec(StandardCookieSpec.STRICT)
				.setConnectionRequestTimeout(Timeout.ofSeconds(applicationProperties.requestTimeout)).build();
		HttpClient httpClient = HttpClientBuilder.create().setConnectionManager(connectionManager)
				.setDefaultRequestConfig(config).build();
		return new HttpComponentsClientHttpRequestFactory(httpClient);
	}

	/**
	 * Self-signed certificates are untrusted by default and fail with an SSL handshake exception.
	 * This logic loads certificates from the trustedCAs folder and combines them with the
	 * JRE default trust manager.
	 * <p>
	 * If trustedCAs folder is empty or cannot be found, default trust manager is used, which will throw exception if
	 * the remote certificate cannot be verified by the trust store(s)
	 */
	public void loadCertificatesFromDisk() {
		// Skipped entirely when uriSSLEnabled is false, which leaves sslContext null.
		if (applicationProperties.uriSSLEnabled) {
			// The path is resolved against the working directory; listFiles returns null when the
			// folder is missing or is not a directory, and the empty array below then makes the
			// loop do nothing.
			File[] certificateFiles = new File("trustedCAs").listFiles();
			if (certificateFiles == null) {
				certificateFiles = new File[0];
			}
			List<Certificate> certificates = new ArrayList<>();
			for (File f : certificateFiles) {
				if (!f.isDirectory() && isCertificateFile(f.getName())) {
					try {
						// A file that cannot be opened or parsed is logged and skipped, so the
						// remaining certificates still load.
						Certificate c = CertificateFactory.getInstance("X.509").generateCertificate(
								new FileInputStream(f));
						certificates.add(c);
					} catch (CertificateException | FileNotFoundException ce) {
						logger.error(ce);
					}
				}
			}
			// When nothing was loaded, sslContext is left untouched and the default context
			// applies later.
			if (certificates.isEmpty()) {
				logger.warn("No custom certificate loaded from trustedCAs folder!");
			} else {
				storeCertificatesInTrustManager(certificates);
				printInformationAboutLoadedCertificates(certificates);
			}
		}
	}

	private void printInformationAboutLoadedCertificates(List<Certificate> certificates) {
		// Full weekday name followed by day/month/year and 24-hour time.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("EEEE dd/MM/yyyy HH:mm:ss");
		int i = 0;
		logger.info("Successfully loaded {} certificate(s): ", String.valueOf(certificates.size()));
		for (Certificate cert : certificates) {
			X509Certificate xCert = (X509Certificate)cert;
			logger.info("Certificate #{} Version: V{}", String.valueOf(++i), String.valueOf(xCert.getVersion()));
			logger.info(String.valueOf(xCert.getIssuerX500Principal()));
			// The serial number is printed in hexadecimal, so 255 appears as ff.
			logger.info("Serial number: {}", xCert.getSerialNumber().toString(16));
			logger.info("Signature algorithm: {}", xCert.getSigAlgName());
			// The key size stays 0 for algorithms other than RSA and DSA, such as EC, and the
			// algorithm line is then skipped; an RSA key with a 2048-bit modulus logs [2048].
			int keySize = 0;
			PublicKey publicKey = xCert.getPublicKey();
			if (publicKey instanceof RSAPublicKey rsaPublicKey) {
				keySize = rsaPublicKey.getModulus().bitLength();
			} else if (publicKey instanceof DSAPublicKey dsaPublicKey) {
				keySize = dsaPublicKey.getY().bitLength();
			}
			if (keySize > 0) {
				logger.info("Public key algorithm: {} [{}]", publicKey.getAlgorithm(),
						String.valueOf(keySize));
			}
			logger.info("Valid from {} until {}", dateFormatter.format(xCert.getNotBefore()),
					dateFormatter.format(xCert.getNotAfter()));
			logger.info("---");
		}
	}

	private void storeCertificatesInTrustManager(List<Certificate> certificates) {
		try {
			// Load the default JRE trust manager
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null keystore makes the factory use the JRE's default trust store.
			tmf.init((KeyStore)null);
			// The default manager is taken out now because the factory is reinitialized below,
			// after which it returns managers for the custom store only.
			X509TrustManager defaultTrustManager = (X509TrustManager)tmf.getTrustManagers()[0];
			// Create a keystore without entries and load in the trust certs
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null input creates an empty keystore that is ready for entries.
			keyStore.load(null, null);
			int i = 1;
			for (Certificate certificate : certificates) {
				// Aliases are numbered from 1, such as custom-cert-1 and custom-cert-2 for two
				// files, so each entry gets a distinct name.
				keyStore.setCertificateEntry("custom-cert-" + i++, certificate);
			}
			// Init a trust manager factory with the trust store custom certificates
			tmf.init(keyStore);
			// Retrieve a chain trust manager that will be shared with the connection factory
			TrustManager[] trustManagers = new TrustManager[] {
				new CompositeX509TrustManager(defaultTrustManager, (X509TrustManager)tmf.getTrustManagers()[0])
			};
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustManagers, null);
		} catch (Exception e) {
			logger.error("Failed to store custom certificates in java trust store!", e);
		}
	}

	private static boolean isCertificateFile(String fileName) {
		// The suffix match is case-sensitive, so a name like CA.CER is not picked up.
		return fileName.endsWith(".cer") || fileName.endsWith("crt");
	}

	/**
	 * Accepts a chain if either the JRE default trust store or the custom certificates vouch for
	 * it.
	 */
	class CompositeX509TrustManager implements X509TrustManager { 
		
		private X509TrustManager defaultTrustManager;
		private X509TrustManager customTrustManager; 

		public CompositeX509TrustManager(X509TrustManager defaultTrustManager, X509TrustManager customTrustManager) { 
			this.defaultTrustManager = defaultTrustManager;
			this.customTrustManager = customTrustManager;
		} 
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			try {
				defaultTrustManager.checkClientTrusted(chain, authType);
			} catch (CertificateException e) {
				customTrustManager.checkClientTrusted(chain, authType);
			}
		} 
		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			try {
				defaultTrustManager.checkServerTrusted(chain, authType);
			} catch (CertificateException e) {
				customTrustManager.checkServerTrusted(chain, authType);
			}
		}
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// Reports only the custom issuers, not the JRE defaults.
			return customTrustManager.getAcceptedIssuers();
		} 
	}
}

/*
 * Drives RestWebClient against a MockRestServiceServer bound to a plain RestTemplate, and once
 * against a local HTTPS server, to pin down its login and retry rules. Each test queues the
 * replies it expects in order, calls the client, then verify() checks that every queued request
 * was made. The client() helper builds the client without Spring, so each test controls the
 * template, properties and cookie store it uses.
 */
package com.jalrovik.restclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withUnauthorizedRequest;

import com.jalrovik.ApplicationProperties;
import com.jalrovik.authentication.AuthenticationService;
import com.jalrovik.cookie.CookieManager;

import java.io.FileReader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.springframework.beans.BeanUtils;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.util.TestSocketUtils;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

import standin.ApplicationServerStandIn;

class RestWebClientTest {

	/**
	 * The constructor sets applicationServerURI to appserver with SSL off, so the tests expect an
	 * operation path such as /authentication/login to become this URL.
	 */
	private static final String LOGIN = "http://appserver/authentication/login";
	private static final String BATCHES = "http://appserver/multireadscanbatches";
	/**
	 * Login reply with system user 7 and language 2; the session header asserted later carries
	 * these as sysUserID and languageID.
	 */
	private static final String LOGIN_REPLY = "{\"systemUser\":{\"id\":7,\"language\":{\"id\":2}}}";

	private final ApplicationProperties applicationProperties = new ApplicationProperties();
	private final RestTemplate restTemplate = new RestTemplate();
	/**
	 * Binding replaces the template's request factory, so no request leaves the process, and
	 * expectations are matched in the order they are declared.
	 */
	private final MockRestServiceServer server = MockRestServiceServer.bindTo(restTemplate).build();

	RestWebClientTest() {
		applicationProperties.applicationServerURI = "appserver";
		// requestTimeout is in seconds; uriSSLEnabled keeps its false default until the HTTPS test
		// sets it.
		applicationProperties.requestTimeout = 5;
	}

	@Test
	void loginFailsWithoutUserOrLanguageAndWhenRefused() {
		// Three refusals in turn: an empty reply without systemUser, a user without language, then
		// a 401. The first also checks that the login body names the application UHFC.
		server.expect(requestTo(LOGIN)).andExpect(jsonPath("$.application").value("UHFC"))
				.andRespond(withSuccess("{}", MediaType.APPLICATION_JSON));
		server.expect(requestTo(LOGIN)).andRespond(withSuccess("{\"systemUser\":{\"id\":7}}", MediaType.APPLICATION_JSON));
		server.expect(requestTo(LOGIN)).andRespond(withUnauthorizedRequest());
		RestWebClient client = client(restTemplate);
		// Each refusal must yield false rather than an exception, even with the third argument
		// true.
		for (int i = 0; i < 3; i++) {
			assertFalse(client.testConnectionAndDetails("uhfc", "secret", true));
		}
		server.verify();
	}

	@Test
	void unreachableServerIsRethrownOnlyOnRequestAndATimeoutNever() {
		// RestTemplate wraps the ConnectException and SocketTimeoutException thrown here in a
		// ResourceAccessException before they reach the client.
		server.expect(requestTo(LOGIN)).andRespond(request -> { throw new ConnectException("Connection refused"); });
		server.expect(requestTo(LOGIN)).andRespond(request -> { throw new ConnectException("Connection refused"); });
		server.expect(requestTo(LOGIN)).andRespond(request -> { throw new SocketTimeoutException("Read timed out"); });
		RestWebClient client = client(restTemplate);
		// With the third argument true a refused connection is rethrown; with false it gives
		// false, and a read timeout gives false even with true.
		assertThrows(ResourceAccessException.class, () -> client.testConnectionAndDetails("uhfc", "secret", true));
		assertFalse(client.testConnectionAndDetails("uhfc", "secret", false));
		assertFalse(client.testConnectionAndDetails("uhfc", "secret", true));
		server.verify();
	}

	@Test
	void unauthorizedCallLogsInOnceAndIsRepeatedOnce() throws Exception {
		// First call: a 401 triggers one login and one repeat that succeeds. Second call: a 401
		// triggers one login and one repeat, whose 401 then reaches the caller.
		server.expect(requestTo(LOGIN)).andRespond(withSuccess(LOGIN_REPLY, MediaType.APPLICATION_JSON));
		server.expect(requestTo(BATCHES)).andRespond(withUnauthorizedRequest());
		server.expect(requestTo(LOGIN)).andRespond(withSuccess(LOGIN_REPLY, MediaType.APPLICATION_JSON));
		// The repeated call must carry the session header built from the login reply, with -1 for
		// business unit and workstation.
		server.expect(requestTo(BATCHES))
				.andExpect(header("X-Abs-Session", "{\"businessUnitID\":-1,\"languageID\":2,\"workstationID\":-1,\"sysUserID\":7}"))
				.andRespond(withSuccess());
		server.expect(requestTo(BATCHES)).andRespond(withUnauthorizedRequest());
		server.expect(requestTo(LOGIN)).andRespond(withSuccess(LOGIN_REPLY, MediaType.APPLICATION_JSON));
		server.expect(requestTo(BATCHES)).andRespond(withUnauthorizedRequest());
		RestWebClient client = client(restTemplate);
		assertTrue(client.testConnectionAndDetails("uhfc", "secret", false));
		assertEquals(HttpStatus.OK, client.invoke("/multireadscanbatches", HttpMethod.POST, null, Object.class).getStatusCode());
		// The test expects no third attempt after the repeat is refused again.
		assertThrows(HttpClientErrorException.Unauthorized.class,
				() -> client.invoke("/multireadscanbatches", HttpMethod.POST, null, Object.class));
		server.verify();
	}

	@Test
	void httpsTrustsTheCertificatesInTrustedCAs() throws Exception {
		// The test expects RestClientConfig to trust the certificates found in trustedCAs when it
		// builds a template.
		Path certificate = Files.createDirectories(Path.of("trustedCAs")).resolve("standin.crt");
		// keytool -genkeypair fails when the alias already exists in the keystore, so a keystore
		// left in the folder is removed first.
		Files.deleteIfExists(Path.of("standin.p12"));
		// SAN dns:localhost lets host name verification accept the certificate for localhost;
		// validity is in days.
		keytool("-genkeypair", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2");
		// -rfc writes the certificate in PEM text form.
		keytool("-exportcert", "-rfc", "-file", certificate.toString());
		Properties settings = new Properties();
		settings.load(new FileReader("../../stubs/stand-ins/application-server.properties"));
		// A free port chosen at run time avoids clashes with other listeners; the other settings
		// come from the shared server properties file.
		int port = TestSocketUtils.findAvailableTcpPort();
		settings.setProperty("port", String.valueOf(port));
		settings.setProperty("keystore", "standin.p12");
		settings.setProperty("keystore.password", "changeit");
		ApplicationServerStandIn standIn = new ApplicationServerStandIn(settings);
		standIn.start();
		try {
			applicationProperties.applicationServerURI = "localhost:" + port;
			applicationProperties.uriSSLEnabled = true;
			// A template built while the certificate is present trusts the server, and the login
			// succeeds.
			assertTrue(client(new RestClientConfig(applicationProperties).restTemplate())
					.testConnectionAndDetails("uhfc", "uhfc-secret", false));
			// Without the certificate a freshly built template rejects the handshake, and with the
			// third argument false the failure shows as false.
			Files.delete(certificate);
			assertFalse(client(new RestClientConfig(applicationProperties).restTemplate())
					.testConnectionAndDetails("uhfc", "uhfc-secret", false));
		} finally {
			// Stopped in finally, so the port is released even when an assertion fails.
			standIn.stop();
		}
	}

	private RestWebClient client(RestTemplate template) {
		// BeanUtils.instantiateClass calls the no-argument constructor, and ReflectionTestUtils
		// then sets the private fields by name, so renaming a field breaks these tests.
		RestWebClient client = BeanUtils.instantiateClass(RestWebClient.class);
		ReflectionTestUtils.setField(client, "authenticationService", new AuthenticationService("uhfc", "secret"));
		ReflectionTestUtils.setField(client, "applicationProperties", applicationProperties);
		// A new CookieManager per client keeps cookies from leaking between tests.
		ReflectionTestUtils.setField(client, "cookieManager", new CookieManager());
		ReflectionTestUtils.setField(client, "restTemplate", template);
		return client;
	}

	private static void keytool(String... arguments) throws Exception {
		// Runs the keytool of the JDK that runs the tests, with the alias, keystore and store
		// password that every call shares; the extra arguments are appended to the builder's
		// command list.
		ProcessBuilder keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-alias", "standin", "-keystore", "standin.p12", "-storepass", "changeit");
		keytool.command().addAll(java.util.List.of(arguments));
		// inheritIO shows keytool's output in the test log, and exit code 0 is required, so a
		// keytool error fails the test here.
		assertEquals(0, keytool.inheritIO().start().waitFor());
	}
}

package com.jalrovik.restclient;

import com.jalrovik.ApplicationProperties;
import com.jalrovik.authentication.AuthenticationService;
import com.jalrovik.authentication.entities.AuthenticationRequest;
import com.jalrovik.authentication.entities.LanguageResource;
import com.jalrovik.authentication.entities.LoginResponseDTO;
import com.jalrovik.authentication.entities.SystemUserResource;
import com.jalrovik.cookie.CookieManager;
import com.jalrovik.log.LoggingHandler;
import com.google.gson.JsonObject;

import java.net.SocketTimeoutException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/**
 * Holds one header set for all callers: a login replaces it with the X-Abs-Session header, and
 * every later request sends whatever set is current at that moment.
 */
@Service
public class RestWebClient {

	@Autowired
	private AuthenticationService authenticationService;

	@Autowired
	private ApplicationProperties applicationProperties;

	@Autowired
	private CookieManager cookieManager;

	@Autowired
	private RestTemplate restTemplate;

	/**
	 * HTTP request headers. X-Abs-Session is stored to headers when user logs in.
	 */
	private volatile HttpHeaders httpHeaders;

	private LoggingHandler logger = new LoggingHandler(getClass());

	private RestWebClient() {

	}

	/**
	 * 
	 * @return base URL of application server
	 */
	public String getBaseURL() {
		return getCommunicationProtocol() + "://" + applicationProperties.applicationServerURI;
	}

	/**
	 * Return communication protocol (HTTP or HTTPS)
	 * 
	 * @return communication protocol
	 */
	private String getCommunicationProtocol() {
		return applicationProperties.uriSSLEnabled ? "https" : "http";
	}

	/**
	 * Executes a REST operation to application server.
	 * 
	 * @param url URL of operation that was defined with baseUrl
	 * @param method the HTTP method (GET, POST, etc)
	 * @param requestBody the body of the request
	 * @param responseClass the class of the response to return.
	 * @return Received response from application server or null.
	 * @throws Exception if any communication problem appear
	 */
	public <T> ResponseEntity<T> invoke(String url, HttpMethod method, Object requestBody, Class<T> responseClass) throws Exception {
		// Relative paths get the base URL in front. The call may reconnect and repeat once if it
		// is rejected as unauthorized.
		return invoke(getBaseURL() + url, method, requestBody, responseClass, true);
	}

	/**
	 * Makes invocation to application server with given parameters. In case when invocation returns unauthorized it will make a reconnection and invocation will be repeated.
	 * 
	 * @param url Complete url of REST operation
	 * @param method the HTTP method
	 * @param requestBody the body of the request
	 * @param responseClass the class of the response to return.
	 * @param shouldRetryToConnect whether to reconnect and repeat on unauthorized response
	 * @return Received response from application server or null.
	 */
	private <T> ResponseEntity<T> invoke(String url, HttpMethod method, Object requestBody, Class<T> responseClass, boolean shouldRetryToConnect) throws Exception {
		// This reads the shared headers at call time, so a reconnect between calls changes what
		// later requests send.
		HttpEntity<Object> request = new HttpEntity<Object>(requestBody, httpHeaders);

		logger.debug("Invoking application server REST endpoint with url = {} and object = {} and headers = {}", url, requestBody != null ? requestBody.toString() : null, httpHeaders.toString());

		try {
			return restTemplate.exchange(url, method, request, responseClass);
		} catch (Exception e) {
			// An unauthorized reply is detected only by "401" appearing in the exception message.
			// Retrying needs the flag, and every retry passes false, so a call reconnects at most
			// once.
			if (e.getMessage() != null && e.getMessage().indexOf("401") >= 0 && shouldRetryToConnect) {
				return retryToConnectToServer(url, method, requestBody, responseClass, e);
			}
			throw e;
		}
	}

	/**
	 * Retry to connect to server. A new AbsSOLUte login will be executed.
	 *
	 * @param url Complete url of REST operation
	 * @param method the HTTP method
	 * @param requestBody the body of the request
	 * @param responseClass the class of the response to return.
	 * @param e unauthorized exception
	 * @return Received response from application server or null.
	 */
	private <T> ResponseEntity<T> retryToConnectToServer(String url, HttpMethod method, Object requestBody, Class<T> responseClass, Exception e) throws Exception {
		logger.info("Request to server was unauthorized, trying to reconnect");
		// Passing false keeps a failed reconnect from throwing its own error, so the caller gets
		// the original unauthorized exception instead.
		boolean connected = testConnectionAndDetails(authenticationService.getUsername(), authenticationService.getPassword(), false);
		if (!connected) {
			logger.info("Reconnection to server failed");
			throw e;
		} else {
			logger.info("Reconnection to server was successful");
			// The repeat passes false, so a second unauthorized reply is thrown rather than
			// looping.
			return invoke(url, method, requestBody, responseClass, false);
		}
	}

	/**
	 * Creates common headers for each request.
	 * 
	 * @param systemUserID
	 * @param languageID
	 */
	public synchronized void configureHttpHeaders(long systemUserID, long languageID) {
		// A new set is built each time, so calling with non-positive IDs also drops the session
		// header from an earlier login.
		HttpHeaders headers = new HttpHeaders();
		// The session header is added only when both IDs are positive; -1 marks the state before
		// login.
		if (systemUserID > 0 && languageID > 0) {
			createXAbsSessionHeader(headers, systemUserID, languageID);
		}

		headers.set(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE);
		headers.set(HttpHeaders.ACCEPT, MediaType.ALL_VALUE);
		// The set is shared only once complete, so a request on another thread sends the old set
		// or the new one.
		httpHeaders = headers;
	}

	/**
	 * Creates X-Abs-Session header to http request. A session begins with a login and ends with a logout
	 * 
	 * @param systemUserID User identifier
	 * @param languageID Language Identifier
	 */
	private void createXAbsSessionHeader(HttpHeaders httpHeaders, long systemUserID, long languageID) {
		JsonObject xAbsSessionHeader = new JsonObject();
		xAbsSessionHeader.addProperty("businessUnitID", -1);
		xAbsSessionHeader.addProperty("languageID", languageID);
		xAbsSessionHeader.addProperty("workstationID", -1);
		xAbsSessionHeader.addProperty("sysUserID", systemUserID);
		// Gson keeps insertion order, so user 7 with language 2 gives
		// {"businessUnitID":-1,"languageID":2,"workstationID":-1,"sysUserID":7}.
		httpHeaders.set("X-Abs-Session", xAbsSessionHeader.toString());
	}

	/**
	 * Test connection and details of logged user
	 * 
	 * @param username ABSSolute username
	 * @param password ABSSolute password
	 * @param throwException whether to rethrow a resource access exception that is not a timeout
	 * @return true if connection exists dor given user.
	 */
	public boolean testConnectionAndDetails(String username, String password, boolean throwException) {
		// A missing username or password fails without contacting the server.
		if (username == null || password == null) {
			return false;
		}

		String url = getBaseURL() + RestApiOperation.AUTHENTICATE.getUrl();
		AuthenticationRequest authenticationRequest = new AuthenticationRequest(username, password, "UHFC");

		try {
			// invoke reads httpHeaders, so a first login builds them here without the session
			// header.
			if (httpHeaders == null) {
				configureHttpHeaders(-1l, -1l);
				logger.debug("httpHeaders was null. After configure headers: {}", httpHeaders.toString());
			}

			ResponseEntity<LoginResponseDTO> response = invoke(url, HttpMethod.POST, authenticationRequest, LoginResponseDTO.class, false);

			logger.debug("Responseheaders: {}", response.getHeaders().toString());
			// Cookies are stored before the body is checked, so they are kept even when the login
			// is then rejected for a missing user or language.
			cookieManager.updateCookies(response.getHeaders());

			LoginResponseDTO loginResponse = response.getBody();

			if (loginResponse == null) {
				return false;
			}

			SystemUserResource systemUser = loginResponse.getSystemUser();

			if (systemUser == null) {
				logger.info("Connection to application server failed because no system user was found");
				return false;
			}

			LanguageResource language = systemUser.getLanguage();

			if (language == null) {
				logger.info("Connection to application server failed because no language was found");
				return false;
			}

			logger.debug("SystemUserID: {}, LanguageID: {}", String.valueOf(systemUser.getId()), String.valueOf(language.getId()));

			// The login succeeds only once both IDs are known, and the session header is built
			// from them.
			configureHttpHeaders(systemUser.getId(), language.getId());
			logger.debug("After configure headers: {}", httpHeaders.toString());
			return true;
		} catch (ResourceAccessException ex) {
			// A timeout is never rethrown, even when throwException is set. Other access failures
			// are rethrown only when it is set.
			if (ex.getCause() instanceof SocketTimeoutException) {
				logger.error("Timeout occurred while waiting for response from application server to validate system user and password combination!");
			} else {
				logger.error(ex.getMessage());
				if (throwException) {
					throw ex;
				}
			}
			return false;
		} catch (Exception ex) {
			// Any other failure is logged and treated as a failed login.
			handleException(ex);
			return false;
		}
	}

	public void refreshToken() {
		String url = getBaseURL() + RestApiOperation.REFRESH.getUrl();
		try {
			// No reconnect is attempted here, and failures are only logged, never thrown to the
			// caller.
			ResponseEntity<Object> response = invoke(url, HttpMethod.GET, null, Object.class, false);
			cookieManager.updateCookies(response.getHeaders());
			logger.info("Authentication token successfully refreshed");
		} catch (ResourceAccessException ex) {
			if (ex.getCause() instanceof SocketTimeoutException) {
				logger.error("Timeout occurred while waiting for response from application server to validate system user and password combination!");
			} else {
				logger.error(ex.getMessage());
			}
		} catch (Exception ex) {
			logger.info("An exception has occurred while trying to refresh the authentication token");
			handleException(ex);
		}
	}

	public void logout() {
		String url = getBaseURL() + RestApiOperation.LOGOUT.getUrl();
		try {
			// No reconnect is attempted, and a failed logout is only logged.
			ResponseEntity<Object> response = invoke(url, HttpMethod.DELETE, null, Object.class, false);
			cookieManager.updateCookies(response.getHeaders());
			logger.info("Logout successfully completed");
		} catch (ResourceAccessException ex) {
			if (ex.getCause() instanceof SocketTimeoutException) {
				logger.error("Timeout occurred while waiting for response from application server to log out!");
			} else {
				logger.error(ex.getMessage());
			}
		} catch (Exception ex) {
			logger.info("An exception has occurred while trying to log out");
			handleException(ex);
		}
	}

	/**
	 * Handle exception throwed after some REST operation.
	 * 
	 * @param ex
	 */
	public void handleException(Exception ex) {
		String errorMessage = ex.getMessage();
		// An exception without a message is logged with its type and stack trace.
		if (errorMessage == null) {
			logger.error(ex);
			return;
		}

		// Codes are checked in the order 401, 404, 403, so a message containing several of them is
		// reported as the first one matched.
		if (errorMessage.indexOf("401") >= 0) {
			logger.error("Request is not authorized. Check for valid and active ABSSolute credentials.", ex);
		} else {
			if (errorMessage.indexOf("404") >= 0) {
				logger.error("URL requested not found. Check for correct URL or application server is deployed correctly. Check ABSSolute application server to be up and running.", ex);
			} else {
				if (errorMessage.indexOf("403") >= 0) {
					logger.error("URL not allowed to be accessed with current credentials.", ex);
				} else {
					logger.error("There is a HTTP error when calling ABSSolute application server: {} {}", ex.getMessage(), String.valueOf(ex));
				}
			}
		}
	}
}

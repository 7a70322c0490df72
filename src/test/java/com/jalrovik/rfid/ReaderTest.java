/*
 * Runs ABSLLRPConnector and ReaderConsoleSSH against one ReaderStandIn, started once for the whole
 * class. The reader serves LLRP on a free port and its SSH console on port 22. The reader keeps a
 * single client slot and refuses a second client while the slot is taken. So each test must end
 * with its connection closed, or the next test's connect is refused. Tests cover transactions,
 * refusal, clearing a session from the console, reconnecting, unanswered requests, a closed port,
 * and parsing the console's XML replies.
 */
package com.jalrovik.rfid;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrovik.constants.Constants;
import com.jalrovik.dto.DTOReaderConsoleSSHResponse;
import com.jalrovik.llrpmessage.AntennaProperties;
import com.jalrovik.llrpmessage.GetReaderCapabilitiesResponse;
import com.jalrovik.llrpmessage.GetReaderConfigResponse;
import com.jalrovik.uhf.ReaderConsoleSSH;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.llrp.ltk.generated.enumerations.GetReaderCapabilitiesRequestedData;
import org.llrp.ltk.generated.messages.GET_READER_CAPABILITIES;
import org.llrp.ltk.generated.messages.GET_READER_CAPABILITIES_RESPONSE;
import org.llrp.ltk.net.LLRPConnectionAttemptFailedException;
import org.llrp.ltk.types.UnsignedInteger;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.util.TestSocketUtils;

import standin.ReaderStandIn;
import tools.jackson.dataformat.xml.XmlMapper;

/**
 * Against the reader stand-in, whose SSH console takes port 22.
 */
class ReaderTest {

	/**
	 * The ReaderStandIn holds this same object and reads llrp.answer-requests on every request, so
	 * a setProperty call here changes its replies while it runs.
	 */
	private static final Properties settings = new Properties();
	private static ReaderStandIn reader;
	private static int port;

	@BeforeAll
	static void startReader() throws Exception {
		// The relative path is resolved against the working directory, so the tests must run two
		// levels below the folder that holds stubs.
		settings.load(new FileReader("../../stubs/stand-ins/reader.properties"));
		// The free port replaces llrp.port before start() binds it, so the reader and every
		// connector below use the same port.
		port = TestSocketUtils.findAvailableTcpPort();
		settings.setProperty("llrp.port", String.valueOf(port));
		reader = new ReaderStandIn(settings);
		reader.start();
	}

	@AfterAll
	static void stopReader() throws Exception {
		reader.stop();
	}

	@Test
	void connectsTransactsRefusesASecondClientAndReconnects() throws Exception {
		ABSLLRPConnector connector = new ABSLLRPConnector(null, "localhost", port);
		// As the first client, this connection gets a Success connection attempt event within the
		// 5000 ms allowed.
		connector.connect(5000);
		// The reader replies with the message type that getResponseType() names, so a capabilities
		// request yields a GET_READER_CAPABILITIES_RESPONSE.
		assertThat(connector.transact(capabilitiesRequest(), 5000)).isInstanceOf(GET_READER_CAPABILITIES_RESPONSE.class);
		assertTrue(connector.isConnected());
		ABSLLRPConnector second = new ABSLLRPConnector(null, "localhost", port);
		// The reader answers with Failed_A_Client_Initiated_Connection_Already_Exists and closes
		// the session, so connect throws.
		assertThrows(LLRPConnectionAttemptFailedException.class, () -> second.connect(5000));
		assertFalse(second.isConnected());

		// The clear command closes the first connector's session on the reader side.
		assertEquals(ReaderConsoleSSH.CLEARED_SUCCESFULLY, console(ReaderConsoleSSH.CLEAR_SESSION_COMMAND).getStatus());
		// The connector sees the close asynchronously, so this polls for up to 5 s instead of
		// asserting at once.
		await().atMost(Duration.ofSeconds(5)).until(() -> !connector.isConnected());
		// The reader's slot is now empty, so the same command reports LLRP_CONN_DOES_NOT_EXIST.
		assertEquals(ReaderConsoleSSH.LLRP_CONN_DOES_NOT_EXIST, console(ReaderConsoleSSH.CLEAR_SESSION_COMMAND).getStatus());
		assertTrue(second.reconnect());
		// The second client must release the slot before the first can get it back.
		second.disconnect();
		// reconnect is retried until it returns true, because the slot frees only once the reader
		// handles the close of the second session.
		await().atMost(Duration.ofSeconds(5)).until(connector::reconnect);
		connector.disconnect();
		assertFalse(connector.isConnected());
	}

	@Test
	void transactThrowsAfterThreeUnansweredAttempts() throws Exception {
		ABSLLRPConnector connector = new ABSLLRPConnector(null, "localhost", port);
		connector.connect(5000);
		// With this off, the reader logs requests but sends no reply.
		settings.setProperty("llrp.answer-requests", "false");
		long start = System.currentTimeMillis();
		try {
			assertThrows(TimeoutException.class, () -> connector.transact(capabilitiesRequest(), 300));
		} finally {
			// The settings are shared with the running reader, so they are restored even if the
			// assertion fails.
			settings.setProperty("llrp.answer-requests", "true");
			connector.disconnect();
		}
		// Three waits of 300 ms with two pauses of at least 100 ms between them: 3 × 300 + 2 × 100
		// = 1100 ms.
		assertThat(System.currentTimeMillis() - start).isGreaterThanOrEqualTo(3 * 300 + 2 * 100);
	}

	@Test
	void failedConnectAndReconnectToAClosedPortCleanUp() {
		// Nothing is bound to this freshly found port, so the connection is refused.
		ABSLLRPConnector connector = new ABSLLRPConnector(null, "localhost", TestSocketUtils.findAvailableTcpPort());
		assertThrows(LLRPConnectionAttemptFailedException.class, () -> connector.connect(1000));
		assertFalse(connector.isConnected());
		// Reads the private field "connector" to show that its MINA connector is disposed after
		// the failed connect and again after the failed reconnect.
		assertTrue(((NioSocketConnector) ReflectionTestUtils.getField(connector, "connector")).isDisposed());
		assertFalse(connector.reconnect());
		assertTrue(((NioSocketConnector) ReflectionTestUtils.getField(connector, "connector")).isDisposed());
	}

	@Test
	void consoleRepliesReadIntoTheReplyClassesAndAWrongPasswordIsRefused() {
		XmlMapper xmlMapper = new XmlMapper();
		PrintStream standardError = System.err;
		// Standard error goes to a buffer during the command. Printing to it afterwards and
		// getting checkError() false shows the command did not close System.err.
		System.setErr(new PrintStream(new ByteArrayOutputStream()));
		DTOReaderConsoleSSHResponse config = console(ReaderConsoleSSH.SHOW_RFID_LLRP_CONFIG);
		System.err.print("the command leaves standard error open");
		assertFalse(System.err.checkError());
		System.setErr(standardError);
		assertEquals(0, config.getStatus());
		// The reader's host key is recorded in the known-hosts file under the name localhost.
		assertThat(new File(Constants.KNOWN_HOSTS_FILEPATH)).content().startsWith("localhost ");
		// The antenna IDs come from the antennas setting, read when the reader builds the config
		// reply.
		assertThat(xmlMapper.readValue(config.getMessage(), GetReaderConfigResponse.class).getAntennaPropertiesList())
				.extracting(AntennaProperties::getAntennaID).containsExactly("1", "2");
		DTOReaderConsoleSSHResponse capabilities = console(ReaderConsoleSSH.SHOW_RFID_LLRP_CAPABILITIES);
		assertEquals("Stand-in reader", xmlMapper.readValue(capabilities.getMessage(), GetReaderCapabilitiesResponse.class)
				.getImpinjDetailedVersion().getModelName());
		// The reader's authenticator rejects this password, and the login failure is reported as
		// this status.
		assertEquals(ReaderConsoleSSH.EXCEPTION_OCCURRED_WHILE_CONNECTING_TO_READER_CONSOLE_SSH, ReaderConsoleSSH
				.executeCommand("localhost", ReaderConsoleSSH.SHOW_RFID_LLRP_CONFIG, "root", "wrong").getStatus());
	}

	/**
	 * The reader compares the user name with ssh.username, so the settings must name root.
	 */
	private static DTOReaderConsoleSSHResponse console(String command) {
		return ReaderConsoleSSH.executeCommand("localhost", command, "root", settings.getProperty("ssh.password"));
	}

	/**
	 * Each call builds a new request with message ID 1. The reader echoes this ID, and the reply
	 * is matched on it.
	 */
	private static GET_READER_CAPABILITIES capabilitiesRequest() {
		GET_READER_CAPABILITIES request = new GET_READER_CAPABILITIES();
		request.setRequestedData(new GetReaderCapabilitiesRequestedData(GetReaderCapabilitiesRequestedData.All));
		request.setMessageID(new UnsignedInteger(1));
		return request;
	}
}

/*
 * Stand-in for an RFID reader, a device. LLRP on a port (a setting), through the program's MINA 2
 * net layer: the connection attempt event on connect (refused while another client is connected)
 * and, for each request, the message its getResponseType() names, with status success and the
 * request's message ID, unless a setting leaves requests unanswered. The reader console over SSH
 * on port 22 with password login (host key kept in reader-stand-in-hostkey.ser): the commands
 * ReaderConsoleSSH names, each with a plain reply; any other command fails with status 1.
 */
package standin;

import com.jalrovik.uhf.ReaderConsoleSSH;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.llrp.ltk.generated.enumerations.ConnectionAttemptStatusType;
import org.llrp.ltk.generated.enumerations.StatusCode;
import org.llrp.ltk.generated.messages.READER_EVENT_NOTIFICATION;
import org.llrp.ltk.generated.parameters.ConnectionAttemptEvent;
import org.llrp.ltk.generated.parameters.LLRPStatus;
import org.llrp.ltk.generated.parameters.ReaderEventNotificationData;
import org.llrp.ltk.generated.parameters.UTCTimestamp;
import org.llrp.ltk.net.LLRPProtocolCodecFactory;
import org.llrp.ltk.types.LLRPMessage;
import org.llrp.ltk.types.UTF8String_UTF_8;
import org.llrp.ltk.types.UnsignedLong_DATETIME;

public class ReaderStandIn extends IoHandlerAdapter {

	private final Properties settings;
	private final NioSocketAcceptor acceptor = new NioSocketAcceptor();
	private final SshServer sshServer = SshServer.setUpDefaultServer();
	private final long startTime = System.currentTimeMillis();
	private IoSession client;

	public ReaderStandIn(Properties settings) {
		this.settings = settings;
		acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new LLRPProtocolCodecFactory(1)));
		acceptor.setHandler(this);
		sshServer.setPort(22);
		sshServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Paths.get("reader-stand-in-hostkey.ser")));
		sshServer.setPasswordAuthenticator((username, password, session) -> username.equals(
				settings.getProperty("ssh.username")) && password.equals(settings.getProperty("ssh.password")));
		sshServer.setCommandFactory((channel, command) -> new ConsoleCommand(command));
	}

	/**
	 * @param args the settings file; stubs/stand-ins/reader.properties by default
	 */
	public static void main(String[] args) throws IOException {
		Properties settings = new Properties();
		try (Reader reader = new FileReader(args.length > 0 ? args[0] : "stubs/stand-ins/reader.properties")) {
			settings.load(reader);
		}
		new ReaderStandIn(settings).start();
	}

	public void start() throws IOException {
		acceptor.bind(new InetSocketAddress(Integer.parseInt(settings.getProperty("llrp.port"))));
		sshServer.start();
		System.out.println("Reader stand-in: LLRP on port " + settings.getProperty("llrp.port") + ", SSH on port 22");
	}

	public void stop() throws IOException {
		acceptor.dispose(true);
		sshServer.stop(true);
	}

	@Override
	public synchronized void sessionOpened(IoSession session) {
		ConnectionAttemptEvent connectionAttempt = new ConnectionAttemptEvent();
		ReaderEventNotificationData data = new ReaderEventNotificationData();
		UTCTimestamp timestamp = new UTCTimestamp();
		timestamp.setMicroseconds(new UnsignedLong_DATETIME(System.currentTimeMillis() * 1000));
		data.setTimestamp(timestamp);
		data.setConnectionAttemptEvent(connectionAttempt);
		READER_EVENT_NOTIFICATION event = new READER_EVENT_NOTIFICATION();
		event.setReaderEventNotificationData(data);
		if (client == null) {
			client = session;
			connectionAttempt.setStatus(new ConnectionAttemptStatusType(ConnectionAttemptStatusType.Success));
			session.write(event);
		} else {
			connectionAttempt.setStatus(new ConnectionAttemptStatusType(
					ConnectionAttemptStatusType.Failed_A_Client_Initiated_Connection_Already_Exists));
			session.write(event);
			session.closeOnFlush();
		}
		System.out.println("LLRP connection attempt from " + session.getRemoteAddress() + ": " + connectionAttempt.getStatus());
	}

	@Override
	public synchronized void sessionClosed(IoSession session) {
		if (client == session) {
			client = null;
		}
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		LLRPMessage request = (LLRPMessage) message;
		System.out.println("LLRP request " + request.getName() + ", message ID " + request.getMessageID());
		if (!Boolean.parseBoolean(settings.getProperty("llrp.answer-requests")) || request.getResponseType().isEmpty()) {
			return;
		}
		LLRPMessage response = (LLRPMessage) Class.forName("org.llrp.ltk.generated.messages." + request.getResponseType())
				.getConstructor().newInstance();
		LLRPStatus status = new LLRPStatus();
		status.setStatusCode(new StatusCode(StatusCode.M_Success));
		status.setErrorDescription(new UTF8String_UTF_8());
		// Only LLRPStatus is set, so replies such as GET_READER_CAPABILITIES_RESPONSE or
		// GET_READER_CONFIG_RESPONSE carry no capability or configuration parameters, and no
		// request is carried out. An LLRP reader fills these in, applies the request and can
		// answer with an error status.
		response.getClass().getMethod("setLLRPStatus", LLRPStatus.class).invoke(response, status);
		response.setMessageID(request.getMessageID());
		session.write(response);
	}

	private synchronized int closeClient() {
		if (client == null) {
			return ReaderConsoleSSH.LLRP_CONN_DOES_NOT_EXIST;
		}
		client.closeNow();
		return ReaderConsoleSSH.CLEARED_SUCCESFULLY;
	}

	private String configReply() {
		StringBuilder reply = new StringBuilder(ReaderConsoleSSH.XML_HEADER + "\n<LLRPConfig>\n<ReaderName>stand-in</ReaderName>\n");
		for (String antenna : settings.getProperty("antennas").split(",")) {
			reply.append("<AntennaProperties><AntennaConnected>0</AntennaConnected><AntennaID>").append(antenna.trim())
					.append("</AntennaID><AntennaGain>0</AntennaGain></AntennaProperties>\n");
		}
		return reply.append("</LLRPConfig>").toString();
	}

	private String capabilitiesReply() {
		return ReaderConsoleSSH.XML_HEADER + "\n<LLRPCapabilities>\n<MaxNumberOfAntennaSupported>"
				+ settings.getProperty("antennas").split(",").length + "</MaxNumberOfAntennaSupported>\n"
				+ "<ImpinjDetailedVersion><ModelName>" + settings.getProperty("model-name") + "</ModelName><SerialNumber>"
				+ settings.getProperty("serial-number") + "</SerialNumber><SoftwareVersion>"
				+ settings.getProperty("software-version") + "</SoftwareVersion></ImpinjDetailedVersion>\n</LLRPCapabilities>";
	}

	/**
	 * One console command: its reply on the output, then its exit status.
	 */
	private class ConsoleCommand implements Command {

		private final String command;
		private OutputStream out;
		private ExitCallback exitCallback;

		ConsoleCommand(String command) {
			this.command = command;
		}

		@Override
		public void start(ChannelSession channel, Environment environment) throws IOException {
			System.out.println("SSH command: " + command);
			int status = 0;
			String reply = "Status='0,Success'";
			switch (command) {
			case ReaderConsoleSSH.SHOW_RFID_LLRP_CONFIG:
				reply = configReply();
				break;
			case ReaderConsoleSSH.SHOW_RFID_LLRP_CAPABILITIES:
				reply = capabilitiesReply();
				break;
			case ReaderConsoleSSH.SHOW_SYSTEM_PLATFORM:
				reply = ReaderConsoleSSH.UPTIME_SECONDS + "='" + (System.currentTimeMillis() - startTime) / 1000 + "'";
				break;
			case ReaderConsoleSSH.CLEAR_SESSION_COMMAND:
				status = closeClient();
				reply = "Status='" + status + "'";
				break;
			case ReaderConsoleSSH.REBOOT:
				break;
			default:
				status = 1;
				reply = "Status='1,Unknown command'";
			}
			out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			exitCallback.onExit(status);
		}

		@Override
		public void destroy(ChannelSession channel) {
		}

		@Override
		public void setInputStream(InputStream in) {
		}

		@Override
		public void setOutputStream(OutputStream out) {
			this.out = out;
		}

		@Override
		public void setErrorStream(OutputStream err) {
		}

		@Override
		public void setExitCallback(ExitCallback exitCallback) {
			this.exitCallback = exitCallback;
		}
	}
}

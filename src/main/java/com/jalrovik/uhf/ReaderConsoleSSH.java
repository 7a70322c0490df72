/*
 * Runs a single shell command on a reader over SSH with JSch and returns the collected output and
 * exit status in a DTO. The reader's host key is trusted on first contact and then enforced by
 * strict checking. Output is collected by polling the exec channel until it closes. The status is
 * preset to -1, so any exception leaves -1 in the result. The channel and the session are
 * disconnected in finally on every path.
 */
package com.jalrovik.uhf;

import com.jalrovik.constants.Constants;
import com.jalrovik.dto.DTOReaderConsoleSSHResponse;
import com.jalrovik.log.LoggingHandler;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.test.util.TestSocketUtils;

public class ReaderConsoleSSH {

    /**
     * The first two values are command exit statuses that callers compare with the DTO status. The
     * third is set locally when connecting or running the command fails.
     */
    public static final int CLEARED_SUCCESFULLY = 0;
    public static final int LLRP_CONN_DOES_NOT_EXIST = 8;
    public static final int EXCEPTION_OCCURRED_WHILE_CONNECTING_TO_READER_CONSOLE_SSH = -1;

    public static final String CLEAR_SESSION_COMMAND = "config rfid llrp connclose";
    public static final String SHOW_SYSTEM_PLATFORM = "show system platform";
    public static final String SHOW_RFID_LLRP_CONFIG = "show rfid llrp config";
    public static final String SHOW_RFID_LLRP_CAPABILITIES = "show rfid llrp capabilities";
    public static final String REBOOT = "reboot";

    public static final String UPTIME_SECONDS = "UptimeSeconds";
    public static final String LLRP_CONFIG = "LLRPConfig";
    public static final String XML_HEADER = "<?xml version=\"1.0\"?>";

    /**
     * Compared case-insensitively with an exception's message to decide whether to log port
     * diagnostics.
     */
    public static final String NO_BUFFER_SPACE_AVAILABLE = "No buffer space available";

    private static LoggingHandler logger = new LoggingHandler(ReaderConsoleSSH.class);

    /**
     * Has only static members, so no instances are created.
     */
    private ReaderConsoleSSH() {
    }

    public static DTOReaderConsoleSSHResponse executeCommand(String ipAddress, String command,
            String username, String password) {
        DTOReaderConsoleSSHResponse dtoReaderConsoleSSHResponse = new DTOReaderConsoleSSHResponse();
        Session session = null;
        Channel channel = null;
        try {
            JSch jsch = new JSch();
            // Preset so that a failure at any step before the read loop leaves this failure status
            // in the result.
            dtoReaderConsoleSSHResponse.setStatus(EXCEPTION_OCCURRED_WHILE_CONNECTING_TO_READER_CONSOLE_SSH);
            // A reader's host key is recorded in the known hosts file at its first connection, and
            // every later connection is refused when the key differs. JSch writes only to a file that
            // exists.
            new File(Constants.KNOWN_HOSTS_FILEPATH).createNewFile();
            jsch.setKnownHosts(Constants.KNOWN_HOSTS_FILEPATH);
            // A null key type asks for keys of every type stored for this host. A non-empty result
            // switches on strict checking, which rejects a changed key, while "no" accepts and
            // records an unknown key.
            boolean knownReader = jsch.getHostKeyRepository().getHostKey(ipAddress, null).length > 0;
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", knownReader ? "yes" : "no");

            // Create and connect session.
            session = jsch.getSession(username != null && !username.isEmpty() ? username : "root", ipAddress, 22);
            session.setConfig(config);
            // A null or empty password is likewise replaced by a built-in default.
            session.setPassword(password != null && !password.isEmpty() ? password : "impinj");
            session.connect();

            logger.debug("SSH session established from UHFConcentrator");
            logger.debug("Executing command: " + command);

            // Create a channel using the existing session.
            channel = session.openChannel("exec");
            ((ChannelExec) channel).setCommand(command);
            // The remote command receives no standard input.
            channel.setInputStream(null);
            ((ChannelExec) channel).setErrStream(System.err, true);

            // The stream is obtained before connect() so that output produced immediately after
            // the command starts is captured.
            InputStream in = channel.getInputStream();

            channel.connect();
            byte[] tmp = new byte[1024];
            StringBuilder response = new StringBuilder();

            // Read all available output, then poll once per second until the channel closes.
            while (true) {
                // Reads up to 1024 bytes at a time and loops straight back while data is
                // available. For example, 2500 bytes of output are read as 1024, 1024 and 452
                // bytes before the status checks run.
                if (in.available() > 0) {
                    int i = in.read(tmp, 0, tmp.length);
                    if (i >= 0) {
                        response.append(new String(tmp, 0, i));
                        continue;
                    }
                }
                dtoReaderConsoleSSHResponse.setMessage(response.toString());
                logger.debug("SSH command response from reader to UHFConcentrator "
                        + dtoReaderConsoleSSHResponse.getMessage());
                // Overwritten on every poll, so the returned status is the value read after the
                // channel has closed.
                dtoReaderConsoleSSHResponse.setStatus(channel.getExitStatus());
                if (channel.isClosed()) {
                    // Output that arrives between the last read and the close is drained before
                    // leaving the loop.
                    if (in.available() > 0) {
                        continue;
                    }
                    logger.debug("SSH channel closed with exit-status: "
                            + channel.getExitStatus());
                    break;
                }
                ReaderConsoleSSH.sleep1sec();
            }
        } catch (Exception e) {
            // A null exception message simply fails this comparison.
            if (NO_BUFFER_SPACE_AVAILABLE.equalsIgnoreCase(e.getMessage())) {
                // Check if there is an available port on the system.
                checkAvailableTcpPort();
            }
            logger.error(e);
        } finally {
            closeChannelGracefully(channel);
            closeSessionGracefully(session);
        }
        return dtoReaderConsoleSSHResponse;
    }

    private static void checkAvailableTcpPort() {
        try {
            // The port is looked up only to log whether any port is free. An IllegalStateException
            // signals that none was found.
            int availableTcpPort = TestSocketUtils.findAvailableTcpPort();
            logger.info("The following TCP port is available on the system: " + availableTcpPort);
        } catch (IllegalStateException ise) {
            logger.error("No available port could be found on the system");
        } catch (Exception e) {
            logger.error("An exception occurred while trying to determine the available port: " + e
                    + " / " + e.getMessage());
        }
    }

    /**
     * Errors are caught and logged, so the session is still closed afterwards and the response is
     * still returned.
     */
    private static void closeChannelGracefully(Channel channel) {
        try {
            if (channel != null) {
                channel.disconnect();
                logger.debug("SSH channel disconnected");
            }
        } catch (Exception e) {
            logger.error("SSH channel could not be disconnected: " + e + " / " + e.getMessage());
        }
    }

    private static void closeSessionGracefully(Session session) {
        try {
            if (session != null) {
                session.disconnect();
                logger.debug("SSH session disconnected");
            }
        } catch (Exception e) {
            logger.error("SSH session could not be disconnected: " + e + " / " + e.getMessage());
        }
    }

	private static void sleep1sec() {
		try {
			Thread.sleep(1000);
		} catch (Exception ee) {
			// The interrupt flag is set again, and the polling loop continues without the
			// one-second wait.
			Thread.currentThread().interrupt();
		}
	}
}

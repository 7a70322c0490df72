package com.jalrovik.rfid;

import com.jalrovik.log.LoggingHandler;

import java.net.InetSocketAddress;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.llrp.ltk.net.LLRPConnection;
import org.llrp.ltk.net.LLRPConnectionAttemptFailedException;
import org.llrp.ltk.net.LLRPEndpoint;
import org.llrp.ltk.net.LLRPProtocolCodecFactory;
import org.llrp.ltk.types.LLRPMessage;

public class ABSLLRPConnector extends LLRPConnection {

	private String host;
	private int port;
	private InetSocketAddress remoteAddress;
	private NioSocketConnector connector;
	private Semaphore sem = new Semaphore(1);

	private LoggingHandler logger = new LoggingHandler(this.getClass());

	/**
	 * Constructor, no need to re-implement
	 * 
	 * @param endpoint
	 * @param host
	 * @param port
	 */
	public ABSLLRPConnector(LLRPEndpoint endpoint, String host, int port) {
		// endpoint is inherited from LLRPConnection and receives the messages from the reader.
		this.endpoint = endpoint;
		this.host = host;
		this.port = port;
	}

	/**
	 * Connect the client
	 * 
	 * @param timeout
	 * @throws LLRPConnectionAttemptFailedException
	 */
	public void connect(long timeout) throws LLRPConnectionAttemptFailedException {
		try {
			/*
			 * create the connector, most of this stuff do not need to change
			 */
			connector = new NioSocketConnector();
			// The handler is inherited. It passes keep-alives on to the endpoint and does not
			// acknowledge them itself.
			handler.setKeepAliveForward(true);
			handler.setKeepAliveAck(false);

			connector.setHandler(handler);
			connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new LLRPProtocolCodecFactory(1)));
			remoteAddress = new InetSocketAddress(host, port);

			/*
			 * connect the connector and make sure the connection is done by calling awaitUninterruptibly
			 */
			ConnectFuture future = connector.connect(remoteAddress);
			future.awaitUninterruptibly();
			// The session is inherited, so the superclass transact uses this connection. A failed
			// connect leaves no session, and the status check below then fails.
			session = future.isConnected() ? future.getSession() : null;

			/*
			 * check whether the connect attempt was successful.
			 */
			checkLLRPConnectionAttemptStatus(timeout);
		} catch (
		/*
		 * should implement reconnect mechanism here, hints: you may want to grab the exceptions and make a retry after a certain duration. 
		 * Keep in mind that this is just the connect stage, any errors during data transfer phase needs to be handled differently. 
		 * the exceptions from data transfer stage are handled as if it is live lock or deadlock
		 */
		LLRPConnectionAttemptFailedException ex) {
			logger.warn("Reader failed to connect! Address: " + host + ":" + port);
			// On failure the session is closed and the connector disposed before the exception is
			// passed on.
			clearConnection();
			throw ex;
		}
	}

	/**
	 * Disconnect the client, no need to re-implement.
	 */
	public void disconnect() {
		// Does nothing when there is no session or it is already closed. Otherwise it closes
		// immediately and waits for the close to finish.
		if (session != null && session.isConnected()) {
			CloseFuture future = session.close(true);
			future.awaitUninterruptibly();
		}
	}

	/**
	 * Uses the address set up by connect, so connect must have run first. A connector that a failed
	 * connect or reconnect disposed is replaced by a new one, set up as connect does.
	 */
	public boolean reconnect() {
		try {
			if (connector.isDisposing()) {
				connector = new NioSocketConnector();
				connector.setHandler(handler);
				connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new LLRPProtocolCodecFactory(1)));
			}
			ConnectFuture future = connector.connect(remoteAddress);
			future.awaitUninterruptibly();
			session = future.isConnected() ? future.getSession() : null;

			checkLLRPConnectionAttemptStatus(10 * 1000l);
			return true;
		} catch (LLRPConnectionAttemptFailedException ex) {
			logger.warn("Reader failed to reconnect! Address: " + remoteAddress.getHostString() + ":" + remoteAddress.getPort());
			clearConnection();
			return false;
		}
	}

	private void clearConnection() {
		try {
			disconnect();
		} finally {
			if (connector != null) {
				connector.dispose(true);
			}
		}
	}

	/**
	 * @return the host
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @param host the host to set
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @param port the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Return status of LLRP Connection
	 * 
	 * @return true if a session exists and is connected
	 */
	public boolean isConnected() {
		// Returns false when there is no session.
		return super.session != null && super.session.isConnected();
	}

	/**
	 * Lock this transact method with a semaphore. Execute transact from super class up to MAX_RETRIES number.
	 * 
	 */
	@Override
	public synchronized LLRPMessage transact(LLRPMessage request, long timeout) throws TimeoutException {
		logger.debug("Reader " + host + ":" + port + " -> started transact with request " + request + " timeout " + timeout);
		LLRPMessage response = null;
		int retries = 0;
		boolean connectOk = false;
		final int MAX_RETRIES = 3;
		// Makes at most three attempts, one per timeout. The third timeout is passed to the
		// caller, with a 100 ms pause before each new attempt.
		while (!connectOk && retries < MAX_RETRIES) {
			boolean acquired = false;
			try {
				sem.acquire();

				acquired = true;

				response = super.transact(request, timeout);

				connectOk = true;

			} catch (TimeoutException e) {
				logger.debug("Reader " + host + ":" + port + " -> timeout exception for request " + request + " timeout " + timeout + " retries " + retries);
				if (++retries == MAX_RETRIES)
					throw e;

				try {
					// An interrupt during this pause is restored, so the next acquire throws at
					// once and the loop ends.
					TimeUnit.MILLISECONDS.sleep(100);
				} catch (InterruptedException f) {
					Thread.currentThread().interrupt();
				}
			} catch (InterruptedException f) {
				Thread.currentThread().interrupt();
				// On interrupt the loop ends and the method returns null rather than throwing.
				break;
			} finally {
				// The permit is released only if it was taken, so the semaphore never holds more
				// than one.
				if (acquired)
					sem.release();
			}
		}

		logger.debug("Reader " + host + ":" + port + " -> ended transact with request " + request);
		return response;
	}
}

/*
 * Stand-in for the LLRP Toolkit's net layer on MINA 2 (see LLRPEndpoint).
 */
package org.llrp.ltk.net;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.mina.core.session.IoSession;
import org.llrp.ltk.generated.enumerations.ConnectionAttemptStatusType;
import org.llrp.ltk.generated.messages.READER_EVENT_NOTIFICATION;
import org.llrp.ltk.types.LLRPMessage;

/**
 * A client connection to a reader. The subclass opens the session with the handler.
 */
public abstract class LLRPConnection {

	protected LLRPEndpoint endpoint;
	protected LLRPIoHandlerAdapter handler = new LLRPIoHandlerAdapter(this);
	protected IoSession session;

	public abstract boolean reconnect();

	/**
	 * Waits for the reader's connection attempt event on the session just opened.
	 *
	 * @throws LLRPConnectionAttemptFailedException when there is no open session, no event comes
	 *         within the timeout (ms), or the event's status is not Success
	 */
	protected void checkLLRPConnectionAttemptStatus(long timeout) throws LLRPConnectionAttemptFailedException {
		if (session == null || !session.isConnected()) {
			throw new LLRPConnectionAttemptFailedException("No connection to the reader");
		}
		READER_EVENT_NOTIFICATION event;
		try {
			event = handler.pollConnectionAttemptEvent(timeout);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new LLRPConnectionAttemptFailedException("Interrupted while waiting for the connection attempt event");
		}
		if (event == null) {
			throw new LLRPConnectionAttemptFailedException("No connection attempt event within " + timeout + " ms");
		}
		ConnectionAttemptStatusType status = event.getReaderEventNotificationData().getConnectionAttemptEvent().getStatus();
		if (status.intValue() != ConnectionAttemptStatusType.Success) {
			throw new LLRPConnectionAttemptFailedException("Connection attempt refused: " + status);
		}
	}

	/**
	 * Sends the request and waits for the reply with its message ID.
	 *
	 * @throws TimeoutException when no reply comes within the timeout (ms)
	 */
	public LLRPMessage transact(LLRPMessage request, long timeout) throws TimeoutException {
		BlockingQueue<LLRPMessage> reply = handler.expectReply(request);
		try {
			session.write(request);
			LLRPMessage response = reply.poll(timeout, TimeUnit.MILLISECONDS);
			if (response == null) {
				throw new TimeoutException("No reply to " + request.getName() + " within " + timeout + " ms");
			}
			return response;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new TimeoutException("Interrupted while waiting for the reply to " + request.getName());
		} finally {
			handler.forgetReply(request);
		}
	}
}

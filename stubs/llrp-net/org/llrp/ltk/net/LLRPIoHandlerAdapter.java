/*
 * Stand-in for the LLRP Toolkit's net layer on MINA 2 (see LLRPEndpoint).
 */
package org.llrp.ltk.net;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.llrp.ltk.generated.messages.KEEPALIVE;
import org.llrp.ltk.generated.messages.KEEPALIVE_ACK;
import org.llrp.ltk.generated.messages.READER_EVENT_NOTIFICATION;
import org.llrp.ltk.types.LLRPMessage;

/**
 * Sorts the messages of a connection: keep-alives as the flags say, connection attempt events
 * for the connection check, replies to the transact waiting for their message ID, and the rest
 * to the endpoint.
 */
public class LLRPIoHandlerAdapter extends IoHandlerAdapter {

	private final LLRPConnection connection;
	private final BlockingQueue<READER_EVENT_NOTIFICATION> connectionAttemptEvents = new LinkedBlockingQueue<>();
	private final Map<Long, BlockingQueue<LLRPMessage>> awaitedReplies = new ConcurrentHashMap<>();
	private boolean keepAliveAck;
	private boolean keepAliveForward;

	public LLRPIoHandlerAdapter(LLRPConnection connection) {
		this.connection = connection;
	}

	/**
	 * @param keepAliveAck whether a keep-alive is answered with KEEPALIVE_ACK
	 */
	public void setKeepAliveAck(boolean keepAliveAck) {
		this.keepAliveAck = keepAliveAck;
	}

	/**
	 * @param keepAliveForward whether a keep-alive is passed on to the endpoint
	 */
	public void setKeepAliveForward(boolean keepAliveForward) {
		this.keepAliveForward = keepAliveForward;
	}

	@Override
	public void sessionCreated(IoSession session) {
		connectionAttemptEvents.clear();
	}

	@Override
	public void messageReceived(IoSession session, Object message) {
		LLRPMessage llrpMessage = (LLRPMessage) message;
		if (llrpMessage instanceof KEEPALIVE) {
			if (keepAliveAck) {
				KEEPALIVE_ACK ack = new KEEPALIVE_ACK();
				ack.setMessageID(llrpMessage.getMessageID());
				session.write(ack);
			}
			if (!keepAliveForward) {
				return;
			}
		} else if (llrpMessage instanceof READER_EVENT_NOTIFICATION
				&& ((READER_EVENT_NOTIFICATION) llrpMessage).getReaderEventNotificationData().getConnectionAttemptEvent() != null) {
			connectionAttemptEvents.add((READER_EVENT_NOTIFICATION) llrpMessage);
			return;
		} else {
			BlockingQueue<LLRPMessage> reply = awaitedReplies.get(llrpMessage.getMessageID().toLong());
			if (reply != null && reply.offer(llrpMessage)) {
				return;
			}
		}
		if (connection.endpoint != null) {
			connection.endpoint.messageReceived(llrpMessage);
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) {
		if (connection.endpoint != null) {
			connection.endpoint.errorOccured(String.valueOf(cause));
		}
	}

	READER_EVENT_NOTIFICATION pollConnectionAttemptEvent(long timeout) throws InterruptedException {
		return connectionAttemptEvents.poll(timeout, TimeUnit.MILLISECONDS);
	}

	BlockingQueue<LLRPMessage> expectReply(LLRPMessage request) {
		BlockingQueue<LLRPMessage> reply = new ArrayBlockingQueue<>(1);
		awaitedReplies.put(request.getMessageID().toLong(), reply);
		return reply;
	}

	void forgetReply(LLRPMessage request) {
		awaitedReplies.remove(request.getMessageID().toLong());
	}
}

/*
 * Stand-in for the LLRP Toolkit's net layer, whose published build runs on MINA 1: the members
 * that com.jalrovik.rfid.ABSLLRPConnector calls, on MINA 2. Compiled into the program, so that
 * these classes come before the ltkjava jar's.
 */
package org.llrp.ltk.net;

import org.llrp.ltk.types.LLRPMessage;

/**
 * Receives the reader's messages that no transact waits for.
 */
public interface LLRPEndpoint {

	void messageReceived(LLRPMessage message);

	void errorOccured(String message);
}

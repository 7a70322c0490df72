/*
 * Stand-in for the LLRP Toolkit's net layer on MINA 2 (see LLRPEndpoint).
 */
package org.llrp.ltk.net;

/**
 * The reader could not be reached, or refused the connection attempt.
 */
public class LLRPConnectionAttemptFailedException extends Exception {

	public LLRPConnectionAttemptFailedException(String message) {
		super(message);
	}
}

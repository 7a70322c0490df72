package com.jalrovik.llrpmessage;

/**
 * A reply the reader console prints as XML.
 */
public interface GetReaderResponse {
}

/*
 * Request body for registering the items one antenna read within a server batch, set once through
 * the constructor.
 */
package com.jalrovik.dto;

import java.util.Set;

/**
 * Items scanned on one antenna, registered in a multi-read scan batch.
 */
public class ScannedItemsDTO {

	private long multiReadScanBatchId;
	private int antennaId;
	/**
	 * Stored as passed, not copied; UniqueItemDTO keeps identity equality, so two entries with
	 * equal ID codes both stay in the set.
	 */
	private Set<UniqueItemDTO> uniqueItems;

	public ScannedItemsDTO(long multiReadScanBatchId, int antennaId, Set<UniqueItemDTO> uniqueItems) {
		this.multiReadScanBatchId = multiReadScanBatchId;
		this.antennaId = antennaId;
		this.uniqueItems = uniqueItems;
	}

	public long getMultiReadScanBatchId() {
		return multiReadScanBatchId;
	}

	public int getAntennaId() {
		return antennaId;
	}

	public Set<UniqueItemDTO> getUniqueItems() {
		return uniqueItems;
	}
}

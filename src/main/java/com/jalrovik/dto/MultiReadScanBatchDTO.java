package com.jalrovik.dto;

/**
 * A multi-read scan batch of the application server: the scans of one workstation.
 */
public class MultiReadScanBatchDTO {

	private long id;
	private long workstationId;

	public MultiReadScanBatchDTO() {
	}

	public MultiReadScanBatchDTO(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getWorkstationId() {
		return workstationId;
	}

	public void setWorkstationId(long workstationId) {
		this.workstationId = workstationId;
	}
}

package com.jalrovik.entities;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * A multi-read scan batch created on the application server, eligible for deletion there.
 */
@Entity
public class MultiReadScanBatchEntity implements Serializable {

	@Id
	protected long multiReadScanBatchId;

	public MultiReadScanBatchEntity() { }

	public long getMultiReadScanBatchId() {
		return multiReadScanBatchId;
	}

	public void setMultiReadScanBatchId(long multiReadScanBatchId) {
		this.multiReadScanBatchId = multiReadScanBatchId;
	}

	@Override
	public String toString() {
		return "MultiReadScanBatchEntity [multiReadScanBatchId=" + multiReadScanBatchId + "]";
	}
}

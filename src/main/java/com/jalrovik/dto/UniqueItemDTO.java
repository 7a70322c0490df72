/*
 * Item sent to the server; only the ID code can change after construction, which lets the tag
 * filter prefix be stripped in place.
 */
package com.jalrovik.dto;

import java.util.Date;

/**
 * One scanned tag: its ID code and when it was scanned.
 */
public class UniqueItemDTO {

	private String idCode;
	private Date scanTimeStamp;
	private boolean containerTag;

	public UniqueItemDTO(String idCode, Date scanTimeStamp, boolean containerTag) {
		this.idCode = idCode;
		this.scanTimeStamp = scanTimeStamp;
		this.containerTag = containerTag;
	}

	public String getIdCode() {
		return idCode;
	}

	public void setIdCode(String idCode) {
		this.idCode = idCode;
	}

	public Date getScanTimeStamp() {
		return scanTimeStamp;
	}

	public boolean isContainerTag() {
		return containerTag;
	}

	@Override
	public String toString() {
		// Returns only the ID code, so logging a set of items lists its codes.
		return idCode;
	}
}

/*
 * Row of the local unique_item table, filled by BeanPropertyRowMapper through the no-argument
 * constructor and setters, with id_code, scan_time_stamp and container_tag matched to the
 * camel-case properties.
 */
package com.jalrovik.entities;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * A tag scanned while the application server was unreachable, stored in the local database.
 */
@Entity
public class UniqueItemEntity implements Serializable {

	/**
	 * Local row ID; UniqueItemDao.deleteItemCollection deletes rows by it.
	 */
	@Id
	protected long id;

	protected String idCode;
	protected Date scanTimeStamp;
	protected boolean containerTag;

	public UniqueItemEntity() { }

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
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

	public void setScanTimeStamp(Date scanTimeStamp) {
		this.scanTimeStamp = scanTimeStamp;
	}

	public boolean isContainerTag() {
		return containerTag;
	}

	public void setContainerTag(boolean containerTag) {
		this.containerTag = containerTag;
	}
}

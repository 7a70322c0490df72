/*
 * Workstation row from WorkstationDao, built by BeanPropertyRowMapper through the no-argument
 * constructor and setters.
 */
package com.jalrovik.entities;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * A workstation of the local database.
 */
@Entity
public class WorkstationEntity implements Serializable {

	/**
	 * Row ID, which UhfConcentratorManager copies into a new batch as its workstation ID.
	 */
	@Id
	protected long id;

	/**
	 * Filled from the workstation_description column.
	 */
	protected String workstationDescription;

	public WorkstationEntity() { }

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getWorkstationDescription() {
		return workstationDescription;
	}

	public void setWorkstationDescription(String workstationDescription) {
		this.workstationDescription = workstationDescription;
	}
}

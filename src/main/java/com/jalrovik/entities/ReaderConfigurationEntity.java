/*
 * Persistent record, keyed by uhfReaderConfigurationId, that groups a network address and port,
 * login credentials and a set of numeric and flag settings. Every field is read and written
 * through a plain getter and setter that does no checking, so any int, long or string value is
 * accepted. The public constants give named codes, but nothing in this class limits a field to
 * them. A new instance starts with every field at its Java default.
 */
package com.jalrovik.entities;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class ReaderConfigurationEntity implements Serializable {

	/**
	 * Primary key; as a primitive long it reads 0 rather than null until it is assigned.
	 */
	@Id
	protected long uhfReaderConfigurationId;

	protected String ipAddress;
	protected int portNumber;

	protected String description;
	protected long regionId;
	protected int freqAutoSet;
	protected int maxNumberOfAntennas;

	protected int readerMode;
	protected int searchMode;
	protected int sessionNumber;
	protected int minPower;
	protected int maxPower;
	/**
	 * A double, so the step can be fractional even though minPower and maxPower are whole numbers;
	 * no check keeps minPower at or below maxPower.
	 */
	protected double incrementPower;
	/**
	 * Starts at 0 on a new entity, because TIMEOUT_PERIOD_DEFAULT_VALUE (1000) is applied by
	 * neither the constructor nor the setter; callers who want that default must set it
	 * themselves.
	 */
	protected int timeoutPeriod;
	protected int readerStartStopControl;

	protected long ldcEmptyFieldTimeout;
	protected long ldcFieldPingInterval;

	/**
	 * Defaults to false; the getter is named isAntennaHub, following the boolean bean naming that
	 * property-based mappers expect.
	 */
	protected boolean antennaHub;

	protected String username;
	protected String password;

	public static final int TIMEOUT_PERIOD_DEFAULT_VALUE = 1000;

	/**
	 * Two codes, 1 and 2; an int field left unset holds 0, which matches neither.
	 */
	public static final int FREQ_AUTOSET_AUTOMATIC = 1;
	public static final int FREQ_AUTOSET_MANUAL = 2;

	/**
	 * Four consecutive codes from 0 to 3; nothing in this class restricts searchMode to this set,
	 * so setSearchMode(7) stores 7 unchanged.
	 */
	public static final int SEARCH_MODE_READER_SELECTS = 0;
	public static final int SEARCH_MODE_SINGLE_TARGET = 1;
	public static final int SEARCH_MODE_DUAL_TARGET = 2;
	public static final int SEARCH_MODE_SINGLE_TARGET_WITH_SUPPRESSION = 3;

	/**
	 * Session codes 0 to 3, each equal to its own number; sessionNumber is not restricted to them
	 * either.
	 */
	public static final int SESSION_0 = 0;
	public static final int SESSION_1 = 1;
	public static final int SESSION_2 = 2;
	public static final int SESSION_3 = 3;

	/**
	 * No-argument constructor that leaves every field at its Java default (0, false or null); JPA
	 * needs such a constructor to create the entity before it fills the fields.
	 */
	public ReaderConfigurationEntity() { }

	public long getUhfReaderConfigurationId() {
		return uhfReaderConfigurationId;
	}

	public void setUhfReaderConfigurationId(long uhfReaderConfigurationId) {
		this.uhfReaderConfigurationId = uhfReaderConfigurationId;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getPortNumber() {
		return portNumber;
	}

	public void setPortNumber(int portNumber) {
		this.portNumber = portNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getRegionId() {
		return regionId;
	}

	public void setRegionId(long regionId) {
		this.regionId = regionId;
	}

	public int getFreqAutoSet() {
		return freqAutoSet;
	}

	public void setFreqAutoSet(int freqAutoSet) {
		this.freqAutoSet = freqAutoSet;
	}

	public int getMaxNumberOfAntennas() {
		return maxNumberOfAntennas;
	}

	public void setMaxNumberOfAntennas(int maxNumberOfAntennas) {
		this.maxNumberOfAntennas = maxNumberOfAntennas;
	}

	public int getReaderMode() {
		return readerMode;
	}

	public void setReaderMode(int readerMode) {
		this.readerMode = readerMode;
	}

	public int getSearchMode() {
		return searchMode;
	}

	public void setSearchMode(int searchMode) {
		this.searchMode = searchMode;
	}

	public int getSessionNumber() {
		return sessionNumber;
	}

	public void setSessionNumber(int sessionNumber) {
		this.sessionNumber = sessionNumber;
	}

	public int getMinPower() {
		return minPower;
	}

	public void setMinPower(int minPower) {
		this.minPower = minPower;
	}

	public int getMaxPower() {
		return maxPower;
	}

	public void setMaxPower(int maxPower) {
		this.maxPower = maxPower;
	}

	public double getIncrementPower() {
		return incrementPower;
	}

	public void setIncrementPower(double incrementPower) {
		this.incrementPower = incrementPower;
	}

	public int getTimeoutPeriod() {
		return timeoutPeriod;
	}

	public void setTimeoutPeriod(int timeoutPeriod) {
		this.timeoutPeriod = timeoutPeriod;
	}

	public int getReaderStartStopControl() {
		return readerStartStopControl;
	}

	public void setReaderStartStopControl(int readerStartStopControl) {
		this.readerStartStopControl = readerStartStopControl;
	}

	public long getLdcEmptyFieldTimeout() {
		return ldcEmptyFieldTimeout;
	}

	public void setLdcEmptyFieldTimeout(long ldcEmptyFieldTimeout) {
		this.ldcEmptyFieldTimeout = ldcEmptyFieldTimeout;
	}

	public long getLdcFieldPingInterval() {
		return ldcFieldPingInterval;
	}

	public void setLdcFieldPingInterval(long ldcFieldPingInterval) {
		this.ldcFieldPingInterval = ldcFieldPingInterval;
	}

	public boolean isAntennaHub() {
		return antennaHub;
	}

	public void setAntennaHub(boolean antennaHub) {
		this.antennaHub = antennaHub;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String toString() {
		return "ReaderConfigurationEntity [uhfReaderConfigurationId=" + uhfReaderConfigurationId + ", ipAddress="
				+ ipAddress + ", portNumber=" + portNumber + ", description=" + description + ", regionId=" + regionId
				+ ", freqAutoSet=" + freqAutoSet + ", maxNumberOfAntennas=" + maxNumberOfAntennas + ", readerMode="
				+ readerMode + ", searchMode=" + searchMode + ", sessionNumber=" + sessionNumber + ", minPower="
				+ minPower + ", maxPower=" + maxPower + ", incrementPower=" + incrementPower + ", timeoutPeriod="
				+ timeoutPeriod + ", readerStartStopControl=" + readerStartStopControl + ", ldcEmptyFieldTimeout="
				+ ldcEmptyFieldTimeout + ", ldcFieldPingInterval=" + ldcFieldPingInterval + ", antennaHub=" + antennaHub
				+ ", username=" + username + ", password=" + password + "]";
	}
}

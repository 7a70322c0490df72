/*
 * Jackson binds the reader's ModelName, SerialNumber and SoftwareVersion fields to these
 * properties. ignoreUnknown skips every other field of the reply, so fields added to it do not
 * fail the read.
 */
package com.jalrovik.llrpmessage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reader model and software versions in a reader capabilities reply.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ImpinjDetailedVersion {

	/**
	 * The capitalised name is required here; without it Jackson would look for modelName.
	 */
	@JsonProperty(value = "ModelName")
	private String modelName;

	@JsonProperty(value = "SerialNumber")
	private String serialNumber;

	@JsonProperty(value = "SoftwareVersion")
	private String softwareVersion;

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getSoftwareVersion() {
		return softwareVersion;
	}

	public void setSoftwareVersion(String softwareVersion) {
		this.softwareVersion = softwareVersion;
	}
}

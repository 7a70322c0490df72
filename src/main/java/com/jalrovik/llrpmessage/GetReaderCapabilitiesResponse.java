/*
 * Deserialization target for a capabilities reply; it keeps only the ImpinjDetailedVersion element
 * and, through ignoreUnknown, skips every other element.
 */
package com.jalrovik.llrpmessage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import tools.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GetReaderCapabilitiesResponse implements GetReaderResponse {

	/**
	 * Without wrapping, the element is read directly under the root; if it is absent, the field
	 * stays null.
	 */
	@JsonProperty(value = "ImpinjDetailedVersion")
	@JacksonXmlElementWrapper(useWrapping = false)
	private ImpinjDetailedVersion impinjDetailedVersion;

	public ImpinjDetailedVersion getImpinjDetailedVersion() {
		return impinjDetailedVersion;
	}

	public void setImpinjDetailedVersion(ImpinjDetailedVersion impinjDetailedVersion) {
		this.impinjDetailedVersion = impinjDetailedVersion;
	}
}

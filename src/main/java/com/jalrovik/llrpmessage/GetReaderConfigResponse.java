/*
 * Deserialization target for a configuration reply that collects its antenna entries and ignores
 * every other element.
 */
package com.jalrovik.llrpmessage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import tools.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GetReaderConfigResponse implements GetReaderResponse {

	/**
	 * Because wrapping is off, repeated AntennaProperties elements that sit directly under the
	 * root are gathered into this list; if none are present, it stays null.
	 */
	@JsonProperty(value = "AntennaProperties")
	@JacksonXmlElementWrapper(useWrapping = false)
	private List<AntennaProperties> antennaPropertiesList;

	public List<AntennaProperties> getAntennaPropertiesList() {
		return antennaPropertiesList;
	}

	public void setAntennaProperties(List<AntennaProperties> ap) {
		antennaPropertiesList = ap;
	}

}

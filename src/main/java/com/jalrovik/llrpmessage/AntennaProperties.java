/*
 * Jackson-bound holder for one antenna entry that maps the AntennaConnected, AntennaID and
 * AntennaGain elements onto string fields through @JsonProperty.
 */
package com.jalrovik.llrpmessage;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AntennaProperties {

	/**
	 * The status codes are ints while antennaConnected keeps the raw text, so a comparison needs a
	 * conversion, such as parsing "0" to match ANTENNA_CONNECTED.
	 */
	public static final int ANTENNA_CONNECTED = 0;
	public static final int ANTENNA_DISCONNECTED = 1;

	@JsonProperty(value = "AntennaConnected")
	private String antennaConnected;

	@JsonProperty(value = "AntennaID")
	private String antennaID;

	@JsonProperty(value = "AntennaGain")
	private String antennaGain;

	public String getAntennaConnected() {
		return antennaConnected;
	}

	public void setAntennaConnected(String antennaConnected) {
		this.antennaConnected = antennaConnected;
	}

	public String getAntennaID() {
		return antennaID;
	}

	public void setAntennaID(String antennaID) {
		this.antennaID = antennaID;
	}

	public String getAntennaGain() {
		return antennaGain;
	}

	public void setAntennaGain(String antennaGain) {
		this.antennaGain = antennaGain;
	}
}

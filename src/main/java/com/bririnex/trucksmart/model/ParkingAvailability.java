/*
 * Pairs a time label with a parking space count. The no-argument constructor leaves both null
 * until the setters fill them.
 */
package com.bririnex.trucksmart.model;

public class ParkingAvailability {
	private String time;
	private Integer spaces;
	
	public ParkingAvailability() {}

	public ParkingAvailability(String time, Integer spaces) {
		this.time = time;
		this.spaces = spaces;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public Integer getSpaces() {
		return spaces;
	}

	public void setSpaces(Integer spaces) {
		this.spaces = spaces;
	}

	
}

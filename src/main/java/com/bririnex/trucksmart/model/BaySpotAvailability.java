/*
 * Pairs a time label with a count of bay spaces. Both are object types, so either may be null.
 */
package com.bririnex.trucksmart.model;

public class BaySpotAvailability {
	private String time;
	private Integer spaces;
	
	public BaySpotAvailability(String time, Integer spaces) {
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

/*
 * Holds a guest driver id with a long time value. The annotations fix the Gson JSON keys as
 * driverID and time.
 */
package com.bririnex.trucksmart.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GuestDriverId implements Serializable {

	@SerializedName("driverID")
	private String driverID = null;

	@SerializedName("time")
	private long time = 0;

	// constructor with param
	public GuestDriverId(String driverID, long time) {
		this.driverID = driverID;
		this.time = time;
	}

	public String getDriverID() {
		return driverID;
	}

	public void setDriverID(String driverID) {
		this.driverID = driverID;
	}

	public Long getTime() {
		return time;
	}

	/**
	 * The Long is unboxed, so passing null throws NullPointerException.
	 */
	public void setTime(Long time) {
		this.time = time;
	}

}

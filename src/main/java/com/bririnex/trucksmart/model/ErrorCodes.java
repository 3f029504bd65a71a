package com.bririnex.trucksmart.model;

/**
 * One row of ts2_error_codes: the server's error code and its contact_cs routing value.
 */
public class ErrorCodes {
    private final String ecode;
    private final String contact_us;

    public ErrorCodes(String ecode, String contact_us) {
        this.ecode = ecode;
        this.contact_us = contact_us;
    }

    public String getEcode() {
        return ecode;
    }

    public String getContact_us() {
        return contact_us;
    }
}

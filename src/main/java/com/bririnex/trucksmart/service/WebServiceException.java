/*
 * A checked exception type carrying an optional message and cause, each constructor passing them
 * unchanged to Exception.
 */
package com.bririnex.trucksmart.service;

public class WebServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public WebServiceException() {
		super();
	}

	public WebServiceException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public WebServiceException(String detailMessage) {
		super(detailMessage);
	}

	public WebServiceException(Throwable throwable) {
		super(throwable);
	}

}

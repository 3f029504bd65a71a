/*
 * Callback that receives one result of type T from a request.
 */
package com.bririnex.trucksmart.webservices;

public interface NetworkListener<T> {
	void getResult(T Json);
}

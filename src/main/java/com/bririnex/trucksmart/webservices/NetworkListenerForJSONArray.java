/*
 * Callback receiving a JSONObject result whatever type argument it is given.
 */
package com.bririnex.trucksmart.webservices;

import org.json.JSONObject;

public interface NetworkListenerForJSONArray<T> {
	void getResult(JSONObject Json);
}

package com.bririnex.trucksmart.rx.eventModel;

import java.util.Map;

/**
 * Sent after an Auth0 sign-in; carries the ID token's claims.
 */
public class OnLoginSuccessAuth0 {
    private final Map<String, Object> acctIdAuth0;

    public OnLoginSuccessAuth0(Map<String, Object> acctIdAuth0) {
        this.acctIdAuth0 = acctIdAuth0;
    }

    public Map<String, Object> getAcctIdAuth0() {
        return acctIdAuth0;
    }
}

/*
 * Pairs each shower notification choice with the code held in forWebService.
 */
package com.bririnex.trucksmart.service;

public enum ShowerNotification {
    NONE( "0" ),
    EMAIL( "E" );
    ShowerNotification( String code ) {
        forWebService = code;
    }
    final String forWebService;
}

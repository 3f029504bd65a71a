/*
 * Holds one fixed latitude and longitude pair as boxed Double constants.
 */
package com.bririnex.trucksmart.constants;

public class CoordinatesConstants {

    public static final Double LATITUDE_LODI = 41.03217;
    public static final Double LONGITUDE_LODI = -81.90763;
}

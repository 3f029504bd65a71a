/*
 * Computes great-circle distances between coordinates given as doubles, strings or GeoPoints in
 * millionths of a degree, and chooses between two Android location fixes. Each calculateDistance
 * overload converts its input to degrees. calculateArc turns the two points into the central angle
 * in radians, and the chosen Units radius scales that angle to a length.
 */
package com.bririnex.trucksmart.model.enums;

import android.location.Location;

import com.bririnex.trucksmart.model.GeoPoint;

import java.util.regex.Pattern;

public class Distance {
    /**
     * Each unit carries the earth's radius in that unit, so radius times an angle in radians gives
     * a distance.
     */
    public enum Units {
        KILOMETERS( 6378.1 ),
        STATUTE_MILES( 3963.1676 ),
        NAUTICAL_MILES( 3443.89849 );

        private double myEarthRadius;
        Units( double earthRadius ) {
            myEarthRadius = earthRadius;
        }
        public double radius() { return myEarthRadius; }
    }

    private static final double DEGREES_TO_RADIANS = ( 180.0 / Math.PI );

    private static final Pattern _LocationPattern = Pattern.compile( "([-0-9\\.]+),([-0-9\\.]*)");

    private static double calculateArc( double lat1, double lng1, double lat2, double lng2 ) {
        // Dividing by 180/π turns degrees into radians, e.g. 90 becomes about 1.5708.
        lat1 /= DEGREES_TO_RADIANS;
        lng1 /= DEGREES_TO_RADIANS;
        lat2 /= DEGREES_TO_RADIANS;
        lng2 /= DEGREES_TO_RADIANS;

        // The sum is the dot product of the two points as unit vectors, which is the cosine of the
        // angle between them, so acos returns that angle.
        return Math.acos( Math.cos( lat1 ) * Math.cos( lng1 ) *
                Math.cos( lat2 ) * Math.cos( lng2 ) +
                Math.cos( lat1 ) * Math.sin( lng1 ) *
                        Math.cos( lat2 ) * Math.sin( lng2 ) +
                Math.sin( lat1 ) * Math.sin( lat2 ) );
    }

    public static double calculateDistance( double lat1, double lng1, double lat2, double lng2, Units units ) {
        return units.radius() * calculateArc( lat1, lng1, lat2, lng2 );
    }

    public static double calculateDistance( double lat1, double lng1, String lat2, String lng2, Units units ) {
        double lat2_, lng2_;

        // A null or empty string counts as 0.0. Other text goes through Double.valueOf, which
        // throws NumberFormatException if it is not a number.
        lat2_  = ( lat2 != null && ! lat2.isEmpty() ) ? Double.valueOf( lat2 ) : 0.0;
        lng2_  = ( lng2 != null && ! lng2.isEmpty() ) ? Double.valueOf( lng2 ) : 0.0;

        return units.radius() * calculateArc( lat1, lng1, lat2_, lng2_ );
    }

    public static double calculateDistance( GeoPoint pnt1, GeoPoint pnt2, Units units ) {
        double lat, lng, lat2, lng2;

        // GeoPoint values are read as millionths of a degree, e.g. 40712800 becomes 40.7128.
        lat  = pnt1.getLat().doubleValue() / 1E6;
        lng  = pnt1.getLng().doubleValue() / 1E6;
        lat2 = pnt2.getLat().doubleValue() / 1E6;
        lng2 = pnt2.getLng().doubleValue() / 1E6;

        return units.radius() * calculateArc( lat, lng, lat2, lng2 );
    }

    /**
     * Parses the characters from start to end as decimal degrees and returns millionths, keeping
     * exactly six fraction digits: extra digits are dropped and missing ones count as zero, so
     * "-12.34" gives -12340000 and "5" gives 5000000.
     */
    private static int decodeLLE6( char[] encoded, int start, int end ) {
        boolean negative = false;
        int value = 0;

        if( start < end && encoded[ start ] == '-' ) {
            ++start;
            negative = true;
        }
        while( start < end && encoded[ start ] != '.' )
            value = ( value * 10 ) + Character.digit( encoded[ start++ ], 10 );
        ++start;
        for( int i = 0; i < 6; ++i ) {
            value *= 10;
            if( start + i < end ) value += Character.digit( encoded[ start + i ], 10 );
        }

        return negative != ( value < 0 ) ? value * -1 : value;
    };

    /**
     * In milliseconds, the unit of Location.getTime.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /**
     * Determines whether one Location reading is better than the current Location fix.
     *
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    public static boolean isBetterLocation( Location location, Location currentBestLocation ) {
        if( location == null ) return false;
        if( currentBestLocation == null ) return true;

        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        if( isSignificantlyNewer ) return true;
        else if( isSignificantlyOlder ) return false;

        // Accuracy is a radius in meters, so a positive delta means the new fix is less precise.
        // The cast drops the fraction.
        int accuracyDelta = (int) ( location.getAccuracy() - currentBestLocation.getAccuracy() );
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isVeryInaccurate = accuracyDelta > 200;

        boolean isFromSameProvider = isSameProvider( location.getProvider(), currentBestLocation.getProvider() );

        // E.g. a fix 30 s newer with accuracy 50 against 20 has a delta of 30, so it is less
        // accurate. It wins only if it comes from the same provider.
        if( isMoreAccurate ) return true;
        else if( isNewer && ! isLessAccurate ) return true;
        else if( isNewer && ! isVeryInaccurate && isFromSameProvider ) return true;

        return false;
    }

    /**
     * Checks whether two providers are the same.
     */
    private static boolean isSameProvider( String provider1, String provider2 ) {
        return provider1 == null ? provider2 == null : provider1.equals( provider2 );
    }
}

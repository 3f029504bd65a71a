package com.bririnex.trucksmart.model.enums;

import com.bririnex.trucksmart.R;

/**
 * Tells whether a site is TA, Petro or TA Express.
 * The affiliation flag of a site has the values 'P','T','E'.
 */
public enum Affiliate {
    TravelCenters( R.drawable.company_ta, R.drawable.pin_ta, R.color.list_title_ta ),
    Petro( R.drawable.company_petro, R.drawable.pin_petro, R.color.list_title_petro ),
    TAExpress( R.drawable.company_ta, R.drawable.pin_taexpress, R.color.red );

    Affiliate( int logo, int pin, int color ) {
        this.logo = logo;
        this.pin = pin;
        this.color = color;
    }

    /**
     * Only the first character of the flag counts. Null or empty input gives null rather than a
     * constant.
     */
    public static Affiliate match( String affiliateFlag ) {
        return ( affiliateFlag != null && affiliateFlag.length() >= 1 ) ? match( affiliateFlag.charAt(0) ) : null;
    }

    /**
     * Matching is case-sensitive. Any character other than 'T', 'P' or 'E' yields null.
     */
    public static Affiliate match( char affiliateFlag ) {
        switch( affiliateFlag ) {
            case 'T': return TravelCenters;
            case 'P': return Petro;
            case 'E': return TAExpress;
        }
        return null;
    }

    public int logo;
    public int pin;
    public int color;
}

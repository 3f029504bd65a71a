/*
 * Columns of the locations table that SiteProvider serves. Each constant gives the name callers
 * use and, for _ID only, the database expression behind it.
 */
package com.bririnex.trucksmart.service;

import android.net.Uri;

import com.bririnex.trucksmart.model.enums.BaseColumnHelper;
import com.bririnex.trucksmart.model.enums.Projection;

import java.util.Map;

public enum Site implements BaseColumnHelper.IColumns {
    /**
     * Through the projection map this becomes locations.site_id AS _id, so cursors expose the site
     * id under _id, the column name Android's CursorAdapter requires.
     */
    _ID( "locations.site_id", "_id" ),
    LOCATION( "location" ),
    LATITUDE( "latitude" ),
    LONGITUDE( "longitude" ),
    MOBILE_SHOWER( "mobile_shower" ),
    SHOWER_IP( "shower_ip" ),
    STATE( "state" ),
    CITY( "city" ),
    ZIP("zipcode"),
    PHONE("phonefax"),
    PARKSPACE("parkingspaces"),
    RESSPACE("resspaces"),
    SHOWERS("privateshowers"),
    TOT_DISP("tot_dispensors"),
    SERVICEBAYS("servicebays"),
    COMPANY( "company" ),
    DIRECTIONS( "directions" ),
    LOCATION_ID( "location_id" ),
    MAIL_ADDRESS( "mailaddress" ),
    FAX( "mainfaxnumber" ),
    PHONE2( "mainphonenumber" ),
    ALTERNATIVE_NAME( "mailaddress3" );

    /**
     * Same authority and path as the ALL pattern of SiteProvider, so querying it returns every row
     * of locations.
     */
    public static final Uri CONTENT_URI = Uri.parse( "content://com.dxy.ta.provider.Location/locations" );

    public String getColumn() { return myColumn; }
    public String getDbColumn() { return myDbColumn; }
    public static Projection<Site> projection( Site... columns ) { return new Projection<>( Site.class, columns ); }
    static Map<String, String> getProjectionMap() { return _projectionMap; }

    Site( String column ) {
        myColumn = column;
    }
    Site( String dbAndAlias, String column ) {
        myDbColumn = dbAndAlias;
        myColumn = column;
    }

    private String myColumn;
    private String myDbColumn = null;

    /**
     * Maps _id to locations.site_id AS _id and every other name to itself. SiteProvider hands this
     * map to its query builder.
     */
    private static final Map<String, String> _projectionMap = BaseColumnHelper.makeProjectionMap( Site.class );
}

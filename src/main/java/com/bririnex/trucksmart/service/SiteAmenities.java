/*
 * Columns of the site_amenities table, read through the amenities URI of SiteProvider.
 */
package com.bririnex.trucksmart.service;

import com.bririnex.trucksmart.model.enums.BaseColumnHelper;
import com.bririnex.trucksmart.model.enums.Projection;

import java.util.Map;

public enum SiteAmenities implements BaseColumnHelper.IColumns {
    /**
     * The site_id column is exposed as _id, so every row of one site carries that site's id as
     * _id, and all rows of that site share the same _id.
     */
    _ID(    "site_id", "_id" ),
    TYPE(   "f_or_A" ),
    IMAGE(  "iname" );

    public String getColumn() { return myColumn; }
    public String getDbColumn() { return myDbColumn; }
    public static Projection<SiteAmenities> projection( SiteAmenities... columns ) {
        return new Projection<>( SiteAmenities.class, columns );
    }
    static Map<String, String> getProjectionMap() { return _projectionMap; }

    SiteAmenities( String column ) {
        myColumn = column;
    }

    SiteAmenities( String dbAndAlias, String column ) {
        myDbColumn = dbAndAlias;
        myColumn = column;
    }

    private String myColumn;
    private String myDbColumn = null;

    private static final Map<String, String> _projectionMap = BaseColumnHelper.makeProjectionMap( SiteAmenities.class );
}

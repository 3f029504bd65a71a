/*
 * Columns of the fuelprices table, which SiteProvider queries for one site's prices. No constant
 * sets a database column, so the projection map sends each name to itself. toString returns the
 * name, so a constant placed in a string yields its column.
 */
package com.bririnex.trucksmart.service;

import com.bririnex.trucksmart.model.enums.BaseColumnHelper;
import com.bririnex.trucksmart.model.enums.Projection;

import java.util.Map;

public enum Fuel implements BaseColumnHelper.IColumns {
    _ID( "_id" ),
    SITE_ID( "site_id" ),
    PRICE( "price" ),
    PRODUCT( "product" ),
    LAST_MODIFIED( "last_modified" );

    public static final String TABLE_NAME = "fuelprices";

    public static Projection<Fuel> projection( Fuel... columns ) { return new Projection<>( Fuel.class, columns ); }
    static Map<String, String> getProjectionMap() { return _projectionMap; }

    private String myColumn;
    private String myDbColumn = null;

    Fuel( String column ) {
        myColumn = column;
    }

    Fuel( String dbAndAlias, String column ) {
        myDbColumn = dbAndAlias;
        myColumn = column;
    }

    public String getColumn() {
        return myColumn;
    }
    public String getDbColumn() { return myDbColumn; }

    public String toString() { return myColumn; }

    /**
     * Built during class initialisation, after every constant exists, which makeProjectionMap
     * needs in order to read them.
     */
    private static final Map<String, String> _projectionMap = BaseColumnHelper.makeProjectionMap( Fuel.class );
}

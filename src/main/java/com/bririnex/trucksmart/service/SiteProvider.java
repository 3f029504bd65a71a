/*
 * Read-only content provider over the DBHelper database. query resolves the URI to a Uris
 * constant, then picks the table, the projection map from Site, SiteAmenities or Fuel, and, for id
 * paths, a site_id filter, before running SQLiteQueryBuilder. insert, update and delete always
 * throw.
 */
package com.bririnex.trucksmart.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.bririnex.trucksmart.database.DBHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SiteProvider extends ContentProvider {

    static final String TAG = "TA_Location";

    public static final String AUTHORITY = "com.dxy.ta.provider.Location";

    public SiteProvider() {}

    @Override
    public boolean onCreate() {
        // The helper is created once here, and getReadableDatabase is called on it for each query.
        myHelper = new DBHelper( getContext() );
        return true;
    }

    @Override
    public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // Uris.match throws IllegalArgumentException for any URI outside the five patterns, so one
        // case always runs.
        switch( Uris.match( uri ) ) {
            case ALL:
                builder.setTables( "locations" );
                builder.setProjectionMap( Site.getProjectionMap() );
                break;
            case BY_ID:
                builder.setTables( "locations" );
                builder.setProjectionMap( Site.getProjectionMap() );
                // Segment 1 is the number matched by # in locations/#, so only digits reach this
                // where clause.
                builder.appendWhere( "site_id = " + uri.getPathSegments().get( 1 ) );
                Log.d( TAG, "Direct query for location " + uri.getPathSegments().get( 1 ) );
                break;
            case NEAR:
                builder.setTables( "locations" );
                builder.setProjectionMap( Site.getProjectionMap() );
                if( TextUtils.isEmpty( sortOrder ) ) {
                    // Runs only when the caller gives no order. For locations/near/40.7,-74.0,
                    // segment 2 yields 40.7 and -74.0, and rows are sorted by ABS(latitude - 40.7)
                    // + ABS(longitude - -74.0), the summed degree offsets.
                    String location = uri.getPathSegments().get( 2 );
                    Matcher m = sLocationPattern.matcher( location );
                    if( ! m.find() )
                        throw new IllegalArgumentException( "Invalid location" );
                    sortOrder = "ABS( " + Site.LATITUDE.getColumn() + " - " + m.group( 1 ) + " ) + ABS( " + Site.LONGITUDE.getColumn() + " - " + m.group( 2 ) + " ) ";
                }
                break;
            case AMENITIES:
                builder.setTables( "site_amenities" );
                builder.setProjectionMap( SiteAmenities.getProjectionMap() );
                builder.appendWhere( "site_id = " + uri.getPathSegments().get( 1 ) );
                break;
            case FUELPRICE:
                builder.setTables( Fuel.TABLE_NAME );
                builder.setProjectionMap( Fuel.getProjectionMap() );
                builder.appendWhere( Fuel.SITE_ID.getColumn() + " = " + uri.getPathSegments().get( 1 ) );
                break;
        }
        // An empty order becomes null so the builder adds no ORDER BY.
        if( TextUtils.isEmpty( sortOrder ) ) sortOrder = null;
        Cursor c = builder.query( myHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder );
        // Registers the cursor for change notifications sent on the requested URI.
        c.setNotificationUri( getContext().getContentResolver(), uri );
        return c;
    }

    @Override
    public int delete( Uri uri, String selection, String[] selectionArgs ) {
        throw new UnsupportedOperationException( "No deletion allowed" );
    }

    @Override
    public String getType( Uri uri ) {
        return null;
    }

    @Override
    public Uri insert( Uri uri, ContentValues values ) {
        throw new UnsupportedOperationException( "No insertion allowed" );
    }

    @Override
    public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs ) {
        throw new UnsupportedOperationException( "No updating allowed" );
    }

    private enum Uris {
        ALL(        "com.dxy.ta.provider.Location", "locations" ),
        BY_ID(      "com.dxy.ta.provider.Location", "locations/#" ),
        NEAR(       "com.dxy.ta.provider.Location", "locations/near/*" ),
        AMENITIES(  "com.dxy.ta.provider.Location", "locations/#/amenities" ),
        FUELPRICE(  "com.dxy.ta.provider.Location", "locations/#/fuelprices" );

        public static Uris match( Uri uri ) {
            // Codes are the constant ordinals registered below, so a code indexes values().
            // NO_MATCH is -1 and lands in the exception.
            int code = _uriMatcher.match( uri );
            if( code < 0 || code >= Uris.values().length )
                throw new IllegalArgumentException( "Unknown URI " + uri );
            return Uris.values()[ code ];
        }

        Uris( String authority, String path ) {
            this.authority = authority;
            this.path = path;
        }

        private String authority;
        private String path;

        private static final UriMatcher _uriMatcher = new UriMatcher( UriMatcher.NO_MATCH );

        static {
            // Each pattern is registered with its ordinal as its code, so the order of the
            // constants sets the codes and match maps them back.
            for( Uris uri : Uris.values() )
                _uriMatcher.addURI( uri.authority, uri.path, uri.ordinal() );
        }
    }
    
    private DBHelper myHelper;
    /**
     * Captures latitude and longitude from text like 40.7,-74.0. The second group may be empty.
     */
    private static final Pattern sLocationPattern = Pattern.compile( "([-0-9\\.]+),([-0-9\\.]*)" );
}

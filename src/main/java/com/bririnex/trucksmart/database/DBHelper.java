package com.bririnex.trucksmart.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.service.Fuel;
import com.bririnex.trucksmart.service.WebServices;
import com.bririnex.trucksmart.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens the locations database and keeps it up to date
 */
public class DBHelper {

    private static final String TAG = "TA_LocationDB";

    private Context myContext;
    private LeaklessCursorFactory myFactory;

	private final File myDbFile;
	private static DBHelper instance;

    /**
     * Lazily created singleton. Only the first caller's context is kept, and later contexts are
     * ignored.
     */
    public synchronized static DBHelper getHelper(Context context) {
        if (instance == null) {
            instance = new DBHelper(context);
        }
        return instance;
    }

	/**
	 * Only resolves the file path and opens nothing. Each instance gets its own cursor factory.
	 */
	public DBHelper(Context context) {

        myContext = context;
        myFactory = new LeaklessCursorFactory();

        myDbFile = context.getDatabasePath("bririnex.sqlite");
	}

	/**
	 * Cursors from this factory close their database when they are closed. Callers close the
	 * cursor, not the database.
	 */
	public SQLiteDatabase getReadableDatabase() {
        return getReadableDatabase(myFactory);
	}

	public SQLiteDatabase getReadableDatabase( SQLiteDatabase.CursorFactory factory ) {
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(myDbFile.getAbsolutePath(), factory, SQLiteDatabase.OPEN_READONLY);
        } catch ( RuntimeException e ) {
            //todo: we need to handle this as a fatal error somehow. Maybe close the app? Ensure the user can't use the app
            try {
                // Retries once with the same arguments. If that also fails, db stays null until the
                // new-database check below reopens it.
                db = SQLiteDatabase.openDatabase(myDbFile.getAbsolutePath(), factory, SQLiteDatabase.OPEN_READONLY);
            } catch ( Exception e2 ) {
                Log.e(TAG, "Could not copy database to its new home", e2);
            }
        }

        SQLiteStatement mtmt = null;
        try {
            if ( db != null ) {
                mtmt = db.compileStatement( "SELECT COUNT( * ) FROM config WHERE key = 'android_migrated'" );
            }
            // A missing statement, for example when db is null, counts as not migrated, so
            // checkForNewDB still runs. The handle is closed before any file replacement done
            // there and reopened after it.
            boolean migrated = ( mtmt == null || mtmt.simpleQueryForLong() <= 0 ) ? false : true;
            if ( ! migrated )
            {
                //No android_migrated row, so our migration never ran. Check for a new DB
                if ( db != null ) {
                    mtmt.close();
                    mtmt = null;
                    db.close();
                    db = null;
                }
                checkForNewDB();
                db = SQLiteDatabase.openDatabase(myDbFile.getAbsolutePath(), factory, SQLiteDatabase.OPEN_READONLY);
            }
        } catch ( Exception e )
        {
            Log.e(TAG,Log.getStackTraceString( e ) );
        } finally {
            if ( mtmt != null ) {
                mtmt.close();
            }
        }

        return db;

	}

    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(myDbFile.getAbsolutePath(), myFactory, SQLiteDatabase.OPEN_READWRITE);
        } catch ( SQLiteException e ) {
            //todo: we need to handle this as a fatal error somehow. Maybe close the app? Ensure the user can't use the app
            try {
                db = SQLiteDatabase.openDatabase(myDbFile.getAbsolutePath(), myFactory, SQLiteDatabase.OPEN_READWRITE);
            } catch ( Exception e2 ) {
                Log.e(TAG, "Could not copy database to its new home", e2);
            }
            // When the read-write open still fails, the new-database check runs before one more
            // open, which may still leave null.
            if ( db == null ) {
                checkForNewDB();
                try {
                    db = SQLiteDatabase.openDatabase(myDbFile.getAbsolutePath(), myFactory, SQLiteDatabase.OPEN_READWRITE);
                } catch ( SQLiteException e3 ) {
                    Log.e(TAG, "Could not open database", e3);
                }
            }
            return db;
        }

        SQLiteStatement mtmt = null;
        try {
            mtmt = db.compileStatement("SELECT COUNT( * ) FROM config WHERE key = 'android_migrated'");
            boolean migrated = (mtmt.simpleQueryForLong() <= 0) ? false : true;
            if (!migrated) {
                //No android_migrated row, so our migration never ran. Check for a new DB
                checkForNewDB();
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } finally {
            if (mtmt != null) {
                mtmt.close();
            }
        }

        return db;
    }

    /**
     * Runs in list order inside one transaction, so either all steps apply, including the marker
     * row, or none do. The IF NOT EXISTS clauses let the create steps repeat on a file that
     * already has those tables.
     */
    private static final List<String> migrations = new ArrayList<String>();

    static {
        //Add any new migrations here. Use existing migrations as examples.
        migrations.add( "UPDATE locations SET site_id = CAST( site_id AS INTEGER )" );
        migrations.add( "UPDATE site_amenities SET site_id = CAST( site_id AS INTEGER )" );
        migrations.add( "UPDATE interstates SET site_id = CAST( site_id AS INTEGER )" );
        migrations.add( "CREATE TABLE IF NOT EXISTS fuelprices( " + Fuel._ID + " INTEGER NOT NULL PRIMARY KEY, " + Fuel.SITE_ID + " INTEGER NOT NULL, " + Fuel.PRICE + " DECIMAL( 10, 2 ) NOT NULL, " + Fuel.LAST_MODIFIED + " TIMESTAMP NOT NULL, " + Fuel.PRODUCT + " TEXT NOT NULL )" );
        migrations.add( "CREATE INDEX IF NOT EXISTS fuelprices_site ON fuelprices( " + Fuel.SITE_ID +" )" );
        // Marker row that every open path checks before deciding to refresh the database.
        migrations.add( "INSERT INTO config( key, cvalue ) VALUES( 'android_migrated', 1 )" );
    }

    /**
     * With no file, the bundled template is copied in and migrated. A fresh download follows when
     * the server's version differs from config 'dbver' or the marker row is missing. Any failure
     * along the way falls back to an unconditional download.
     */
    public void checkForNewDB()
	{
        if ( ! myDbFile.exists() ) {
            //If our DB doesn't exist, let's start with a blank template database.
            //We'll run it through the network step to verify.
            try {
                Log.i(TAG,"Copying database from assets into place");
                InputStream is = myContext.getResources().openRawResource(R.raw.data);
                FileUtils.copyFile(is,myDbFile);
                runMigration();
            } catch (IOException e) {
                Log.e(TAG, "Could not copy assets database, will try network, then fail.", e);
            }
        }

		SQLiteDatabase db = null;
        SQLiteStatement currver_stmt = null;
        SQLiteStatement mtmt = null;
		try
		{
			// Open the database read-only.
			db = SQLiteDatabase.openDatabase(myDbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);

			//Database exists, compare versions
			currver_stmt = db.compileStatement( "SELECT cvalue FROM config WHERE key = 'dbver'" );
            mtmt = db.compileStatement( "SELECT COUNT( * ) FROM config WHERE key = 'android_migrated'" );
            boolean migrated = ( mtmt.simpleQueryForLong() <= 0 ) ? false : true;

			WebServices ws = new WebServices(myContext);

			// Versions are compared as strings.
			if ( ! ws.getDatabaseVersion().equals( currver_stmt.simpleQueryForString() ) || ! migrated )
			{
				// Replaces the database file with a fully downloaded copy, then migrates the new copy.
				downloadDatabase();
				Log.i(TAG, "Received new database from the network.");
                runMigration();
			}
            else
            {
                Log.d(TAG, "No new database needed");
            }
		}
		catch ( Exception e )
		{
            //Fall back to network update
            try
            {
                // Reached on any exception above, including a missing config table or a failed
                // version lookup.
                downloadDatabase();
                Log.i(TAG,"Received new database from the network.");
                runMigration();
            } catch ( Exception f )
            {
                Log.e(TAG, Log.getStackTraceString( f ) );
            }
		} finally {
            if ( currver_stmt != null ) {
                currver_stmt.close();
            }
            if ( mtmt != null ) {
                mtmt.close();
            }
            if ( db != null ) {
                db.close();
            }
        }
	}

    /**
     * Downloads the database to a side file and moves it into place only when complete.
     */
    private void downloadDatabase() throws IOException
    {
        InputStream is = new URL( "https://services.fleetdata.example/mobile/images/data.txt" ).openConnection().getInputStream();
        File tmp = new File( myDbFile.getPath() + ".download" );
        FileUtils.copyFile( is, tmp );
        if ( ! tmp.renameTo( myDbFile ) ) {
            tmp.delete();
            throw new IOException( "Could not move downloaded database into place" );
        }
    }

    /**
     * Opens its own read-write handle, which is always closed. An exception in any step rolls back
     * the whole transaction and propagates to the caller.
     */
    private void runMigration()
    {
        SQLiteDatabase migrationDB = SQLiteDatabase.openDatabase(myDbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        try
        {
            migrationDB.beginTransaction();
            for ( String migration : migrations )
            {
                migrationDB.execSQL( migration );
            }
            migrationDB.setTransactionSuccessful();
        } finally {
            migrationDB.endTransaction();
            migrationDB.close();
        }
    }

    /**
     * Cursor that also closes its database when the cursor is closed.
     */
    private static class LeaklessCursor extends SQLiteCursor {
        final SQLiteDatabase mDatabase;
        public LeaklessCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query ) {
            super(db, driver, editTable, query);
            mDatabase = db;
        }

        @Override
        public void close() {
            super.close();
            // Closing the database here also invalidates any other cursor opened on the same
            // handle.
            if ( mDatabase != null ) {
                mDatabase.close();
            }
        }
    }

    /**
     * Factory for Leakless Cursors
     */
    private static class LeaklessCursorFactory implements SQLiteDatabase.CursorFactory {
        /**
         * Used for every handle opened through getReadableDatabase() and getWritableDatabase().
         */
        public Cursor newCursor( SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query ) {
            return new LeaklessCursor(db, driver, editTable, query);
        }
    }


}

/*
 * Creates and upgrades the SQLite database that holds saved places in one "location" table.
 * SQLiteOpenHelper calls onCreate on a new database and onUpgrade when the stored version is older
 * than DATABASE_VERSION.
 */
package com.torrelix.compass;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseManager extends SQLiteOpenHelper {

	// If you change the database schema, you must increment the database
	// version.
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "compassData";

	
	public DatabaseManager(Context ctxt) {
		super(ctxt, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// These columns must match what onUpgrade adds, so a new database and an upgraded
		// version-1 database end up with the same shape.
		String createSQL = "create table " + "location"
				+ " (_id integer primary key autoincrement, "
				+ "name text not null, " + "latitude DOUBLE not null, "
				+ "longitude DOUBLE not null, " + "altitude DOUBLE, "
				+ "type text, "
				+ "description text, "
				+ "datetime INTEGER " + " );";
		db.execSQL(createSQL);
	}

	@Override
	public void onUpgrade( final SQLiteDatabase db, final int oldVersion,
                          final int newVersion ) {
		String sql = "";
       // With DATABASE_VERSION at 2: a version-1 database gets the type and description columns
       // and keeps its rows, then falls into case 2 and stops. Version 0 drops the table and
       // rebuilds it, losing its rows. Any other old version throws.
       switch ( oldVersion ) {
            case 0:
            	sql = "DROP TABLE IF EXISTS " + "location";
            	db.execSQL(sql);
            	onCreate(db);
            	break;
           case 1:
   			sql = "ALTER TABLE " + "location" + " ADD COLUMN "
   					+ "type" + " TEXT;";
   			db.execSQL(sql);
   			sql = "ALTER TABLE " + "location" + " ADD COLUMN "
   					+ "description" + " TEXT;";
   			
   			db.execSQL(sql);
                //FALLTHROUGH
            case 2:
            	break;
            default:
                    throw new IllegalStateException(
                            "onUpgrade() with unknown oldVersion " + oldVersion);
       }
	}

}

/*
 * Reads the newest APPLOG row through the application's readable database and maps it to an
 * AppLog, or returns null when the table is empty.
 */
package com.calnonix.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calnonix.app.CalnonixApplication;
import com.calnonix.beans.AppLog;
import com.calnonix.util.Database;

public class CalnonixData {

	
	/* APP LOG */
	public static AppLog getLastLog(CalnonixApplication context ) {
		
		AppLog log = null;
		
		SQLiteDatabase db = context.getDbReadable();
		 
	    // AUTOINCREMENT ids only grow, so the highest id is the row inserted last.
	    String sql = "SELECT * FROM APPLOG ORDER BY id DESC LIMIT 1";
	    Cursor c = db.rawQuery( sql , null);
	    
	    if( c.moveToFirst() ){
    		log = (AppLog) Database.getObjectByCursor(db, AppLog.class, c);
	    }
	    
	    // The cursor is closed before returning, whether or not a row was found.
	    c.close();
	    
		return log;
		
	}
	
}

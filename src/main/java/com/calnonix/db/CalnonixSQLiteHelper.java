/*
 * Opens and builds the local SQLite database through Android's SQLiteOpenHelper. On first open,
 * onCreate runs createTables, which issues the APPSESSION and APPLOG CREATE statements. onUpgrade
 * runs the same method, so a version change adds any missing tables but leaves existing tables and
 * their columns as they are. clearTables stands apart from this and drops a fixed list of tables
 * only when called.
 */
package com.calnonix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Vector;

public class CalnonixSQLiteHelper extends SQLiteOpenHelper {
	
	/**
	 * IF NOT EXISTS lets createTables run without error on a database that already holds this
	 * table; APPLOG's statement works the same way.
	 */
	private String sqlCreateTablaSESSION = "CREATE TABLE IF NOT EXISTS APPSESSION (" +
			"id INTEGER PRIMARY KEY AUTOINCREMENT, "+
			"device_id TEXT, "+
			"device_secret TEXT, "+
			"device_phone TEXT, " +
			"token TEXT, " +
			"user_uid TEXT, " +
			"created_at TEXT" +
			")";
	
	private String sqlCreateTablaLOG = "CREATE TABLE IF NOT EXISTS APPLOG (" +
			"id INTEGER PRIMARY KEY AUTOINCREMENT, "+
			"device_id TEXT, "+
			"device_number TEXT, "+
			"device_phone TEXT, " +
			"session_token TEXT,  " +
			"reg_id TEXT" +
			")";
	
	public CalnonixSQLiteHelper(Context contexto, String nombre,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(contexto, nombre, factory, version);
	}
	
	/**
	 * This fixes the file name and schema version 1. Raising the version passed here is what makes
	 * SQLiteOpenHelper call onUpgrade.
	 */
	public CalnonixSQLiteHelper(Context contexto) {
		this(contexto, "WIKKING_DB", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}
	
	@Override
    public synchronized void close() {
        super.close();
    }
 
    /* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int versionAnterior, int versionNueva) {

        // Creamos las tablas
        createTables(db);
        
	}
	
	/**
	 * Limpiamos datos
	 * @param db
	 */
	public void clearTables( SQLiteDatabase db ){
		//Lista de tablas a eliminar
    	Vector<String> v = new Vector<String>();
		v.add("APPSESSION");
		v.add("USER");
		v.add("LOGINCACHE");
		v.add("APPLOG");
		v.add("RECCOMMENT");
		v.add("ASKCOMMENT");
		v.add("ASK");
		v.add("REC");
		// Each drop uses IF EXISTS, so a name with no matching table is skipped without error.
		// Data in the dropped tables is lost, and nothing here recreates them.
		for( int i = 0 ; i < v.size(); i++ ){
    		db.execSQL("DROP TABLE IF EXISTS " + v.get(i) );
    	}
	}
	
	public void createTables( SQLiteDatabase db ){
		
		/* APPSESION */
		db.execSQL(sqlCreateTablaSESSION);
		Log.i("SQL Helper", sqlCreateTablaSESSION);
		
		/** APPLOG **/
		db.execSQL(sqlCreateTablaLOG);
		Log.i("SQL Helper", sqlCreateTablaLOG);

	}	

}

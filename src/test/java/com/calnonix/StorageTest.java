/*
 * Checks two storage paths on a Robolectric Android. clearTables must leave neither APPSESSION nor
 * APPLOG in a database that holds a logged row. Database.getObjectByCursor must fill a Float field
 * from a cursor column that holds a double. Each test builds its own inputs and shares nothing
 * with the other.
 */
package com.calnonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import com.calnonix.db.CalnonixSQLiteHelper;
import com.calnonix.util.Database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own store: clearing its tables, and reading a row back into an object. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	/** A stored object with a Float field. */
	public static class Price {
		public Float amount;
	}

	@Test
	public void clearTablesDropsTheSessionAndTheLog() {
		CalnonixSQLiteHelper helper = new CalnonixSQLiteHelper(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = helper.getWritableDatabase();
		// Gives APPLOG a row, so clearing is checked on a table that has data.
		db.execSQL("INSERT INTO APPLOG (device_id) VALUES ('5f3a')");
		helper.clearTables(db);
		// sqlite_master lists schema objects, so no first row means neither table exists any more.
		Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE name IN ('APPSESSION', 'APPLOG')", null);
		assertFalse(tables.moveToFirst());
		tables.close();
		helper.close();
	}

	@Test
	public void aFloatColumnIsReadIntoAFloatField() {
		MatrixCursor row = new MatrixCursor(new String[] { "amount" });
		// 2.5 goes in as a Double, and 2.5 is exact as a float, so the assertion below can use a
		// zero delta.
		row.addRow(new Object[] { 2.5 });
		row.moveToFirst();
		Price price = (Price) Database.getObjectByCursor(null, Price.class, row);
		assertEquals(2.5f, price.amount, 0f);
	}
}

/*
 * Maps objects to SQLite rows and back through reflection, using class and field names as table
 * and column names. Reading builds a new instance and copies each declared field from the cursor
 * column of the same name, falling back to defaults from initializeField. Writing takes the
 * upper-cased simple class name as the table and turns public fields into one INSERT OR REPLACE
 * statement. Vector fields are stored element by element in their own tables, and referenced
 * SerializableObjectDb objects become foreign-key columns. saveData is the entry point for writing
 * one object or a Vector of them.
 */
package com.calnonix.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.calnonix.ws.SerializableObject;
import com.calnonix.ws.SerializableObjectDb;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Vector;

public class Database {






	/**
	 * Creates clase through its no-arg constructor and fills each declared field from the cursor's
	 * current row, so the cursor must already be positioned on a row. Returns null if the class
	 * cannot be instantiated.
	 */
	public static Object getObjectByCursor(SQLiteDatabase db, Class clase,
			Cursor c) {

		try {
			Object objeto = clase.newInstance();
			for (int i = 0; i < clase.getDeclaredFields().length; i++) {
				Field field = clase.getDeclaredFields()[i];
				Type tipo = field.getType();

				Class<?> clasePropiedad = (Class<?>) tipo;
				Object valorPropiedad = null;
				Integer indiceCol = -1;
				// Vector fields get no column lookup, so indiceCol stays -1 and the field keeps
				// whatever the constructor gave it.
				if (!clasePropiedad.isAssignableFrom(Vector.class)) {
					indiceCol = c.getColumnIndex(field.getName());

				}
				// A field with no matching column (getColumnIndex gives -1) is skipped the same
				// way.
				if (indiceCol > -1) {
					if (tipo.equals(String.class)
							|| tipo.equals(Integer.class)
							|| tipo.equals(Double.class)
							|| tipo.equals(Float.class)
							|| tipo.equals(Boolean.class)
							|| clasePropiedad.isEnum()) {
						if (tipo.equals(String.class)) {
							valorPropiedad = c.getString(indiceCol);
						} else if (tipo.equals(Integer.class)) {
							valorPropiedad = c.getInt(indiceCol);
						} else if (tipo.equals(Double.class)) {
							valorPropiedad = c.getDouble(indiceCol);
						} else if (tipo.equals(Float.class)) {
							valorPropiedad = c.getFloat(indiceCol);
						} else if (tipo.equals(Boolean.class)) {
							// Booleans are read from integer columns and only 1 counts as true, so
							// 0 and 2 both give false.
							valorPropiedad = (c.getInt(indiceCol) == 1);
						} else if (clasePropiedad.isEnum()) {
							// Enums are read as text and converted back through
							// objectCastingPrimitive.
							valorPropiedad = SerializableObject
									.objectCastingPrimitive(tipo,
											c.getString(indiceCol));

						} else {
							valorPropiedad = null;
						}
						// A null read, such as getString on a NULL column, is replaced by the
						// field's default. valorPropiedad stays null, so the set below does not
						// overwrite that default.
						if (valorPropiedad == null) {
							initializeField(objeto, field);
						}
						

	
					} else {
						// Any other field type gets a new empty instance instead of a value read
						// from the column.
						try {
							valorPropiedad = (clasePropiedad).newInstance();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						}
					}

				} 
				if (valorPropiedad != null) {
					try {
						field.set(objeto, valorPropiedad);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
			return (clase.cast(objeto));
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (InstantiationException e1) {
			e1.printStackTrace();
		}
		return null;
	}

	

	/**
	 * Writes one object, or each element of a Vector, and returns false for null input or a failed
	 * insert. Each object goes to the table named by its upper-cased simple class name, so a
	 * Cliente object goes to CLIENTE.
	 */
	public static Boolean saveData(SQLiteDatabase db, Object objetoDatos) {
		String sql = null;
		if (objetoDatos == null) {
			return false;
		} 
		else {
			Class<?> claseObjeto = objetoDatos.getClass();
			if (db != null) {
				try {
					if (objetoDatos instanceof Vector) {
						// The element class is looked up in the class mapping by the Vector's own
						// class, and each element is cast to it before the insert.
						Class<?> claseElementos = SerializableObject.getClassMappingByName(
								SerializableObject.getMapeosClases(), claseObjeto
								);
						for (int i = 0; i < ((Vector<?>) objetoDatos).size(); i++) {
							Object elemento = claseElementos.cast(((Vector<?>) objetoDatos)
									.get(i));
							Log.d(claseElementos.getName(),
									"Procesando: " + elemento.toString());
							boolean parada = insert(
									db,
									claseElementos.getSimpleName()
											.toUpperCase(), elemento) == -1;
							// Stops at the first element whose insert fails; rows written before
							// it stay in the table.
							if (parada)
								return false;
						}

					} else {
						String tableName = claseObjeto.getSimpleName()
								.toUpperCase();
						
						return (insert(db, tableName, objetoDatos) != -1);	
					}

				} catch (Exception e) {
					e.printStackTrace();
					Log.e(SerializableObject.class.getName(), "Fallo en el insert: "
							+ sql);
					return false;
				}
			}

		}

		return true;
	}

	

	/**
	 * Builds and runs one INSERT OR REPLACE statement from obj's public fields, inherited ones
	 * included, and returns 1 on success or -1 if execSQL throws. Because of OR REPLACE, a row
	 * that clashes on a unique or primary key is replaced rather than rejected.
	 */
	public static int insert(SQLiteDatabase db, String tableName, Object obj) {
		String strCampos = "";
		String strValues = "";
		

		for (int i = 0; i < obj.getClass().getFields().length; i++) {
			Field field = obj.getClass().getFields()[i];
			Type tipo = field.getType();
			Class<?> clasePropiedad = (Class<?>) tipo;
			Object valorAux = null;
			Object o = "";
			try {
				valorAux = field.get(obj);
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			}
			// Null fields are left out of the column list, so the table's column default applies
			// to them.
			if (valorAux == null) {
				continue;
			}
			
			// A Vector field adds no column to this statement. Each element is inserted
			// recursively into its element class's table, and those results are not checked.
			if (valorAux != null && valorAux instanceof Vector<?>) {

				Class<?> claseElementos = SerializableObject.getClassMappingByName(
						SerializableObject.getMapeosClases(), clasePropiedad);
				for (int iV = 0; iV < ((Vector<?>) valorAux).size(); iV++) {
					Object elemV = claseElementos.cast(((Vector<?>) valorAux)
							.get(iV));
					insert(db, claseElementos.getSimpleName().toUpperCase(),
							elemV);

				}
			} 
			else {
				

				if (SerializableObject.isPrimitiveType(clasePropiedad)) {
					try {
						o = field.get(obj);
						// Booleans become the quoted literals '1' or '0'.
						if (tipo.equals(Boolean.class)) {
							if (o == null) {
								o = "NULL";
							} else {
								if ((Boolean) o) {
									o = "'" + 1 + "'";
								} else {
									o = "'" + 0 + "'";
								}
							}

						} else if (tipo.equals(String.class)) {

							if (o != null) {

								// Single quotes are doubled to escape them inside the SQL literal,
								// so it's becomes 'it''s'.
								o = "'"
										+ o.toString().replaceAll("'", "''")
										+ "'";
							} else {
								o = "NULL";
							}
						}

					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
					
					// Puts a comma before every column and value after the first, which keeps the
					// two lists aligned.
					strCampos += strCampos != "" ? "," : "";
					strValues += strValues != "" ? "," : "";
					strCampos += field.getName();

					// Other primitive types, such as numbers, are added through toString without
					// quotes.
					if (o != null) {
						try {
							byte[] utf8Bytes = o.toString().getBytes("UTF8");
							strValues += new String(utf8Bytes, "UTF8");
						} catch (Exception e) {
							e.printStackTrace();
							strValues += "null";
						}

					} else {
						strValues += o;
					}

				} 
				else {
					
					
					try {
						Object objComplejo = field.get(obj);
						// Only referenced SerializableObjectDb objects are stored, as one column
						// for each primary-key field of the referenced class. Other complex fields
						// are left out.
						if (!(objComplejo instanceof Vector<?>)
								&& SerializableObjectDb.class								
								.isAssignableFrom(objComplejo.getClass())) {
							String[] campoPK = SerializableObject.getPrimaryKeyByClass(objComplejo.getClass());
							try {
								for (int iRef = 0; iRef < campoPK.length; iRef++) {
									// The column name is the referenced class's lower-cased simple
									// name, an underscore and the key field, so a Pais reference
									// with key id gives the column pais_id.
									String campoRef = objComplejo.getClass()
											.getSimpleName().toLowerCase()
											+ "_" + campoPK[iRef];
									Field fieldPK = objComplejo.getClass().getField(
											campoPK[iRef]);
									String valorCampoRef = fieldPK.get(
											objComplejo).toString();
									strCampos += strCampos != "" ? "," : "";
									strValues += strValues != "" ? "," : "";
									strCampos += campoRef;
									if (valorCampoRef != null) {
										try {
											byte[] utf8Bytes = valorCampoRef
													.toString().replaceAll("'", "''").getBytes("UTF8");
											strValues += "'"
													+ new String(utf8Bytes,
															"UTF8") + "'";
										} catch (Exception e) {
											e.printStackTrace();
											strValues += "null";
										}
									} else {
										strValues += "null";
									}
									System.out.println("aaaaa");
								}
							} catch (NoSuchFieldException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}

						}

					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
				

			}

		}
		try {
			// For example, a Cliente with nombre "Ana" and edad 30 gives INSERT OR REPLACE INTO
			// CLIENTE(nombre,edad) VALUES ('Ana',30), with columns in getFields order.
			String sql = "INSERT OR REPLACE INTO " + tableName + "(" + strCampos
					+ ") VALUES (" + strValues + ")";
			Log.d(obj.getClass().getName(), sql);
			db.execSQL(sql);
			return 1;
		} catch (Exception e) {
			Log.e(obj.getClass().getName(), "Fallo al insertar: INSERT OR REPLACE INTO " + tableName
					+ "(" + strCampos + ") VALUES (" + strValues + ")");
			Log.e(obj.getClass().getName(), e.getMessage());
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Sets one field to a default for its type: an empty string, zero for Integer, Double and
	 * Float, false for Boolean, or a new no-arg instance for other classes. Enum fields pass the
	 * first test but match no inner branch, so they are set to null. A failed construction also
	 * leaves null.
	 */
	public static void initializeField(Object obj, Field field) {

		Type tipo = field.getType();
		Class<?> clasePropiedad = (Class<?>) tipo;
		Object o = null;
		if (tipo.equals(String.class) || tipo.equals(Integer.class)
				|| tipo.equals(Double.class) || tipo.equals(Float.class)
				|| tipo.equals(Boolean.class) || clasePropiedad.isEnum()) {
			if (tipo.equals(String.class)) {
				o = new String();
			} else if (tipo.equals(Integer.class) ||
					tipo.equals(Double.class) ||
					tipo.equals(Float.class)) {
				// objectCastingPrimitive turns the int 0 into the field's own numeric type.
				o = SerializableObject.objectCastingPrimitive(tipo, 0);
			} else if (tipo.equals(Boolean.class)) {
				o = false;
			}
		} else {
			try {
				o = (clasePropiedad).newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}

		try {
			field.set(obj, o);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Resets each declared field of obj to the default that initializeField picks for its type.
	 */
	public static void initialize(Object obj) {
		for (int i = 0; i < obj.getClass().getDeclaredFields().length; i++) {
			Field field = obj.getClass().getDeclaredFields()[i];
			initializeField(obj, field);
		}
	}

}

package com.calnonix.ws;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the objects that util.Database stores in the app's own SQLite tables, with the static
 * helpers Database uses to map fields to columns: which field types are stored as plain values,
 * how a column value becomes a field value, the element class stored for a Vector field, and the
 * primary key of a referenced object.
 */
public abstract class SerializableObject {

	/**
	 * Element class of each Vector class that is stored, by the Vector class's name. Empty unless
	 * a mapping is added to it.
	 */
	private static final Map<String, Class<?>> mapeosClases = new HashMap<String, Class<?>>();

	/**
	 * The value converted to the given type: Integer, Long, Double, Float, Boolean, String or an
	 * enum (by constant name). Numbers are converted between number types, and strings are parsed
	 * (a Boolean from "1" or "true"). Returns null for a null value, a blank or unparsable string
	 * or an unknown enum name; a value of any other type is returned as it is.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object objectCastingPrimitive(Type type, Object value) {
		if (value == null || !(type instanceof Class)) {
			return value;
		}
		Class<?> clase = (Class<?>) type;

		if (clase.isInstance(value)) {
			return value;
		}

		if (clase.equals(String.class)) {
			return (value instanceof Enum) ? ((Enum<?>) value).name() : value.toString();
		}

		if (clase.isEnum()) {
			String name = (value instanceof Enum) ? ((Enum<?>) value).name() : value.toString().trim();
			try {
				return Enum.valueOf((Class<? extends Enum>) clase, name);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}

		if (clase.equals(Boolean.class) || clase.equals(boolean.class)) {
			if (value instanceof Number) {
				return ((Number) value).intValue() != 0;
			}
			String text = value.toString().trim();
			return text.equals("1") || text.equalsIgnoreCase("true");
		}

		Number number;
		if (value instanceof Number) {
			number = (Number) value;
		} else if (value instanceof Boolean) {
			number = ((Boolean) value) ? 1 : 0;
		} else {
			String text = value.toString().trim();
			if (text.length() == 0) {
				return null;
			}
			try {
				number = Double.valueOf(text);
			} catch (NumberFormatException e) {
				return null;
			}
		}

		if (clase.equals(Integer.class) || clase.equals(int.class)) {
			return number.intValue();
		} else if (clase.equals(Long.class) || clase.equals(long.class)) {
			// Parsed again so that long values beyond a double's precision stay exact.
			if (!(value instanceof Number) && !(value instanceof Boolean)) {
				try {
					return Long.valueOf(value.toString().trim());
				} catch (NumberFormatException e) {
					return number.longValue();
				}
			}
			return number.longValue();
		} else if (clase.equals(Double.class) || clase.equals(double.class)) {
			return number.doubleValue();
		} else if (clase.equals(Float.class) || clase.equals(float.class)) {
			return number.floatValue();
		}

		return value;
	}

	/**
	 * Whether a field of this type is stored as a plain column value: String, Integer, Long,
	 * Double, Float, Boolean and enums.
	 */
	public static boolean isPrimitiveType(Class<?> clase) {
		return clase.equals(String.class)
				|| clase.equals(Integer.class)
				|| clase.equals(Long.class)
				|| clase.equals(Double.class)
				|| clase.equals(Float.class)
				|| clase.equals(Boolean.class)
				|| clase.isEnum();
	}

	/**
	 * The element class stored for each Vector class, by the Vector class's name.
	 */
	public static Map<String, Class<?>> getMapeosClases() {
		return mapeosClases;
	}

	/**
	 * The element class mapped to a Vector class, or null when none is mapped.
	 */
	public static Class<?> getClassMappingByName(Map<String, Class<?>> mapeos, Class<?> clase) {
		if (mapeos == null || clase == null) {
			return null;
		}
		return mapeos.get(clase.getName());
	}

	/**
	 * Names of the primary key fields of a stored class: the values of its static String[] field
	 * PRIMARY_KEY when it declares one, else "id" when it has a public field id, else none.
	 */
	public static String[] getPrimaryKeyByClass(Class<?> clase) {
		try {
			Field primaryKey = clase.getField("PRIMARY_KEY");
			if (Modifier.isStatic(primaryKey.getModifiers()) && primaryKey.getType().equals(String[].class)) {
				String[] campos = (String[]) primaryKey.get(null);
				if (campos != null) {
					return campos;
				}
			}
		} catch (NoSuchFieldException e) {
			// No declared key: falls back to the id field.
		} catch (IllegalAccessException e) {
			// Not readable: falls back to the id field.
		}

		try {
			clase.getField("id");
			return new String[] { "id" };
		} catch (NoSuchFieldException e) {
			return new String[0];
		}
	}
}

package com.calnonix.ws;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the objects that util.Database stores in the app's own SQLite tables, with the static
 * helpers Database uses to map fields to columns.
 */
public abstract class SerializableObject {

	/**
	 * Element class of each Vector class that is stored, by the Vector class's name.
	 */
	private static final Map<String, Class<?>> mapeosClases = new HashMap<String, Class<?>>();

	/**
	 * The value as the given type: an enum constant by name, or a number type.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object objectCastingPrimitive(Type type, Object value) {
		Class<?> clase = (Class<?>) type;
		if (value == null || clase.isInstance(value)) {
			return value;
		}
		if (clase.isEnum()) {
			return Enum.valueOf((Class<? extends Enum>) clase, value.toString());
		}
		Double number = Double.valueOf(value.toString());
		if (clase.equals(Integer.class)) {
			return number.intValue();
		} else if (clase.equals(Float.class)) {
			return number.floatValue();
		}
		return number;
	}

	/**
	 * Whether a field of this type is stored as a plain column value.
	 */
	public static boolean isPrimitiveType(Class<?> clase) {
		return clase.equals(String.class) || clase.equals(Integer.class) || clase.equals(Long.class)
				|| clase.equals(Double.class) || clase.equals(Float.class) || clase.equals(Boolean.class)
				|| clase.isEnum();
	}

	public static Map<String, Class<?>> getMapeosClases() {
		return mapeosClases;
	}

	/**
	 * The element class mapped to a Vector class, or null when none is mapped.
	 */
	public static Class<?> getClassMappingByName(Map<String, Class<?>> mapeos, Class<?> clase) {
		return mapeos.get(clase.getName());
	}

	/**
	 * Names of the primary key fields of a stored class: its id.
	 */
	public static String[] getPrimaryKeyByClass(Class<?> clase) {
		return new String[] { "id" };
	}
}

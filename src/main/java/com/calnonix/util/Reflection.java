package com.calnonix.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;

/**
 * Copies a bean received from the server into a model object of the local database, field by
 * field, matching the public fields by name.
 */
public class Reflection {

	/**
	 * Copies into target every public field of source that target has under the same name, nulls
	 * included. A value whose type the target field cannot hold is converted when that is plain
	 * (an enum or any value to String, a String to an enum constant of that name, one number type
	 * to another); otherwise, and for static or final fields, the field is left as it was.
	 * 
	 * @param target object that receives the values
	 * @param source bean that gives them
	 * @return target
	 */
	public static Object copy(Object target, Object source) throws InvocationTargetException, IllegalAccessException, InstantiationException {
		if (target == null || source == null) {
			return target;
		}

		for (Field sourceField : source.getClass().getFields()) {
			if (Modifier.isStatic(sourceField.getModifiers())) {
				continue;
			}

			Field targetField;
			try {
				targetField = target.getClass().getField(sourceField.getName());
			} catch (NoSuchFieldException e) {
				continue;
			}
			if (Modifier.isStatic(targetField.getModifiers()) || Modifier.isFinal(targetField.getModifiers())) {
				continue;
			}

			Object value = sourceField.get(source);
			Class<?> type = targetField.getType();
			if (value == null) {
				if (!type.isPrimitive()) {
					targetField.set(target, null);
				}
				continue;
			}

			Object converted = convert(value, wrap(type));
			if (converted != null) {
				targetField.set(target, converted);
			}
		}

		return target;
	}

	/**
	 * Makes a new instance of the class through its no-argument constructor and copies source into
	 * it as {@link #copy(Object, Object)} does.
	 * 
	 * @param targetClass class of the model object, with a no-argument constructor
	 * @param source bean that gives the values
	 * @return the new object
	 * @throws InstantiationException when the class is abstract or has no no-argument constructor
	 * @throws InvocationTargetException when the constructor throws
	 */
	public static <T> T copy(Class<T> targetClass, Object source) throws InvocationTargetException, IllegalAccessException, InstantiationException {
		Constructor<T> constructor;
		try {
			constructor = targetClass.getDeclaredConstructor();
		} catch (NoSuchMethodException e) {
			throw new InstantiationException(targetClass.getName() + " has no no-argument constructor");
		}
		constructor.setAccessible(true);
		T target = constructor.newInstance();
		copy(target, source);
		return target;
	}

	/**
	 * The value as an instance of type, or null when it cannot be converted.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(Object value, Class<?> type) {
		if (type.isInstance(value)) {
			return value;
		}
		if (type == String.class) {
			return (value instanceof Enum) ? ((Enum<?>) value).name() : value.toString();
		}
		if (type.isEnum() && value instanceof String) {
			try {
				return Enum.valueOf((Class<? extends Enum>) type, (String) value);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		if (value instanceof Number) {
			Number number = (Number) value;
			if (type == Integer.class) {
				return number.intValue();
			} else if (type == Long.class) {
				return number.longValue();
			} else if (type == Double.class) {
				return number.doubleValue();
			} else if (type == Float.class) {
				return number.floatValue();
			} else if (type == Short.class) {
				return number.shortValue();
			} else if (type == Byte.class) {
				return number.byteValue();
			}
		}
		return null;
	}

	/**
	 * The wrapper class of a primitive type, or the type itself.
	 */
	private static Class<?> wrap(Class<?> type) {
		if (!type.isPrimitive()) {
			return type;
		} else if (type == int.class) {
			return Integer.class;
		} else if (type == long.class) {
			return Long.class;
		} else if (type == double.class) {
			return Double.class;
		} else if (type == float.class) {
			return Float.class;
		} else if (type == boolean.class) {
			return Boolean.class;
		} else if (type == short.class) {
			return Short.class;
		} else if (type == byte.class) {
			return Byte.class;
		} else if (type == char.class) {
			return Character.class;
		}
		return type;
	}
}

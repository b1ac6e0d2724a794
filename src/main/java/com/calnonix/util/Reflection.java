package com.calnonix.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

/**
 * Copies a bean received from the server into a model object of the local database, field by
 * field, matching the public fields by name.
 */
public class Reflection {

	/**
	 * Copies into target every public field of source that target has under the same name, nulls
	 * included.
	 */
	public static Object copy(Object target, Object source) throws InvocationTargetException, IllegalAccessException, InstantiationException {
		for (Field sourceField : source.getClass().getFields()) {
			try {
				target.getClass().getField(sourceField.getName()).set(target, sourceField.get(source));
			} catch (NoSuchFieldException e) {
				// The model keeps no such column.
			}
		}
		return target;
	}

	/**
	 * A new instance of the class, made with its no-argument constructor, with source copied into
	 * it.
	 */
	public static <T> T copy(Class<T> targetClass, Object source) throws InvocationTargetException, IllegalAccessException, InstantiationException {
		T target = targetClass.newInstance();
		copy(target, source);
		return target;
	}
}

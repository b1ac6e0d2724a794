package com.calnonix.util;

public class Text {

	/**
	 * Permite verificar si la cadena es vacia
	 */
	public static Boolean isEmpty(String text) {

		// Whitespace-only text and the literal word "null" also count as empty.
		if (text == null || "".equals(text.trim()) || "null".equals(text.trim())) {
			return true;
		} else {
			return false;
		}

	}
}

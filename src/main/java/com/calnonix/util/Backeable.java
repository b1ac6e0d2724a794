/*
 * Declares one method, onBack, which returns a boolean to its caller.
 */
package com.calnonix.util;

public interface Backeable {
	
	
	
	
	public boolean onBack();

}

/*
 * Abstract subtype of SerializableObject that adds no members.
 */
package com.calnonix.ws;

public abstract class SerializableObjectDb extends SerializableObject  {
	
}

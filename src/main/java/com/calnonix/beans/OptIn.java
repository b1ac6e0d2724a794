/*
 * Serializable data holder that adds an opt-in's title, text, image and typography to the fields
 * inherited from Bellspush.
 */
package com.calnonix.beans;

import java.io.Serializable;

public class OptIn extends Bellspush implements Serializable {
	
	public Integer id_optin;
	public String optin_title;
	public String optin_text;
	public String optin_image;
	public String optin_tipografy;

}

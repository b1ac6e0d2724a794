/*
 * Serializable record of one push whose public fields are set directly, with status, like and
 * blocked holding enum constants rather than text; being Serializable, a whole push can travel
 * inside an Intent or Bundle.
 */
package com.calnonix.beans;

import com.calnonix.beans.enums.EnumMessagesStatus.status;
import com.calnonix.beans.enums.EnumResponse.response;

import java.io.Serializable;

/**
 * A push as the server sends it, with the columns of db.model.BellsPush.
 */
public class Bellspush implements Serializable {

	public Integer id_push;
	/**
	 * Integer fields are boxed and may be null; unboxing a null one throws NullPointerException.
	 */
	public Integer id_client;
	public Integer id_user;
	public String country_code;
	public String number;
	public String subject;
	public String message;
	public String received;
	public status status;
	public String sent;
	public String handset_delivered;
	public String read_confirmed;
	public String avatar;
	public String image;
	public String reply;
	public response like;
	public response blocked;
	public Integer id_reply;
	public Integer id_plan;
	public Integer id_aplication;
	public String idsms;
	public String ip;
	public Integer important;
}

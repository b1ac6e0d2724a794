/*
 * Serializable record of one company with public fields only. Reflection.copy moves it into
 * db.model.Client by matching field names, so a field here reaches a column only where the model
 * declares one with the same name and type.
 */
package com.calnonix.beans;

import java.io.Serializable;

/**
 * A company as the server sends it.
 */
public class Client implements Serializable {

	public Integer id_client;
	public Integer id_father;
	public Integer id_currency;
	public String company_name;
	public String name;
	public String middle_name;
	public String last_name;
	public String about;
	public String address;
	public String city;
	public String country;
	public String country_code;
	public String phone;
	public String email;
	public String website;
	public String avatar;
	public String image;
	public String back_color;
	public String back_image;
	public String tipografy;
	public String message;
	public String status;
	public String opt_in;
	public String response;
	public String balance;
	public String balance_push;
	public String hlr_rate;
	public String id_card;
	public String date;
	public String expire;
	public String payment_form;
	public String payment_type;
	public String plan;
	public String profile;
	public String token;
	public String user;
	public String web_password;

	/**
	 * The model declares none of these three counters, so Reflection.copy skips them and they are
	 * not stored locally.
	 */
	public Integer notifications;
	public Integer chats_unread;
	public Integer last_id_push_received;
}

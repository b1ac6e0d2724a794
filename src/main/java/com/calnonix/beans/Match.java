/*
 * Plain data holder for a match record; every field is public, and only notifications, a primitive
 * int, starts at 0 rather than null.
 */
package com.calnonix.beans;

public class Match {
	
	public Integer id_match;
	public Integer id_user;
	public Integer id_client;
	public Integer count;
	public int notifications;
	public String status;
	public String country_code;
	public String phone_number;
	public String mcc_mnc;
	public String last_push;
	public String registered;
	public String otp;

}

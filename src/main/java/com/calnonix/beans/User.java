/*
 * Plain data holder for a user's profile, device and session fields, with public fields and no
 * validation; os holds one EnumOS.os value, Android or IOS, or null when unset.
 */
package com.calnonix.beans;

import com.calnonix.beans.enums.EnumOS;

public class User {
	
	public Integer id_user;
	public String name;
	public String last_name;
	public String middle_name;
	public String number;
	public String id_device;
	public String status;
	public String token;
	public String email;
	public String country_name;
	public String country_code;
	public String created;
	public String id_sim;
	public String last_idpush;
	public String nickname;
	public String last_bellpush_client;
	public EnumOS.os os;
	public String last_bellpush;

}

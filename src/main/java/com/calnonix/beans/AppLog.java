package com.calnonix.beans;

/**
 * A row of table APPLOG: the phone's registration, used to log in again at the next start.
 */
public class AppLog {

	public Integer id;
	public String device_id;
	public String device_number;
	public String device_phone;
	public String session_token;
	public String reg_id;

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	public void setDevice_number(String device_number) {
		this.device_number = device_number;
	}

	public void setSession_token(String session_token) {
		this.session_token = session_token;
	}
}

/*
 * Plain data holder for one chat message, with the Origin labels that mark which side sent it. The
 * four-argument constructor stamps the send time; the empty one leaves every field null for code
 * that fills the fields directly.
 */
package com.calnonix.beans;

import com.calnonix.constants.AppConstants;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatMessage {

	public Integer messageId;
	public String origin;
	public Integer from;
	public Integer to;
	public String message;
	public String sent;
	public String delivered;
	public String read;
	
	public ChatMessage(String origin, Integer from, Integer to, String message) {
		this.origin = origin;
		this.from = from;
		this.to = to;
		this.message = message;
		
		// sent gets the current local time in AppConstants.DATE_FORMAT, while delivered and read
		// start null until something sets them.
		SimpleDateFormat sdf = new SimpleDateFormat(AppConstants.DATE_FORMAT);
		this.sent = sdf.format(new Date());
		this.delivered = null;
		this.read = null;
	}
	
	public ChatMessage() {
		
	}
	
	/**
	 * The labels "User" and "Client" are the exact origin strings that ChatMessageCtrl compares
	 * against and writes into its SQL, so renaming them breaks those matches.
	 */
	public enum Origin {
		USER("User"),
		CLIENT("Client");
		
		private String origin;
		
		Origin(String origin) {
			this.origin = origin;
		}
		
		public String getOrigin() {
			return origin;
		}
	}
	

	@Override
	public String toString() {
		return "ChatMessage{" +
				"messageId=" + messageId +
				", origin='" + origin + '\'' +
				", from=" + from +
				", to=" + to +
				", message='" + message + '\'' +
				", sent='" + sent + '\'' +
				", delivered='" + delivered + '\'' +
				", read='" + read + '\'' +
				'}';
	}
	
}

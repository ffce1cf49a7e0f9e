package com.callevik.quizonline.model;

public class Message {
	public static final int TYPE_REGULAR = 1;
	public static final int TYPE_ALERT = 2;
	public static final int TYPE_SYSTEM = 3;
	//player
	public String login;
	//the message itself
	public String text;
	//answer interval in seconds, formatted for display
	public String sInterval;
	//type of the message
	public int type;
	
	public int questionId;

	//a constructor of an incoming message
	public Message(String login, int interval, String message, int type, int questionId) {
		//who sent the message
		this.login = login;
		//the message text
		text = message;
		this.type = type;
		this.questionId = questionId;

	// -1 marks a message with no answer interval.
	if (interval != -1){

			// Interval is in milliseconds, e.g. 2500 shows as " (2.5)".
			sInterval = " (" + interval/1000f + ")";					
		} else {
			sInterval="";
		}
	}	
}

package com.callevik.quizonline.model;

public class Ignore {
	/**
	 * Login of the player this ignore state applies to.
	 */
	public String login;
	public int ignore;
	
	//constructor
	public Ignore(String login, int ignore){
		//login of the player
		this.login = login;
		//ignore state
		this.ignore = ignore;
	}

}

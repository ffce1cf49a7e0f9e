package com.callevik.quizonline.model;

import java.util.Date;

/**
 * A player as the server sends it; Gson reads and writes the fields, so their names are the JSON
 * names.
 */
public class Player {
	private String login;
	private int points;
	private int position;
	private String gravatarMail;
	//1 for a fast-registered (demo) player
	private int isDemo;
	private Date lastDate;
	private Date regDate;
	private String city;
	private String name;

	public Player(String login, int points, int position) {
		this.login = login;
		this.points = points;
		this.position = position;
	}

	public String getLogin() {
		return login;
	}

	public int getPoints() {
		return points;
	}

	public int getPosition() {
		return position;
	}

	public String getGravatarMail() {
		return gravatarMail;
	}

	public void setGravatarMail(String gravatarMail) {
		this.gravatarMail = gravatarMail;
	}

	public int getIsDemo() {
		return isDemo;
	}

	public Date getLastDate() {
		return lastDate;
	}

	public Date getRegDate() {
		return regDate;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}

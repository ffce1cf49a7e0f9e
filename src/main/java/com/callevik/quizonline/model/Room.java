package com.callevik.quizonline.model;

/**
 * A game room as the server lists it; the field names are the JSON names.
 */
public class Room {
	private int id;
	//Protocol.LANGUAGE_EN or Protocol.LANGUAGE_RU
	private int language;
	private int playersCount;

	public int getId() {
		return id;
	}

	public int getLanguage() {
		return language;
	}

	public int getPlayersCount() {
		return playersCount;
	}
}

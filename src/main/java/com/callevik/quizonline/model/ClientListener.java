/*
 * Callbacks run on ClientHandler's reading thread, one call per registered listener, for parsed
 * server messages; JSON payloads arrive already decoded.
 */
package com.callevik.quizonline.model;

import java.util.List;

public interface ClientListener {
	/**
	 * objparam holds the ranked players with ranks counting from 1, then the local player last.
	 */
	void OnPlayersList(ClientEvent event);
	void onLoginAck(ClientEvent event);
	void onRegisterAck(ClientEvent event);
	void onRequestAck(ClientEvent event);
	void onMessageQuestion(ClientEvent event);
	void onMessage(ClientEvent event);
	void onMessageTip(ClientEvent event);
	void onRegisterFastAck(ClientEvent event);
	void onLeaderBoard(List<Player> playerList);
	void onHOF(List<Player> playerList);
	void onSuggestQuestionACK(ClientEvent event);
	void onChangePasswordACK(ClientEvent event);
	void onScores(List<Player> playerList);
	void onRoomList(List<Room> roomList);
	void onRoomInfo(List<Player> playerList);
	void onPlayerInfo(Player player);
	void onUpdatePlayer(int result);
	void onEnterRoom(int result);
}

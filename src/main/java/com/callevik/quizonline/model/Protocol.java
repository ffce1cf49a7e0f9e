package com.callevik.quizonline.model;

/**
 * Command numbers and result codes shared with the server; each value is on the wire, so none may
 * be renumbered.
 */
public class Protocol {

	
	//connect Client
	public final static int HELLO = 1;
	//confirm connected
	public static final int HELLO_ACK = 2;
	//user log in
	public final static int LOGIN = 3;
	//confirm user log in
	public final static int LOGIN_ACK = 4;
	//request server stats
	public final static int GET_SERVER_STATS = 5;
	//server stats reply
	public final static int GET_SERVER_STATS_ACK = 6;
	//chat message from the user
	public final static int MESSAGE = 7;
	//chat message broadcast to the room
	public final static int MESSAGE_BROADCAST = 8;
	//list of players
	public final static int PLAYERS_LIST = 9;
	//ping from client to server
	public final static int PING = 10;
	//user register in server
	public final static int REGISTER = 11;
	//user successfully registered at server
	public final static int REGISTER_OK = 12;
	//email already exists
	public final static int REGISTER_EMAIL_EXISTS = 13;
	//login/user already registered
	public final static int REGISTER_LOGIN_EXISTS = 14;
	//password reminder request
	public final static int REQEST_PASSWORD = 15;
	//wrong email when requesting the password
	public final static int REQEST_PASSWORD_WRONG_EMAIL = 16;
	//password request ok
	public final static int REQEST_PASSWORD_OK = 17;
	//registration result
	public final static int REGISTER_ACK = 18;
	//password request result
	public final static int REQEST_PASSWORD_ACK = 19;
	//action of writing to db failed
	public final static int DB_ERROR = 20;
	//user is wrongly logged in (password/login wrong)
	public final static int LOGIN_INVALID = 21;
	//ok to log in
	public final static int LOGIN_OK = 22;
	//enter the game
	public final static int ENTER_GAME = 23;
	//russian language
	public final static int LANGUAGE_RU = 24;
	//english language
	public final static int LANGUAGE_EN = 25;
	//getting questions from server
	public final static int MESSAGE_QUESTION = 26;
	//notify players that a new game is starting
	public final static int MESSAGE_QUESTION_NEW_GAME_STARTS = 27;
	//notify players that we are waiting
	public final static int MESSAGE_QUESTION_WAITING = 28;
	//notify players that a new question is starting
	public final static int MESSAGE_QUESTION_NEW_QESTION_STARTS = 29;
	//notify players about a new question
	public final static int MESSAGE_QUESTION_NEW_QESTION = 30;
	//notify players that a user has connected
	public final static int MESSAGE_PLAYER_CONNECT = 31;
	//notify players that a user has disconnected
	public final static int MESSAGE_PLAYER_DISCONNECT = 32;
	//notify players that the question has been answered correctly
	public final static int MESSAGE_RIGHT_ANSWER = 33;
	//server message broadcast to the room
	public final static int MESSAGE_BROADCAST_SERVER = 34;
	//tip for the current question
	public final static int MESSAGE_TIP = 35;
	//login with an old client version
	public final static int LOGIN_OLD_VERSION = 36;
	//login while the server is rebooting
	public final static int LOGIN_SERVER_REBOOT = 37;
	//user suggested a question
	public final static int SUGGEST_QUESTION = 38;
	//user trophy
	public final static int TROPHY_3_IN_ROW = 39;
	//user trophy
	public final static int TROPHY_5_IN_ROW = 40;
	//user trophy
	public final static int TROPHY_7_IN_ROW = 41;
	//user trophy
	public final static int TROPHY_WIN = 42;
	//user got out
	public final static int EXIT_ROOM = 43;
	//relogin required
	public final static int RELOGIN = 44;
	//player won
	public final static int MESSAGE_PLAYER_WIN = 45;
	//user leaderboard
	public final static int LEADERBOARD = 46;
	//user leaderboard
	public final static int LEADERBOARD_ACK = 47;
	//suggested question
	public final static int SUGGEST_QUESTION_ACK = 48;
	//user change password
	public final static int CHANGE_PASSWORD = 49;
	//user change password complete
	public final static int CHANGE_PASSWORD_ACK = 50;
	//scores request
	public final static int GET_SCORES = 51;
	//demo limit reached
	public final static int LOGIN_DEMO_CONSTRAINT = 52;
	//reg as fast
	public final static int REGISTER_FAST = 53;
	//fast register complete
	public final static int REGISTER_FAST_ACK = 54;
	//user registered as fast
	public final static int LOGIN_OK_FAST_REG = 55;
	//report a bad question
	public final static int BAD_QUESTION = 56;
	//hall of fame
	public final static int HALL_OF_FAME = 57;
	//list of rooms
	public final static int ROOMS_LIST = 58;
	//leaderboard as json
	public final static int LEADERBOARD_JSON = 59;
	//hall of fame as json
	public final static int HALL_OF_FAME_JSON = 60;
	//update player data
	public final static int UPDATE_PLAYER = 61;
	//scores as json
	public final static int GET_SCORES_JSON = 62;
	//user get info about a room
	public final static int ROOM_INFO = 63;
	//user enter a room
	public final static int ENTER_ROOM = 64;
	//entering a room complete
	public final static int ENTER_ROOM_OK = 65;
	//entering a room is not possible, room is full
	public final static int ENTER_ROOM_FULL = 66;
	//player updated
	public final static int UPDATE_PLAYER_OK = 67;
	//player update failed
	public final static int UPDATE_PLAYER_ERROR = 68;
	//user requests information about player
	public final static int PLAYER_INFO = 69;
	//field delimiter
	public final static String DELIMETER = "||";

}

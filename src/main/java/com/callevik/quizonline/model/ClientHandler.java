package com.callevik.quizonline.model;

import com.callevik.quizonline.utils.QuizLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//// This class runs in a separate Thread and keeps reading
//// messages from the Server in a loop (see "run()").
//// It handles the network connection itself, parses incoming
//// messages and turns them into events for all ClientListeners
public class ClientHandler implements Runnable {
	// an executor that sends outgoing data on a separate Thread
	private ExecutorService executorService = Executors.newSingleThreadExecutor();
	// a reader to allow reading data from a Server
	private BufferedReader in;
	// a writer to allow writing data to a Server
	private PrintWriter out;
	// the Socket connected to a Server
	private Socket clientSocket;
	// a boolean to "markup" if this class still keeps the Thread up and running
	public boolean running;

	// listeners notified about messages from the Server
	public List<ClientListener> listenerList;
	// listeners notified about connection events
	private List<ClientConnectionListener> connectionListenerList;
	
	// a constructor of the class
	public ClientHandler(Socket clSocket,
 List<ClientConnectionListener>  connectionListeners,  List<ClientListener> clientListeners) {
		// initializing reading and writing interface
		// (including exceptions possible)
		try {
			in = new BufferedReader(new InputStreamReader(clSocket.getInputStream()));
			// Autoflush is on, so each println in sendData reaches the socket without an explicit
			// flush.
			out = new PrintWriter(clSocket.getOutputStream(), true);
			// storing current socket
			clientSocket = clSocket;
			// markup the life cycle of the Thread (which is still going)
			running = true;
		} catch (IOException e) {
		}
		// use a thread-safe list when no listeners are given
		listenerList = clientListeners;
		// Only a null list is replaced; a list passed in is used as given and shared with the
		// caller.
		if(clientListeners ==  null){
			listenerList = new CopyOnWriteArrayList<>();
		}
		
		// Not null-checked, unlike listenerList; run() and getRELOGIN() iterate it, so a null here
		// fails on disconnect or relogin.
		connectionListenerList = connectionListeners;
	};
	
	// the main loop: while running it keeps reading
	// new incoming messages from the server
	@Override
	public void run() {
		// Both the null-line and the exception branch leave the while loop from inside the try; a
		// line that fails to parse ends it too, so the cleanup below runs.
			while(running)
			// trying to read
			try {
				// string read from the server
				String inputString = in.readLine();
				// a null string means the connection is closed
				if (inputString != null){
					QuizLog.d("get:  " + inputString);
					// parsing this string to classify it.
					parse(inputString);
				} else {
					QuizLog.d("Disconnect, reason: null string");
					// readLine() returns null at end of stream, so the server closed the
					// connection.
					break;
				}
			} catch (IOException | RuntimeException ex) {
				QuizLog.d("Disconnect, reason: "  + ex.getLocalizedMessage());
				break;
			}
		// the connection is gone, clean up
		try {
			//close connection (Socket)
			clientSocket.close();
			//close the reader
			in.close();
			//close the writer
			out.close();
		} catch (IOException e1) {
		}
		//notify every connection listener about the disconnection
		for (ClientConnectionListener listener : connectionListenerList) {
			// Called on the reader thread after the streams are closed, so listeners must not send
			// through this handler.
			listener.onDisconnect();	
		}
	}
	
	//send data to server
	public void sendData(final String data) {	
		// All writes go through one single-thread executor, so messages leave in the order
		// sendData was called and callers never block on the socket.
		executorService.execute(new Runnable() {
			@Override
			public void run() 
			{
				//log the sent data without passwords
				QuizLog.d("send: " + maskSecrets(data));
				//asynchronously, a message is sent to the server
				out.println(data);
			}
		});	
	}
	
	//hides the payload of messages that carry passwords
	private static String maskSecrets(String data) {
		// Matches the command number followed by the delimiter, so a command such as 30 is not
		// mistaken for 3; the whole payload after the first delimiter is masked.
		if (data.startsWith(Protocol.LOGIN + Protocol.DELIMETER)
				|| data.startsWith(Protocol.REGISTER + Protocol.DELIMETER)
				|| data.startsWith(Protocol.CHANGE_PASSWORD + Protocol.DELIMETER)) {
			// Keeps only the command, e.g. "3||bob||pw||5||0" is logged as "3||***".
			return data.substring(0, data.indexOf(Protocol.DELIMETER)) + Protocol.DELIMETER + "***";
		}
		return data;
	}
	
	//this function classifies network messages and dispatches them
	//to the functions that turn them into events
	//for listeners in other classes
	private void parse(String inputString) {
		// StringTokenizer treats every character of DELIMETER as a separator, so "||" splits on
		// each '|' and skips empty tokens; a field that contains '|' or is empty shifts every
		// later field.
		StringTokenizer tokenizer = new StringTokenizer(inputString, Protocol.DELIMETER);
		//the first token is the command
		int command;
		try {
			// A line whose first token is missing or not a number is dropped silently; an unknown
			// number falls through the switch with no effect.
			command = Integer.parseInt(tokenizer.nextToken());
			} catch (Exception e) { return; } 
			//classification by switch
			switch (command) 
			{
			//chat message
				case Protocol.MESSAGE_BROADCAST:
					// Tokens are read left to right, so argument order here is the wire order; a
					// missing field throws NoSuchElementException, which is not caught here and
					// ends the read loop in run(), which then closes the connection.
					getMESSAGE_BROADCAST(tokenizer.nextToken(), Integer.parseInt(tokenizer.nextToken()), tokenizer.nextToken());
					break;
					
				case Protocol.MESSAGE_BROADCAST_SERVER:
				getMESSAGE_BROADCAST_SERVER(Integer.parseInt(tokenizer.nextToken()), tokenizer.nextToken(), tokenizer.nextToken(), Integer.parseInt(tokenizer.nextToken()));
					break;
					
				case Protocol.LEADERBOARD_JSON:	
				getLEADERBOARD_JSON(tokenizer.nextToken());
					break;
					
				case Protocol.HALL_OF_FAME_JSON:	
					getHALL_OF_FAME_JSON(tokenizer.nextToken());
					break;
					
				case Protocol.LOGIN_ACK:	
					getLOGIN_ACK(Integer.parseInt(tokenizer.nextToken()), tokenizer.nextToken());
					break;
					
				case Protocol.PLAYERS_LIST:	
					// The whole raw line is passed on because getPLAYERS_LIST re-tokenizes it and
					// skips the command itself.
					getPLAYERS_LIST(inputString);
					break;
					
				case Protocol.REGISTER_ACK:	
					getREGISTER_ACK(Integer.parseInt(tokenizer.nextToken()));
					break;
					
				case Protocol.REQEST_PASSWORD_ACK:	
					getREQUEST_PASSWORD_ACK(Integer.parseInt(tokenizer.nextToken()));
					break;
					
				case Protocol.MESSAGE_QUESTION:	
					getMessageQuestion(Integer.parseInt(tokenizer.nextToken()), tokenizer.nextToken());
					break;
					
				case Protocol.MESSAGE_TIP:	
				getMESSAGE_TIP(tokenizer.nextToken());
					break;
					
				case Protocol.SUGGEST_QUESTION_ACK:	
					getSUGGEST_QUESTION_ACK();
					break;
					
				case Protocol.ROOMS_LIST:	
					getROOM_LIST(tokenizer.nextToken());
					break;
					
				case Protocol.ROOM_INFO:	
				getROOM_INFO(tokenizer.nextToken());
					break;
					
				case Protocol.GET_SCORES_JSON:	
					getGET_SCORES(tokenizer.nextToken());
					break;

				case Protocol.RELOGIN:	
				getRELOGIN();
					break;
					
				case Protocol.REGISTER_FAST_ACK:	
					getREGISTER_FAST_ACK(tokenizer.nextToken());
					break;
					
				case Protocol.UPDATE_PLAYER:	
					getUPDATE_PLAYER(Integer.parseInt(tokenizer.nextToken()));
					break;

				case Protocol.CHANGE_PASSWORD_ACK:	
					getCHANGE_PASSWORD_ACK();
					break;				
					
				case Protocol.PLAYER_INFO:	
					getPLAYER_INFO(tokenizer.nextToken());
					break;
					
				case Protocol.ENTER_ROOM:	
					getENTER_ROOM(Integer.parseInt(tokenizer.nextToken()));
					break;
			}
	}
	
	//send log in message
		public void sendLOGIN(String login, String password, int version, int demo) {
			// Field order login, password, version, demo is the wire format; a '|' inside login or
			// password would break the server's split.
			sendData(Protocol.LOGIN + Protocol.DELIMETER + login +
					Protocol.DELIMETER + password + Protocol.DELIMETER + version + Protocol.DELIMETER + demo);
		}

		//sending register message
		public void sendREGISTER(String login, String password, String email) {
			sendData(Protocol.REGISTER + Protocol.DELIMETER + login + Protocol.DELIMETER + password + 
					Protocol.DELIMETER + email);	
		}
		
		//send regular chat message
		public void sendMESSAGE(String message) {
			sendData(Protocol.MESSAGE + Protocol.DELIMETER + message);
		}
		
		//send request for a password reminder
		public void sendREQUEST_PASSWORD(String email) {
			sendData(Protocol.REQEST_PASSWORD + Protocol.DELIMETER + email);
		}
		
		//enter the game
		public void sendENTER_GAME(int language) {
			sendData(Protocol.ENTER_GAME + Protocol.DELIMETER + language);		
		
		}
		
		//suggest a question to the game
		public void sendSUGGEST_QUESTION(String question, String answer, int language) {			
			sendData(Protocol.SUGGEST_QUESTION + Protocol.DELIMETER + question + Protocol.DELIMETER + answer +
					Protocol.DELIMETER + language);		
		
		}
		
		//send message to leave the room
		public void sendEXIT_ROOM() {
			// Appending "" turns the int command into its decimal string with no fields.
			sendData(Protocol.EXIT_ROOM + "");
		}
		
		//send request for the leaderboard
		public void sendLEADERBOARD(String procedure, String month) {			
			sendData(Protocol.LEADERBOARD_JSON + Protocol.DELIMETER + procedure + Protocol.DELIMETER + month);		
		
		}
		
		//store new password
		public void sendCHANGE_PASSWORD(String password, String confirmPassword) {
			// Only the first password is sent; confirmPassword is not used here.
			sendData(Protocol.CHANGE_PASSWORD + Protocol.DELIMETER + password);
		}
		
		//get information regarding score from server
		public void sendGET_SCORES() {
			sendData(Protocol.GET_SCORES_JSON + "");
		}
		
		//message to register as "fast"
		public void sendREGISTER_FAST(String login) {	
			sendData(Protocol.REGISTER_FAST + Protocol.DELIMETER + login);	
			}	
		
		//sending "bad question"
		public void sendBAD_QUESTION(int questionId) {			
			sendData(Protocol.BAD_QUESTION + Protocol.DELIMETER + questionId);		
		}
		
		//request the hall of fame for a year
		public void sendGET_HALL_OF_FAME(int year) {			
			sendData(Protocol.HALL_OF_FAME_JSON + Protocol.DELIMETER + year);		
		}
		
		//request the rooms list
		public void sendROOMS_LIST() {
			sendData(Protocol.ROOMS_LIST + "");
		}
		
		//request information regarding a room
		public void sendROOM_INFO(int roomId) {			
			sendData(Protocol.ROOM_INFO + Protocol.DELIMETER + roomId);		
		}
		
		//request to enter a room
		public void sendENTER_ROOM(int roomId) {			
			sendData(Protocol.ENTER_ROOM + Protocol.DELIMETER + roomId);		
		}
		
		//request information regarding a player
		public void sendPLAYER_INFO(String login) {			
			sendData(Protocol.PLAYER_INFO + Protocol.DELIMETER + login);		
		}
		
		//sending info to server about entity (player)
		public void sendUPDATE_PLAYER(Player player) {
			//create object to use json
			Gson gson = new Gson();
			//using json to convert information to string
		    String playerAsString = gson.toJson(player);
		    //send the string
			sendData(Protocol.UPDATE_PLAYER + Protocol.DELIMETER + playerAsString);		
		}
		
	//chat message broadcast to all players
	public void getMESSAGE_BROADCAST(String login, int interval, String message) {
		ClientEvent event = new ClientEvent(this);
		//who
		event.stringparam1=login;
		//message itself
		event.stringparam2=message;
		//how long time
		event.intparam1=interval;
		
		// -1 in intparam3 marks a player chat message, since it has no question id.
		event.intparam3 = -1;
			//notify listeners
			for (ClientListener listener : listenerList) {
			listener.onMessage(event);	
		}	
	}
	//server message broadcast to all players
	public void getMESSAGE_BROADCAST_SERVER(int type, String login, String message, int questionID) {
		ClientEvent event = new ClientEvent(this);
		if (type == Protocol.MESSAGE_RIGHT_ANSWER){
			//who
			event.stringparam1=login;
			//message itself
			event.stringparam2=message;
		} else {
			//other server messages carry the text in the login field
			event.stringparam1="Server";
			// For types other than MESSAGE_RIGHT_ANSWER the text arrives in the second field.
			event.stringparam2=login;
		}
		
		// -1 in intparam1 marks that a server message has no answer interval, matching the check
		// in Message.
		event.intparam1=-1;
		//message type
		event.intparam2= type;
		//question the message refers to
		event.intparam3 = questionID;
		//notify listeners
		for (ClientListener listener : listenerList) {
			listener.onMessage(event);	
					
		}		
	}
	//players list of the room
	public void getPLAYERS_LIST(String message) {
		List<Player> list = new ArrayList<Player>();
		//split the message from the server
		StringTokenizer tokenizer = new StringTokenizer(message, Protocol.DELIMETER);	
		//skip the command
		tokenizer.nextToken();
		//number of ranked players
		int count = Integer.parseInt(tokenizer.nextToken());

				// Ranked players are numbered from 1 in the order received, e.g. count 2 gives
				// ranks 1 and 2.
				for (int i=0;i<count;i++) {
				list.add(
						new Player(//login
							tokenizer.nextToken(),
								//score
							Integer.parseInt(tokenizer.nextToken()),
												//rank
								i+1));			
	}
// local player
	list.add(
			new Player(				
					tokenizer.nextToken(),
				Integer.parseInt(tokenizer.nextToken()),					
					Integer.parseInt(tokenizer.nextToken())));
	
	ClientEvent event = new ClientEvent(this);
	event.objparam = list;
	
	for (ClientListener listener : listenerList) {
	listener.OnPlayersList(event);
}
		
	}
	
	//log in result from the server
	public void getLOGIN_ACK(int result, String login) {	
		//creating an event for the listeners
		ClientEvent event = new ClientEvent(this);
		//status result for logging into the server
		event.intparam1=result;
		//login name
		event.stringparam1=login;
		
		//notify listeners
		for (ClientListener listener : listenerList) {
			listener.onLoginAck(event);
	}
	
	}
	
	//register result from the server
	public void getREGISTER_ACK(int result) {
		//creating an event for the listeners
		ClientEvent event = new ClientEvent(this);
		//status result for registering into the server
		event.intparam1=result;
		
		for (ClientListener listener : listenerList) {
			listener.onRegisterAck(event);
}		
	}
	
	//password request result from the server
	public void getREQUEST_PASSWORD_ACK(int result) {
		//creating an event for the listeners
		ClientEvent event = new ClientEvent(this);
		//status result for the password request
		event.intparam1=result;
		for (ClientListener listener : listenerList) {
			listener.onRequestAck(event);
		}
		
	}
	
	//question message from the server
	public void getMessageQuestion(int type, String message) {
		ClientEvent event = new ClientEvent(this);
		event.intparam1=type;
		event.stringparam1=message;
		for (ClientListener listener : listenerList) {
			listener.onMessageQuestion(event);
		}	
	}
	
	//tip for the current question
	public void getMESSAGE_TIP(String tip) {
		ClientEvent event = new ClientEvent(this);
		//strip the trailing letter count in parentheses
		int startLetterCountIndex = tip.lastIndexOf("(");
		// Cuts from the last '(' on, e.g. "Paris (5)" becomes "Paris "; a tip with no '(' gives -1
		// and substring throws.
		event.stringparam1=tip.substring(0, startLetterCountIndex);
				
		for (ClientListener listener : listenerList) {
			listener.onMessageTip(event);
}		
	}
	
	public  void getRELOGIN() {
				ClientEvent event = new ClientEvent(this);
				for (ClientConnectionListener listener : connectionListenerList) {
					listener.onRelogin(event);
			}
	}

	
	//leaderboard received as json
	private void getLEADERBOARD_JSON(String json) {	
		
		 Type collectionType = new TypeToken<List<Player>>(){}.getType();
		 Gson gson = new Gson();
		 List<Player> players = gson.fromJson(json, collectionType);	
		for (ClientListener listener : listenerList) {
			listener.onLeaderBoard(players);
		}
	}
	
	//room information received as json
	private void getROOM_INFO(String json) {	
		
		 Type collectionType = new TypeToken<List<Player>>(){}.getType();
		 Gson gson = new Gson();
		 List<Player> players = gson.fromJson(json, collectionType);	
		for (ClientListener listener : listenerList) {
			listener.onRoomInfo(players);
		}
		
	}
	
	//player information received as json
	private void getPLAYER_INFO(String json){
		// Player info dates arrive in this day-first pattern; the other JSON handlers use a
		// default Gson.
		Gson gson = new GsonBuilder().setDateFormat("dd.MM.yyyy HH:mm:ss")
				  .create();
		 Player player = gson.fromJson(json,  Player.class);	
		for (ClientListener listener : listenerList) {
			listener.onPlayerInfo(player);
		}
	}

	//hall of fame received as json
	private void getHALL_OF_FAME_JSON(String json) {	
		
		 Type collectionType = new TypeToken<List<Player>>(){}.getType();
		 Gson gson = new Gson();
		 List<Player> players = gson.fromJson(json, collectionType);	
		for (ClientListener listener : listenerList) {
			listener.onHOF(players);
		}
		
	}
	
	//rooms list received as json
	private void getROOM_LIST(String json) {	
		
		 Type collectionType = new TypeToken<List<Room>>(){}.getType();
		 Gson gson = new Gson();
		 // fromJson returns null for an empty string, and the sort below would then throw.
		 List<Room> rooms = gson.fromJson(json, collectionType);
		 
		 //sorting it by id
		 Collections.sort(rooms, new Comparator<Room>() {
			  @Override
			  public int compare(final Room object1, final Room object2) {
			    // Subtraction is fine while ids stay well inside int range; large opposite-signed
			    // ids would overflow and misorder.
			    return object1.getId()-object2.getId();
			  }
		});
		 
		for (ClientListener listener : listenerList) {
			listener.onRoomList(rooms);
		}
		
	}	


	//suggested question confirmed by the server
	private void getSUGGEST_QUESTION_ACK() {	
		ClientEvent event = new ClientEvent(this);
		
		for (ClientListener listener : listenerList) {
			listener.onSuggestQuestionACK(event);
		}
	}
	
	//password change confirmed by the server
	private void getCHANGE_PASSWORD_ACK() {	
		ClientEvent event = new ClientEvent(this);
		
		for (ClientListener listener : listenerList) {
			listener.onChangePasswordACK(event);
		}
	}
	
	//scores received as json
	private void getGET_SCORES(String json) {	
		QuizLog.d("get scores: " + json);
		Type collectionType = new TypeToken<List<Player>>(){}.getType();
		 Gson gson = new Gson();
		 List<Player> players = gson.fromJson(json, collectionType);
		 	for (ClientListener listener : listenerList) {
				listener.onScores(players);
			}
	}
	
	//fast registration result
	private void getREGISTER_FAST_ACK(String login) {		
		ClientEvent event = new ClientEvent(this);
		event.stringparam1=login;
		
		for (ClientListener listener : listenerList) {
					listener.onRegisterFastAck(event);
		}
	}
	
	//result of entering a room
	private void getENTER_ROOM(int result) {	
		for (ClientListener listener : listenerList) {	
			listener.onEnterRoom(result);
					}
	}
	
	//result of updating the player
	private void getUPDATE_PLAYER(int result) {	
		for (ClientListener listener : listenerList) {	
			listener.onUpdatePlayer(result);
					}
	}
	
	//add a listener, replacing any listener of the same class
		public void addClientListener(ClientListener listener) {
			// Removing by index without stepping back skips the element that slides into slot i,
			// so only one match per pass is sure to go.
			for (int i=0; i< listenerList.size(); i++){
				// Compares by class name, so at most one listener per concrete class is kept, and
				// the new one replaces the old.
				if (listenerList.get(i).getClass().getName().equals(listener.getClass().getName())){
					listenerList.remove(i);
				}				
			}
			listenerList.add(listener);
		}
			//stop the Thread
			public void stop() { 
				// Only read between lines, so the loop keeps waiting in readLine() until a line
				// arrives or the socket fails.
				running = false;
			}
			
}

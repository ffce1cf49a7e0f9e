/*
 * Checks ClientHandler end to end over a loopback socket. The test plays the server through a
 * PrintWriter, the handler reads on its own thread, and proxy listeners put each callback into a
 * blocking queue that receive() takes from. Most tests write protocol lines and check the callback
 * name and the ClientEvent, list or value it carried. The last two read what the handler writes
 * and what it reports when the socket ends or a line is short.
 */
package com.callevik.quizonline;

import com.callevik.quizonline.model.ClientConnectionListener;
import com.callevik.quizonline.model.ClientEvent;
import com.callevik.quizonline.model.ClientHandler;
import com.callevik.quizonline.model.ClientListener;
import com.callevik.quizonline.model.Player;
import com.callevik.quizonline.model.Room;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** How ClientHandler turns each server line into listener calls, over a real socket. */
public class ClientHandlerTest {
	/**
	 * The handler's reader thread fills this and the test thread drains it, hence a blocking
	 * queue; each entry holds the callback's name and its first argument, or null when there was
	 * none.
	 */
	private final LinkedBlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
	private ServerSocket serverSocket;
	private Socket peer;
	private PrintWriter server;
	private ClientHandler handler;

	private <T> T recorder(Class<T> type) {
		// Answers equals by identity, so each proxy stays a distinct list member; every interface
		// call is recorded and returns null.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			if (method.getDeclaringClass() == Object.class) {
				return method.getName().equals("equals") ? proxy == args[0] : System.identityHashCode(proxy);
			}
			calls.add(new Object[] {method.getName(), args == null ? null : args[0]});
			return null;
		}));
	}

	@Before
	public void connect() throws IOException {
		// Port 0 lets the system pick a free port; the client's connect completes through the
		// listen backlog, so calling accept afterwards on the same thread does not hang.
		serverSocket = new ServerSocket(0);
		Socket socket = new Socket("127.0.0.1", serverSocket.getLocalPort());
		peer = serverSocket.accept();
		// Autoflush sends each println to the handler at once.
		server = new PrintWriter(peer.getOutputStream(), true);
		List<ClientListener> listeners = new ArrayList<>(Collections.singletonList(recorder(ClientListener.class)));
		List<ClientConnectionListener> connectionListeners = Collections.singletonList(recorder(ClientConnectionListener.class));
		handler = new ClientHandler(socket, connectionListeners, listeners);
		new Thread(handler).start();
	}

	@After
	public void close() throws IOException {
		peer.close();
		serverSocket.close();
	}

	/** Sends the line and returns the one event it caused, checking the callback's name. */
	@SuppressWarnings("unchecked")
	private <T> T receive(String line, String callback) throws InterruptedException {
		server.println(line);
		// Waits up to five seconds; if no callback comes, call is null and the next line fails
		// with a NullPointerException.
		Object[] call = calls.poll(5, TimeUnit.SECONDS);
		assertEquals(callback, call[0]);
		return (T) call[1];
	}

	@Test
	public void chatAndGameLines() throws InterruptedException {
		ClientEvent chat = receive("8||bob||2500||Hello there", "onMessage");
		assertEquals("bob", chat.stringparam1);
		assertEquals("Hello there", chat.stringparam2);
		assertEquals(2500, chat.intparam1);
		// intparam3 stays -1 on a chat line, while a game line fills it from its last field, 7
		// below.
		assertEquals(-1, chat.intparam3);

		ClientEvent right = receive("34||33||bob||Paris||7", "onMessage");
		assertEquals("bob", right.stringparam1);
		assertEquals("Paris", right.stringparam2);
		assertEquals(33, right.intparam2);
		assertEquals(7, right.intparam3);
		assertEquals(-1, right.intparam1);

		// For type 31 the handler puts "Server" first and the login second, the shape that
		// GameRulesTest's server() helper copies.
		ClientEvent joined = receive("34||31||carol||-||-1", "onMessage");
		assertEquals("Server", joined.stringparam1);
		assertEquals("carol", joined.stringparam2);

		ClientEvent question = receive("26||30||What is the capital of France?", "onMessageQuestion");
		assertEquals(30, question.intparam1);
		assertEquals("What is the capital of France?", question.stringparam1);

		// The tip's trailing "(5)" is cut off, and only the mask reaches the listener.
		assertEquals("P*r**", ((ClientEvent) receive("35||P*r**(5)", "onMessageTip")).stringparam1);

		// Logins and points come in pairs, and positions are numbered 1, 2, 3 in the order given,
		// so the third pair has 1 point and position 3.
		List<Player> players = (List<Player>) ((ClientEvent) receive("9||2||bob||3||carol||2||alice||1||3", "OnPlayersList")).objparam;
		assertEquals(3, players.size());
		assertEquals("carol", players.get(1).getLogin());
		assertEquals(2, players.get(1).getPosition());
		assertEquals("alice", players.get(2).getLogin());
		assertEquals(1, players.get(2).getPoints());
		assertEquals(3, players.get(2).getPosition());
	}

	@Test
	public void acknowledgements() throws InterruptedException {
		ClientEvent login = receive("4||22||Alice", "onLoginAck");
		assertEquals(22, login.intparam1);
		assertEquals("Alice", login.stringparam1);
		assertEquals(14, ((ClientEvent) receive("18||14", "onRegisterAck")).intparam1);
		assertEquals(16, ((ClientEvent) receive("19||16", "onRequestAck")).intparam1);
		assertEquals("guest7", ((ClientEvent) receive("54||guest7", "onRegisterFastAck")).stringparam1);
		receive("48", "onSuggestQuestionACK");
		receive("50", "onChangePasswordACK");
		assertEquals(66, (int) (Integer) receive("64||66", "onEnterRoom"));
		assertEquals(67, (int) (Integer) receive("61||67", "onUpdatePlayer"));
		// unknown and malformed lines are dropped and reading goes on
		server.println("99||whatever");
		server.println("hello");
		// Getting onRelogin as the very next call proves that the two lines above caused no
		// callback and did not stop the reader.
		receive("44", "onRelogin");
	}

	@Test
	public void jsonLines() throws InterruptedException {
		List<Room> rooms = receive("58||[{\"id\":3,\"language\":25,\"playersCount\":2},{\"id\":1,\"language\":24,\"playersCount\":0}]", "onRoomList");
		// The room with id 1 comes first, although the JSON lists id 3 first.
		assertEquals(1, rooms.get(0).getId());
		assertEquals(24, rooms.get(0).getLanguage());
		assertEquals(3, rooms.get(1).getId());
		assertEquals(2, rooms.get(1).getPlayersCount());

		String players = "[{\"login\":\"bob\",\"points\":4,\"position\":1,\"gravatarMail\":\"b@mail.example\"}]";
		assertEquals("b@mail.example", ((List<Player>) receive("63||" + players, "onRoomInfo")).get(0).getGravatarMail());
		assertEquals(4, ((List<Player>) receive("62||" + players, "onScores")).get(0).getPoints());
		assertEquals("bob", ((List<Player>) receive("59||" + players, "onLeaderBoard")).get(0).getLogin());
		assertEquals(1, ((List<Player>) receive("60||" + players, "onHOF")).get(0).getPosition());

		// Dates are read day first, then month: 05.03 becomes the fifth of March, as the checks
		// below confirm.
		Player player = receive("69||{\"login\":\"bob\",\"isDemo\":1,\"city\":\"Oslo\",\"name\":\"Bob\","
				+ "\"lastDate\":\"05.03.2024 10:20:30\",\"regDate\":\"01.02.2023 00:00:00\"}", "onPlayerInfo");
		assertEquals(1, player.getIsDemo());
		assertEquals("Oslo", player.getCity());
		Calendar last = Calendar.getInstance();
		last.setTime(player.getLastDate());
		assertEquals(5, last.get(Calendar.DAY_OF_MONTH));
		assertEquals(Calendar.MARCH, last.get(Calendar.MONTH));
		assertEquals(20, last.get(Calendar.MINUTE));
	}

	@Test
	public void sendsFieldsInWireOrderAndReportsTheEnd() throws Exception {
		handler.sendLOGIN("bob", "pw", 5, 0);
		handler.sendSUGGEST_QUESTION("Why?", "Because", 25);
		BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()));
		// Fields go out in argument order, joined by "||", with one command per line.
		assertEquals("3||bob||pw||5||0", in.readLine());
		assertEquals("38||Why?||Because||25", in.readLine());

		peer.close();
		// After the close, the println in receive has nowhere to go and PrintWriter raises no
		// error, so the call seen is the handler's disconnect report, with a null argument.
		assertNull(receive("-", "onDisconnect"));
	}

	@Test
	public void aLineMissingAFieldClosesTheConnection() throws Exception {
		// The login acknowledgement lacks its name field; the handler reports a disconnect and
		// closes its socket, so the server end then reads end of stream.
		assertNull(receive("4||22", "onDisconnect"));
		assertNull(new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine());
	}
}

/*
 * Drives the Game fragment directly with hand-built ClientEvents shaped like ClientHandler's
 * output, after a login and a GameActivity built with a voice language extra. The tests cover
 * hiding a blocked player's chat while server notices still show, the 300-message limit and what
 * the list adapter is told, the position badge and the interval text of a Message. They also check
 * TipView's opening letters, read through reflection, and how the messages adapter lays out and
 * recycles each message type.
 */
package com.callevik.quizonline;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.callevik.quizonline.model.ClientEvent;
import com.callevik.quizonline.model.Message;
import com.callevik.quizonline.model.Player;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the game screen rests on, fed the events ClientHandler makes. */
public class GameRulesTest extends QuizTestBase {
	private Game game;

	@Before
	public void openGame() throws IOException {
		logIn("vera", "secret1");
		Intent intent = new Intent(app, GameActivity.class).putExtra("VOICE_SEARCH_LANGUAGE", "en-US");
		GameActivity activity = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
		// The game screen is the first fragment the activity holds.
		game = (Game) activity.getSupportFragmentManager().getFragments().get(0);
	}

	private void chat(String login, String text) {
		ClientEvent event = new ClientEvent(this);
		event.stringparam1 = login;
		event.stringparam2 = text;
		// The interval is in milliseconds, and intparam3 is -1, matching how ClientHandler fills a
		// chat line in ClientHandlerTest's first case.
		event.intparam1 = 1200;
		event.intparam3 = -1;
		game.onMessage(event);
		waitFor("ui", () -> true);
	}

	private void server(int type, String login, String text, int questionId) {
		ClientEvent event = new ClientEvent(this);
		// Type 33 keeps the player's login and answer; any other type names "Server" as sender and
		// moves the login into stringparam2, as ClientHandler does for type 31.
		event.stringparam1 = type == 33 ? login : "Server";
		event.stringparam2 = type == 33 ? text : login;
		event.intparam1 = -1;
		event.intparam2 = type;
		event.intparam3 = questionId;
		game.onMessage(event);
		waitFor("ui", () -> true);
	}

	private Message last() {
		return game.messagesList.get(game.messagesList.size() - 1);
	}

	@Test
	public void blockedChatIsHiddenButServerMessagesShow() {
		// what the list is told, as "+position" for an insert and "-position" for a removal
		List<String> told = new ArrayList<>();
		// Only inserts and removals are recorded, and those are what this test checks among the
		// adapter's notifications.
		game.messagesAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onItemRangeInserted(int start, int count) {
				told.add("+" + start);
			}

			@Override
			public void onItemRangeRemoved(int start, int count) {
				told.add("-" + start);
			}
		});
		// The stored key is upper-cased (BLOCK_PETE), so the lower-case login on the chat line
		// below is caught too.
		game.blockUser("Pete");
		assertEquals(1, app.getSharedPreferences("QUIZ_PREFS", 0).getInt("BLOCK_PETE", 0));
		chat("pete", "spam");
		assertTrue(game.messagesList.isEmpty());

		server(31, "pete", "-", -1);
		// Exactly one insert, at 0: the hidden chat line sent no notification at all.
		assertEquals("[+0]", told.toString());
		assertEquals("pete " + game.getString(R.string.connect), last().text);
		assertEquals(Message.TYPE_SYSTEM, last().type);
		server(33, "pete", "Paris", 4);
		assertEquals("Paris " + game.getString(R.string.rightAnswer), last().text);
		assertEquals(Message.TYPE_ALERT, last().type);
		assertEquals(4, last().questionId);
		server(45, "pete", "-", -1);
		assertEquals(Message.TYPE_ALERT, last().type);
		server(32, "pete", "-", -1);
		assertEquals("pete " + game.getString(R.string.disconnect), last().text);

		// the ignore list's save writes 0, and the player is heard again
		app.getSharedPreferences("QUIZ_PREFS", 0).edit().putInt("BLOCK_PETE", 0).commit();
		// The changed preference takes effect only once loadSettings reads it again.
		game.loadSettings();
		chat("pete", "hello");
		assertEquals("hello", last().text);
		assertEquals(Message.TYPE_REGULAR, last().type);

		for (int i = 0; i < 300; i++) {
			chat("zed", "line " + i);
		}
		// Five messages were in the list before the loop, so 305 lines were added and the five
		// oldest dropped; once the list is full, each new line removes position 0 and inserts at
		// 299.
		assertEquals(300, game.messagesList.size());
		assertEquals("line 0", game.messagesList.get(0).text);
		assertEquals("[-0, +299]", told.subList(told.size() - 2, told.size()).toString());
		// a blocked player's line at the limit drops nothing
		game.blockUser("zed");
		chat("zed", "spam");
		assertEquals(300, game.messagesList.size());
		assertEquals("line 0", game.messagesList.get(0).text);
	}

	private void players(Player... list) {
		ClientEvent event = new ClientEvent(this);
		ArrayList<Player> players = new ArrayList<>();
		for (Player p : list) {
			players.add(p);
		}
		event.objparam = players;
		game.OnPlayersList(event);
		waitFor("ui", () -> true);
	}

	@Test
	public void positionBadgeShowsOnlyWhenTwoPlayersChangePlace() {
		TextView badge = (TextView) game.getView().findViewById(R.id.game_position);
		// The first list, with the same player entered twice at position 3, leaves the badge
		// hidden.
		players(new Player("wes", 3, 1), new Player("vera", 1, 3), new Player("vera", 1, 3));
		assertEquals(View.GONE, badge.getVisibility());

		players(new Player("wes", 3, 1), new Player("vera", 1, 2));
		assertEquals(View.VISIBLE, badge.getVisibility());
		// After that player moves from 3 to 2, the badge reads "2 (-2)" in the game_position
		// format; a click hides it once a second of main-looper time has passed.
		assertEquals(String.format(game.getString(R.string.game_position), "2 (-2)"), badge.getText().toString());
		badge.performClick();
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(View.GONE, badge.getVisibility());

		// The same places as in the list before hide the badge, and swapping the two players shows
		// "1 (1)".
		players(new Player("wes", 3, 1), new Player("vera", 2, 2));
		assertEquals(View.GONE, badge.getVisibility());
		players(new Player("wes", 3, 2), new Player("vera", 4, 1));
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals(String.format(game.getString(R.string.game_position), "1 (1)"), badge.getText().toString());
	}

	@Test
	public void messageIntervalIsShownInSeconds() {
		// The interval is given in milliseconds and shown in seconds, so 2500 becomes " (2.5)"; -1
		// gives no text at all.
		assertEquals(" (2.5)", new Message("a", 2500, "x", 1, -1).sInterval);
		assertEquals("", new Message("a", -1, "x", 3, -1).sInterval);
	}

	/** What each square shows: an open letter, or '_' for a closed one. */
	private static String shown(TipView tip) throws Exception {
		// Reads TipView's private letters list, and each holder's letter and isReverse fields, by
		// name, so renaming any of them breaks this helper.
		Field lettersField = TipView.class.getDeclaredField("letters");
		lettersField.setAccessible(true);
		StringBuilder shown = new StringBuilder();
		for (Object holder : (List<?>) lettersField.get(tip)) {
			Field letter = holder.getClass().getDeclaredField("letter");
			Field open = holder.getClass().getDeclaredField("isReverse");
			letter.setAccessible(true);
			open.setAccessible(true);
			shown.append(open.getBoolean(holder) ? letter.get(holder) : "_");
		}
		return shown.toString();
	}

	@Test
	public void tipViewOpensLettersAsTipsArrive() throws Exception {
		TipView tip = (TipView) game.getView().findViewById(R.id.tipview);
		tip.setText("*****");
		assertEquals("_____", shown(tip));
		tip.setText("P****");
		// The P is only shown open after a wait, so it is polled for rather than read at once.
		waitFor("flip", () -> {
			try {
				return shown(tip).equals("P____");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		tip.setText("Pa***");
		tip.setText("");
		// An empty text leaves no squares at all.
		assertEquals("", shown(tip));
		// a row that arrives with open letters shows them
		tip.setText("N** ***k");
		// The space comes out as a space, so its square counts as open.
		assertEquals("N__ ___k", shown(tip));
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private View bind(RecyclerView.Adapter adapter, int position) {
		RecyclerView parent = (RecyclerView) game.getView().findViewById(R.id.rvMessages);
		// Creates and binds a holder by hand, outside any layout pass, so each position's view can
		// be inspected on its own.
		RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
		adapter.onBindViewHolder(holder, position);
		return holder.itemView;
	}

	@Test
	@SuppressWarnings({"rawtypes", "unchecked"})
	public void messageAdapterLaysOutEachTypeAndVotesOnce() {
		server(31, "wes", "-", -1);
		server(33, "wes", "Paris", 9);
		game.messagesList.add(new Message("wes", 2500, "Paris", 1, -1));
		chat("wes", "hi");
		server(45, "wes", "-", -1);
		// Positions are: 0 the join notice, 1 the right answer for question 9, 2 a stored answer
		// with a 2500 ms interval, 3 a chat line and 4 the type-45 alert.
		RecyclerView.Adapter adapter = game.messagesAdapter;

		View system = bind(adapter, 0);
		assertNull(system.findViewById(R.id.txtChatLogin));

		View right = bind(adapter, 1);
		TextView rightText = (TextView) right.findViewById(R.id.txtMessage);
		// The right answer is red and bold and carries the bad-question button.
		assertEquals(Color.RED, rightText.getCurrentTextColor());
		assertEquals(Typeface.BOLD, rightText.getTypeface().getStyle());
		View vote = right.findViewById(R.id.btnBadQuestion);
		assertEquals(View.VISIBLE, vote.getVisibility());

		View answer = bind(adapter, 2);
		assertEquals("wes (2.5)", ((TextView) answer.findViewById(R.id.txtChatLogin)).getText().toString());
		View plain = bind(adapter, 3);
		assertEquals("wes", ((TextView) plain.findViewById(R.id.txtChatLogin)).getText().toString());
		assertEquals(View.GONE, plain.findViewById(R.id.btnBadQuestion).getVisibility());

		// a holder that showed the button and is reused for the win message hides it
		RecyclerView.ViewHolder reused = adapter.onCreateViewHolder((RecyclerView) game.getView().findViewById(R.id.rvMessages), Message.TYPE_ALERT);
		adapter.onBindViewHolder(reused, 1);
		assertEquals(View.VISIBLE, reused.itemView.findViewById(R.id.btnBadQuestion).getVisibility());
		adapter.onBindViewHolder(reused, 4);
		assertEquals(View.GONE, reused.itemView.findViewById(R.id.btnBadQuestion).getVisibility());

		vote.performClick();
		assertEquals(View.GONE, vote.getVisibility());
		assertEquals(game.getString(R.string.vote), ShadowToast.getTextOfLatestToast());
		// A vote sets the message's questionId to -1, and a fresh bind then keeps the button
		// hidden, so each question can be voted on only once.
		assertEquals(-1, game.messagesList.get(1).questionId);
		assertFalse(bind(adapter, 1).findViewById(R.id.btnBadQuestion).getVisibility() == View.VISIBLE);
	}
}

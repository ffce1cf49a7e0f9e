/*
 * Robolectric tests of the main menu's room list against the game server. The first test logs in
 * and waits for three rooms. It checks their rows and menu items, opens the players dialog of the
 * second room, and joins it; joining must start GameActivity with Russian voice search. The second
 * test fills the third room with two raw protocol clients first. Pressing join then gives the
 * room-full toast on each try and starts no activity.
 */
package com.callevik.quizonline;

import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.callevik.quizonline.model.Player;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RoomsTest extends QuizTestBase {

	private Dialog tapRoom(ListView rooms, int position) {
		// Clearing earlier dialogs means only the dialog opened by this tap can satisfy the wait,
		// not a stale one.
		ShadowDialog.reset();
		// getChildAt counts only the rows on screen, so the position must belong to a row that is
		// already laid out.
		rooms.performItemClick(rooms.getChildAt(position), position, 0);
		waitFor("players dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static String row(ListView list, int position, int id) {
		// A new row view comes from the adapter, so the text is what the adapter gives for that
		// position whether or not the list has drawn it.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void roomsListJoinsARoomAndOpensTheGame() throws IOException {
		MainMenu menu = logIn("jack", "secret1");
		ListView rooms = (ListView) menu.findViewById(R.id.rooms_list);
		// The adapter fills only when the room list arrives from the server, so no row is read
		// before all three are counted.
		waitFor("rooms", () -> rooms.getAdapter().getCount() == 3);
		assertEquals("Room#1", row(rooms, 0, R.id.room_item_title));
		assertEquals("Room#2", row(rooms, 1, R.id.room_item_title));
		assertTrue(row(rooms, 1, R.id.room_item_subtitle).endsWith(menu.getString(R.string.russian)));
		Menu options = menu.navigationMenu;
		assertTrue(options.findItem(R.id.itemRefresh).isVisible());
		assertFalse(options.findItem(R.id.itemSave).isVisible());

		// Position 1 is Room#2, the Russian room, which is why the game intent below carries
		// ru-RU.
		Dialog players = tapRoom(rooms, 1);
		ListView list = (ListView) players.findViewById(R.id.listScores);
		assertEquals("Bot", ((Player) list.getAdapter().getItem(0)).getLogin());
		assertDrawnReadable(players, list.getChildAt(0).findViewById(R.id.player_item_login));
		assertEquals(menu.getString(R.string.close), ((TextView) players.findViewById(R.id.btndlgcancel)).getText().toString());
		players.findViewById(R.id.btndlgok).performClick();
		Intent game = waitForStartedActivity(menu, GameActivity.class);
		assertEquals("ru-RU", game.getStringExtra("VOICE_SEARCH_LANGUAGE"));
		waitFor("dialog closed", () -> !players.isShowing());
	}

	@Test
	public void fullRoomRefusesAndAllowsAnotherTry() throws IOException {
		MainMenu menu = logIn("kate", "secret1");
		Wire[] others = new Wire[2];
		for (int i = 0; i < 2; i++) {
			registerAccount("player" + i, "secret1", "p" + i + "@mail.example");
			others[i] = new Wire(server.getPort());
			// Logs in over the line protocol with fields joined by "||"; the next send asks to
			// enter room 3, and the "64||65" reply is the acceptance.
			others[i].send("3||player" + i + "||secret1||1||0");
			others[i].send("64||3");
			assertEquals("64||65", others[i].expect("64||"));
		}
		ListView rooms = (ListView) menu.findViewById(R.id.rooms_list);
		waitFor("rooms", () -> rooms.getAdapter().getCount() == 3);
		Dialog players = tapRoom(rooms, 2);
		ListView list = (ListView) players.findViewById(R.id.listScores);
		// The room shows only the two raw clients, which fill it, so kate's join below must be
		// refused.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("player0", ((Player) list.getAdapter().getItem(0)).getLogin());

		for (int attempt = 0; attempt < 2; attempt++) {
			// Resetting before each click keeps the wait from being satisfied by the previous
			// attempt's toast.
			ShadowToast.reset();
			players.findViewById(R.id.btndlgok).performClick();
			waitFor("room full", () -> menu.getString(R.string.room_fool).equals(ShadowToast.getTextOfLatestToast()));
		}
		// Neither refused attempt may have started the game.
		assertEquals(null, org.robolectric.Shadows.shadowOf(menu).getNextStartedActivity());
		for (Wire other : others) {
			other.close();
		}
	}
}

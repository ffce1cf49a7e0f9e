/*
 * Runs the app's connection handling against the server QuizTestBase provides. It covers the first
 * line a new connection sends, reconnecting and logging in again after the server drops the link,
 * the same player logging in from a second connection, and the server going away for good.
 */
package com.callevik.quizonline;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class ConnectionTest extends QuizTestBase {

	@Test
	public void pingerPingsTheServer() throws IOException {
		try (ServerSocket fake = new ServerSocket(0)) {
			QuizConfig.serverPort = fake.getLocalPort();
			app.connectServer();
			try (Socket socket = fake.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				// The first line the app writes after connecting must be "10".
				assertEquals("10", in.readLine());
			}
		}
	}

	@Test
	public void droppedConnectionReconnectsAndLogsInAgain() throws IOException {
		MainMenu menu = logIn("hank", "secret1");
		ProgressBar progress = (ProgressBar) menu.findViewById(R.id.roomsListProgress);
		waitFor("rooms", () -> progress.getVisibility() == View.INVISIBLE);
		Object before = app.clientHandler;

		// Clears earlier toasts, so the wait below can only be met by the toast from the new
		// connection.
		ShadowToast.reset();
		server.dropConnections();
		waitFor("reconnect", () -> menu.getString(R.string.connectionEstablished).equals(ShadowToast.getTextOfLatestToast()));
		assertNotSame(before, app.clientHandler);

		// the stand-in answers only a logged-in player; asked again until the new LOGIN is through
		int[] polls = {0};
		waitFor("rooms after reconnect", () -> {
			// Refresh is pressed on the first check and every 25th one after it (checks 0, 25, 50
			// and so on), and each press must show the progress bar again; the checks in between
			// only look.
			if (polls[0]++ % 25 == 0) {
				menu.onOptionsItemSelected(new RoboMenuItem(R.id.itemRefresh));
				assertEquals(View.VISIBLE, progress.getVisibility());
			}
			return progress.getVisibility() == View.INVISIBLE;
		});
	}

	@Test
	public void loginElsewhereShowsReloginAndLeaves() throws IOException {
		MainMenu menu = logIn("ivy", "secret1");
		try (Wire other = new Wire(server.getPort())) {
			other.send("3||ivy||secret1||1||0");
			// The second connection's login is acknowledged; only then does the test wait for the
			// first screen's relogin dialog.
			other.expect("4||22");
			waitForDialog(menu.getString(R.string.relogin));
		}
		assertTrue(BaseActivity.EXITING_TO_ROOT);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("leaving", menu::isFinishing);
	}

	@Test
	public void serverGoneForGoodShowsConnectionLost() throws IOException {
		MainMenu menu = logIn("judy", "secret1");
		server.stop();
		// five tries, ten seconds apart
		waitFor("connection lost", 60, () -> menu.getString(R.string.connectionLost).equals(dialogText()));
		// Confirming the dialog must finish the menu.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("leaving", menu::isFinishing);
	}
}

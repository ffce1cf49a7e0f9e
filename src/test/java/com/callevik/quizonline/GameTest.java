/*
 * Plays whole rounds through the UI against the server QuizTestBase provides. play() logs in,
 * joins the first room from the Rooms list and builds the GameActivity whose start it caught;
 * joinAs() brings in a second player over a raw Wire. The tests send answers by button, Enter key,
 * repeat, emoticon and voice. They also check the position badge and scores dialog, the tutorial
 * holding back the block chooser, vibration and sound, and leaving the room by Back, after which
 * the listeners are released.
 */
package com.callevik.quizonline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.callevik.quizonline.model.Message;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GameTest extends QuizTestBase {
	private ActivityController<GameActivity> controller;
	private GameActivity activity;
	private Game game;

	/** Logs in, joins English room 1 from the Rooms page and opens the game it starts. */
	private Game play(String login) throws IOException {
		MainMenu menu = logIn(login, "secret1");
		ListView rooms = (ListView) menu.findViewById(R.id.rooms_list);
		// Three rooms must be listed before the first one is clicked, and the OK in its players
		// dialog starts the game.
		waitFor("rooms", () -> rooms.getAdapter().getCount() == 3);
		rooms.performItemClick(rooms.getChildAt(0), 0, 0);
		waitFor("players dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.btndlgok).performClick();
		// The menu only requests the activity; the test builds it itself from the caught intent.
		Intent intent = waitForStartedActivity(menu, GameActivity.class);
		controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
		activity = controller.get();
		game = (Game) activity.getSupportFragmentManager().getFragments().get(0);
		waitFor("question", () -> text(R.id.txtQeustion).startsWith("What is the capital"));
		return game;
	}

	private String text(int id) {
		return ((TextView) game.getView().findViewById(id)).getText().toString();
	}

	private EditText edit() {
		return (EditText) game.getView().findViewById(R.id.editMessage);
	}

	private Message waitForMessage(String text) {
		// A one-element array lets the lambda keep its match; later matches overwrite earlier
		// ones, so the newest message with this text is returned.
		Message[] found = new Message[1];
		waitFor("message " + text, () -> {
			for (Message m : game.messagesList) {
				if (m.text.equals(text)) {
					found[0] = m;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private Wire joinAs(String login) throws IOException {
		registerAccount(login, "secret1", login + "@mail.example");
		Wire other = new Wire(server.getPort());
		// Logs the second player in, enters room 1, then waits for the question line, which shows
		// that the player is in the room.
		other.send("3||" + login + "||secret1||1||0");
		other.send("64||1");
		other.expect("26||30");
		return other;
	}

	@Test
	public void questionsTipsAndAnswers() throws IOException {
		play("lara");
		assertTrue(game.messagesList.isEmpty() || game.messagesList.get(0).type == Message.TYPE_SYSTEM);
		edit().setText("");
		game.getView().findViewById(R.id.btnSend).performClick();

		edit().setText("London");
		game.getView().findViewById(R.id.btnSend).performClick();
		assertEquals("", edit().getText().toString());
		Message wrong = waitForMessage("London");
		assertEquals("lara", wrong.login);
		assertEquals(Message.TYPE_REGULAR, wrong.type);

		edit().setText("Paris");
		// Pressing Enter in the field sends the text just as the button does.
		edit().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Message right = waitForMessage("Paris " + activity.getString(R.string.rightAnswer));
		assertEquals(Message.TYPE_ALERT, right.type);
		assertEquals(1, right.questionId);
		waitFor("next question", () -> text(R.id.txtQeustion).startsWith("Which is the largest planet"));
		// The right-answer notice comes just before the player's own answer line, which carries an
		// interval such as " (1.3)".
		Message answer = game.messagesList.get(game.messagesList.indexOf(right) + 1);
		assertEquals("Paris", answer.text);
		assertTrue(answer.sInterval.matches(" \\(\\d+\\.\\d+\\)"));
	}

	@Test
	public void playersListBadgeAndScores() throws IOException {
		play("mike");
		TextView badge = (TextView) game.getView().findViewById(R.id.game_position);
		try (Wire other = joinAs("nina")) {
			waitFor("position badge", () -> badge.getVisibility() == View.VISIBLE);
			// With a second player in the room, the badge first reads "1 (0)"; a click hides it
			// after a second of main-looper time.
			assertEquals(String.format(activity.getString(R.string.game_position), "1 (0)"), badge.getText().toString());
			badge.performClick();
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
			assertEquals(View.GONE, badge.getVisibility());

			// Clears older dialogs, so the wait below can only see the scores dialog.
			ShadowDialog.reset();
			game.getView().findViewById(R.id.game_list).performClick();
			waitFor("players dialog", () -> ShadowDialog.getLatestDialog() != null);
			ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listScores);
			assertEquals(2, list.getAdapter().getCount());
		}
	}

	@Test
	public void blockingWaitsForTheTutorialThenHidesThePlayer() throws IOException {
		play("olga");
		View tutorial = game.getView().findViewById(R.id.layout_tutorial_question);
		assertEquals(View.VISIBLE, tutorial.getVisibility());
		assertEquals(activity.getString(R.string.tutorial_1), text(R.id.tv_tutorial_text));
		try (Wire other = joinAs("pete")) {
			ShadowAlertDialog.reset();
			game.getView().findViewById(R.id.game_block).performClick();
			// While the tutorial is showing, the block button opens no chooser; this is checked
			// only once both players are in the scores list.
			waitFor("scores", () -> game.scoresList.size() == 2);
			assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

			// Five close clicks, one for each step from 2 to 6, end the tutorial, which then
			// stores WAS_TUTORIAL.
			for (int step = 2; step <= 6; step++) {
				game.getView().findViewById(R.id.btn_tutorial_close).performClick();
			}
			assertEquals(View.GONE, tutorial.getVisibility());
			assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("WAS_TUTORIAL", false));

			game.getView().findViewById(R.id.game_block).performClick();
			waitFor("chooser", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
			// The test takes the chooser's rows to be in scoresList order.
			int pete = game.scoresList.get(0).getLogin().equals("pete") ? 0 : 1;
			shadowOf(chooser).clickOnItem(pete);
			assertEquals(1, app.getSharedPreferences("QUIZ_PREFS", 0).getInt("BLOCK_PETE", 0));

			other.send("7||hidden words");
			// The second player receiving its own copy of the chat line shows that the server has
			// passed the line on.
			other.expect("8||pete");
			edit().setText("shown words");
			game.getView().findViewById(R.id.btnSend).performClick();
			// Lines arrive in order, so once this later message shows, the hidden line has already
			// been handled and must be absent.
			waitForMessage("shown words");
			for (Message m : game.messagesList) {
				assertFalse(m.text.equals("hidden words"));
			}
		}
	}

	@Test
	public void repeatEmoticonsAndBadQuestion() throws IOException {
		play("quinn");
		edit().setText("Rome");
		game.getView().findViewById(R.id.btnSend).performClick();
		// Repeat puts the last sent text back into the field.
		game.getView().findViewById(R.id.game_repeat).performClick();
		assertEquals("Rome", edit().getText().toString());

		ViewGroup scroller = (ViewGroup) ((ViewGroup) game.getView().findViewById(R.id.bottomLayout)).getChildAt(0);
		ImageView smile = (ImageView) ((ViewGroup) scroller.getChildAt(0)).getChildAt(0);
		smile.performClick();
		// An emoticon appends a space, its tag and another space to the text.
		assertEquals("Rome " + smile.getTag() + " ", edit().getText().toString());

		edit().setText("Paris");
		game.getView().findViewById(R.id.btnSend).performClick();
		Message right = waitForMessage("Paris " + activity.getString(R.string.rightAnswer));
		// The wrong answer Rome left question 1 open for Paris.
		assertEquals(1, right.questionId);
	}

	@Test
	public void voiceAnswerGoesThroughTheChooser() throws IOException {
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new android.content.pm.ActivityInfo();
		recognizer.activityInfo.packageName = "speech";
		recognizer.activityInfo.name = "Recognizer";
		// With a recognizer registered for the speech intent, the voice button is expected to
		// show.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		play("rita");
		View voice = game.getView().findViewById(R.id.game_voice);
		assertEquals(View.VISIBLE, voice.getVisibility());
		voice.performClick();
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("en-US", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

		ArrayList<String> heard = new ArrayList<>();
		heard.add("Paris");
		heard.add("Pairs");
		shadowOf(activity).receiveResult(asked, android.app.Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
		// With several results a chooser appears, and picking the second one sends "Pairs" as the
		// answer line.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitForMessage("Pairs");
	}

	@Test
	public void vibrationFollowsTheSetting() throws IOException {
		app.getSharedPreferences("QUIZ_PREFS", 0).edit().putBoolean("vibrate", true).putBoolean("sound", true).commit();
		// Every sound is reported as 100 ms long with no preparation delay, so playback can finish
		// once the looper runs.
		ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(100, 0));
		play("sam");
		Vibrator vibrator = (Vibrator) app.getSystemService(android.content.Context.VIBRATOR_SERVICE);
		// the question vibrates 700 ms, then its tip 300 ms
		assertEquals(300, shadowOf(vibrator).getMilliseconds());
		// the tip's sound has played, and its player is let go
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(game.mediaPlayer).getState());
	}

	@Test
	public void backAsksThenLeavesTheRoom() throws Exception {
		play("tina");
		try (Wire other = joinAs("uma")) {
			// Back is consumed and asks first, and the negative button keeps the room open.
			assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			waitFor("stay", () -> !confirm.isShowing());
			assertFalse(activity.isFinishing());

			activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor("leave", activity::isFinishing);
			// The other player then gets the leaving notice, a type-32 line with this login, which
			// GameRulesTest shows as the disconnect text.
			assertEquals("34||32||tina||-||-1", other.expect("34||32"));
		}
		// the closed screen and its game hear no more from the connection
		controller.pause().stop().destroy();
		// Reads QuizApp's private connectionListenerList by name, so renaming that field breaks
		// this check.
		Field screens = QuizApp.class.getDeclaredField("connectionListenerList");
		screens.setAccessible(true);
		assertFalse(((List<?>) screens.get(app)).contains(activity));
		assertFalse(app.clientHandler.listenerList.contains(game));
	}
}

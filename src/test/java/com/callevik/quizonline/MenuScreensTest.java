/*
 * Exercises the MainMenu pages after a real login against the QuizServer: suggest, statistics with
 * leaders and hall of fame, profile, settings, help and about. It also covers the rate prompt and
 * the Trophy screen. open selects a navigation entry on the action bar and returns the fragment in
 * fragment_container. view looks ids up through the menu activity, so it finds views on whichever
 * page is showing. Several tests check the server's side over a separate Wire. Some set
 * app.clientHandler to null for a moment to see how a screen behaves with no connection, and put
 * it back before waiting.
 */
package com.callevik.quizonline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.callevik.quizonline.model.ClientHandler;
import com.callevik.quizonline.model.Ignore;
import com.callevik.quizonline.model.Player;
import com.callevik.quizonline.utils.Images;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuScreensTest extends QuizTestBase {
	/**
	 * open and view both read this field, so each test assigns it first, mostly through logIn.
	 */
	private MainMenu menu;

	private Fragment open(int entry) {
		menu.getSupportActionBar().setSelectedNavigationItem(entry);
		// The always-true wait idles the main looper once, so the fragment transaction commits
		// before the lookup.
		waitFor("page " + entry, () -> true);
		return menu.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private View view(int id) {
		return menu.findViewById(id);
	}

	private static void ok() {
		// The wait that follows idles the looper once, so the click handler and anything it posts
		// run before the caller goes on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("dialog closed", () -> true);
	}

	@Test
	public void suggestSendsTheQuestionAndClearsTheForm() throws IOException {
		menu = logIn("abby", "secret1");
		open(1);
		EditText question = (EditText) view(R.id.txtQuestionSuggest);
		// A question with a line break in it must still be answered with questionSent, and the
		// field is then emptied.
		question.setText("Which planet\nis red?");
		((EditText) view(R.id.txtAnswerSuggest)).setText("Mars");
		view(R.id.btnSendSuggest).performClick();
		waitForDialog(menu.getString(R.string.questionSent));
		ok();
		assertEquals("", question.getText().toString());

		// an empty field breaks the line, the server can't take it and no ACK comes in 30 s
		question.setText("Which planet is blue?");
		view(R.id.btnSendSuggest).performClick();
		// with no client handler nothing goes out, and that is told the same way
		ClientHandler handler = app.clientHandler;
		// The handler is swapped out only around this click and restored right after, so the rest
		// of the test keeps its connection.
		app.clientHandler = null;
		view(R.id.btnSendSuggest).performClick();
		app.clientHandler = handler;
		// The wait is 40 seconds instead of the default 10, because the first failure is only
		// reported when its 30 s wait for an ACK runs out.
		waitFor("not sent", 40, () -> menu.getString(R.string.questionNotSent).equals(dialogText()));
	}

	@Test
	public void statisticShowsLeadersAndHallOfFame() throws IOException {
		// another player wins a game of three questions in room 1
		registerAccount("xena", "secret1", "xena@mail.example");
		try (Wire xena = new Wire(server.getPort())) {
			xena.send("3||xena||secret1||1||0");
			xena.send("64||1");
			// Each answer is sent only after a line starting with 26||30 arrives, one per question
			// of the three-question game. The line starting with 34||45 is read before the Wire
			// closes.
			for (String answer : new String[] {"Paris", "Jupiter", "eight"}) {
				xena.expect("26||30");
				xena.send("7||" + answer);
			}
			xena.expect("34||45");
		}
		menu = logIn("yuri", "secret1");
		open(2);
		ListView leaders = (ListView) view(R.id.listLeaders);
		// Leaders load from the server, so the test polls for two rows. The top row must then show
		// 3 points.
		waitFor("leaders", () -> leaders.getAdapter().getCount() == 2);
		assertEquals("3", ((Player) leaders.getAdapter().getItem(0)).getPoints() + "");
		assertEquals(View.VISIBLE, view(R.id.leaders_zero_expl_layout).getVisibility());
		view(R.id.leaders_zero_expl_layout).performClick();
		waitForDialog(menu.getString(R.string.zero_expl_description));
		ok();

		((Spinner) view(R.id.spinnerCriteria)).setSelection(1);
		// Criterion 1, which the wait calls "by wins", must put a player with 1 point on top.
		waitFor("by wins", () -> ((Player) leaders.getAdapter().getItem(0)).getPoints() == 1);
		((Spinner) view(R.id.spinnerPosition)).setSelection(1);
		waitFor("around me", () -> leaders.getAdapter().getCount() == 2);

		view(R.id.btnStatisticHallOfFame).performClick();
		// The hall of fame loads from the server. While it shows, its own button is disabled.
		waitFor("hall of fame", () -> view(R.id.hof_playerofyear_layout) != null
				&& view(R.id.hof_playerofyear_layout).getVisibility() == View.VISIBLE);
		assertFalse(view(R.id.btnStatisticHallOfFame).isEnabled());
		assertEquals("xena", ((TextView) view(R.id.hof_best_name)).getText().toString());
		GridView months = (GridView) view(R.id.hofGrid);
		assertEquals(12, months.getAdapter().getCount());
		// Calendar.MONTH is 0-based, like the grid's 12 cells, so the current month's cell must
		// name xena.
		int month = Calendar.getInstance().get(Calendar.MONTH);
		assertEquals("xena", ((Player) months.getAdapter().getItem(month)).getLogin());

		view(R.id.btnPrevYear).performClick();
		// Last year has no winners: the player-of-year layout goes away, the year label drops by
		// one, and the month cell's login is null.
		waitFor("last year", () -> view(R.id.hof_playerofyear_layout).getVisibility() == View.GONE);
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1), ((TextView) view(R.id.txtYearName)).getText().toString());
		assertEquals(null, ((Player) months.getAdapter().getItem(month)).getLogin());
		// With no handler, clicking next and then previous must not throw, and must end on the
		// same year label.
		ClientHandler handler = app.clientHandler;
		app.clientHandler = null;
		view(R.id.btnNextYear).performClick();
		view(R.id.btnPrevYear).performClick();
		app.clientHandler = handler;
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1), ((TextView) view(R.id.txtYearName)).getText().toString());
		view(R.id.btnAboutRating).performClick();
		// The rating explanation is read without waiting, so it must show within the click.
		assertEquals(menu.getString(R.string.ratingCalc), dialogText());
	}

	@Test
	public void profileShowsAndSavesThePlayer() throws IOException {
		menu = logIn("zack", "secret1");
		open(3);
		// Profile data comes from the server, so the login label is polled. The register date must
		// be filled as well.
		waitFor("profile", () -> "zack".equals(((TextView) view(R.id.profile_login)).getText().toString()));
		assertFalse(((TextView) view(R.id.my_profile_register_date)).getText().toString().isEmpty());
		assertTrue(menu.navigationMenu.findItem(R.id.itemSave).isVisible());
		((TextView) view(R.id.my_profile_city)).setText("Oslo");
		menu.onOptionsItemSelected(new RoboMenuItem(R.id.itemSave));
		// Saving goes to the server, and success is shown as a toast.
		waitFor("saved", () -> menu.getString(R.string.success_update_profile).equals(ShadowToast.getTextOfLatestToast()));

		registerAccount("watcher", "secret1", "watcher@mail.example");
		// A second account reads zack's profile with 69||zack, to check that the city reached the
		// server and not only the screen.
		try (Wire wire = new Wire(server.getPort())) {
			wire.send("3||watcher||secret1||1||0");
			wire.send("69||zack");
			assertTrue(wire.expect("69||").contains("\"city\":\"Oslo\""));
		}
		((TextView) view(R.id.profile_login)).setText("someone");
		menu.onOptionsItemSelected(new RoboMenuItem(R.id.itemSave));
		waitForDialog(menu.getString(R.string.error_update_profile));
		ok();

		view(R.id.profile_avatar_expl_layout).performClick();
		// The negative button of the avatar explanation must start a view intent for the Gravatar
		// address.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor("gravatar", () -> true);
		assertEquals("http://www.gravatar.com", shadowOf(menu).getNextStartedActivity().getData().toString());
	}

	@Test
	public void demoPlayerCantChangeTheProfile() throws IOException {
		// Creates "guesty" over a raw connection. The login below uses the password "guest" for
		// it.
		try (Wire wire = new Wire(server.getPort())) {
			wire.send("53||guesty");
			wire.expect("54||guesty");
		}
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.txtLogin.setText("guesty");
		login.txtPassword.setText("guest");
		login.btnLogin.performClick();
		menu = Robolectric.buildActivity(MainMenu.class, waitForStartedActivity(login, MainMenu.class)).setup().get();
		open(3);
		// For this player the profile page shows cant_my_profile and keeps its fields disabled.
		waitForDialog(menu.getString(R.string.cant_my_profile));
		assertFalse(view(R.id.my_profile_city).isEnabled());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void settingsToggleIgnoreListAndPassword() throws IOException {
		menu = logIn("adam", "secret1");
		open(4);
		SharedPreferences prefs = app.getSharedPreferences("QUIZ_PREFS", 0);
		// The prefs are read right after each click, so each toggle must write at once. sound goes
		// from its default true to false, and vibrate and images go to true.
		view(R.id.layout_settings_sound).performClick();
		assertFalse(prefs.getBoolean("sound", true));
		((CheckBox) view(R.id.cb_settings_vibrate)).setChecked(true);
		assertTrue(prefs.getBoolean("vibrate", false));
		view(R.id.layout_settings_images).performClick();
		assertTrue(prefs.getBoolean("images", false));
		ImageView avatar = new ImageView(menu);
		Images.loadProfileImage(avatar, "adam@mail.example", "adam");
		assertEquals(R.drawable.default_avatar, shadowOf(avatar.getDrawable()).getCreatedFromResId());

		view(R.id.btnIgnoreList).performClick();
		waitForDialog(menu.getString(R.string.ignore_empty));
		ok();
		// Ignored players are stored as BLOCK_ plus the login, with value 1. commit writes
		// synchronously, and moving to page 5 and back rebuilds settings so the page reads the new
		// entries.
		prefs.edit().putInt("BLOCK_PETE", 1).putInt("BLOCK_ZED", 1).commit();
		open(5);
		open(4);
		view(R.id.btnIgnoreList).performClick();
		Dialog ignore = ShadowDialog.getLatestDialog();
		ListView blocked = (ListView) ignore.findViewById(R.id.listBlocked);
		// Idling lays the list out so that getChildAt returns real rows.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Row order is not fixed here, so item 0 is checked: PETE is row 0 if it comes first,
		// otherwise row 1.
		View row = blocked.getChildAt(((Ignore) blocked.getAdapter().getItem(0)).login.equals("PETE") ? 0 : 1);
		// The login text must reach a contrast ratio of at least 3 against what is drawn around
		// it.
		assertDrawnReadable(ignore, row.findViewById(R.id.txtIgnoreLogin));
		((CheckBox) row.findViewById(R.id.checkIgnore)).setChecked(true);
		ignore.findViewById(R.id.btnDeleteSelectedIgnore).performClick();
		assertEquals(1, blocked.getAdapter().getCount());
		ignore.findViewById(R.id.btnSaveIgnoreList).performClick();
		// Opposite defaults make a missing key fail: BLOCK_PETE must be 0 and BLOCK_ZED must still
		// be 1.
		assertEquals(0, prefs.getInt("BLOCK_PETE", 1));
		assertEquals(1, prefs.getInt("BLOCK_ZED", 0));

		view(R.id.btnChangePassword).performClick();
		Dialog change = ShadowDialog.getLatestDialog();
		((EditText) change.findViewById(R.id.txtdlgPassword)).setText("short");
		change.findViewById(R.id.btndlgok).performClick();
		// "short" has 5 characters and fails passAtLeast. The next confirmation differs from the
		// password only in the case of one letter and must still fail passNotSame.
		assertEquals(menu.getString(R.string.passAtLeast), ShadowToast.getTextOfLatestToast());
		((EditText) change.findViewById(R.id.txtdlgPassword)).setText("newsecret");
		((EditText) change.findViewById(R.id.txtdlgConfirmPassword)).setText("newsecreT");
		change.findViewById(R.id.btndlgok).performClick();
		assertEquals(menu.getString(R.string.passNotSame), ShadowToast.getTextOfLatestToast());
		((EditText) change.findViewById(R.id.txtdlgConfirmPassword)).setText("newsecret");
		change.findViewById(R.id.btndlgok).performClick();
		waitFor("changed", () -> menu.getString(R.string.passChanged).equals(ShadowToast.getTextOfLatestToast()));
		try (Wire wire = new Wire(server.getPort())) {
			// A fresh login with the new password must be accepted, which shows that the server
			// stored the change.
			wire.send("3||adam||newsecret||1||0");
			assertEquals("4||22||adam", wire.expect("4||"));
		}
	}

	@Test
	public void helpAndAbout() throws IOException {
		menu = logIn("beth", "secret1");
		WebView help = (WebView) open(5).getView();
		// The help page is a WebView loaded from data that must contain "How to play".
		assertTrue(shadowOf(help).getLastLoadDataWithBaseURL().data.contains("How to play"));

		open(6);
		assertEquals(menu.getString(R.string.version) + " 1.0", ((TextView) view(R.id.txtAboutTitle)).getText().toString());
		view(R.id.aboutWrite).performClick();
		// The write link wraps a mail intent in a chooser. The mail intent's scheme-specific part
		// is the feedback address.
		Intent chooser = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("feedback@mail.example", mail.getData().getSchemeSpecificPart());
		view(R.id.aboutDiscuss).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(menu).getNextStartedActivity().getAction());
	}

	@Test
	public void rateDialogComesTheDayAfter() throws IOException {
		menu = logIn("cleo", "secret1");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		long tomorrow = prefs.getLong("NEXT_RATE_DATE", 0);
		// Logging in sets NEXT_RATE_DATE. The date must be more than 23 h ahead, which is
		// 82,800,000 ms.
		assertTrue(tomorrow - System.currentTimeMillis() > 23 * 3600 * 1000L);

		// A timestamp of 1 ms is long past, so the next MainMenu shows the markmsg prompt.
		prefs.edit().putLong("NEXT_RATE_DATE", 1).commit();
		MainMenu again = Robolectric.buildActivity(MainMenu.class).setup().get();
		assertEquals(again.getString(R.string.markmsg), dialogText());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The negative button postpones the prompt, moving NEXT_RATE_DATE past the current time.
		waitFor("postponed", () -> prefs.getLong("NEXT_RATE_DATE", 0) > System.currentTimeMillis());

		prefs.edit().putLong("NEXT_RATE_DATE", 1).commit();
		MainMenu third = Robolectric.buildActivity(MainMenu.class).setup().get();
		ok();
		assertTrue(prefs.getBoolean("RATE", false));
		// The positive button sets RATE and opens the store page for this package.
		assertEquals("market://details?id=com.callevik.quizonline", shadowOf(third).getNextStartedActivity().getData().toString());

		// a device with no app store to open the link
		prefs.edit().remove("RATE").putLong("NEXT_RATE_DATE", 1).commit();
		// With checkActivities on, starting an activity that nothing resolves throws. The positive
		// click must not let that throw escape, and RATE must still be set.
		shadowOf(app).checkActivities(true);
		Robolectric.buildActivity(MainMenu.class).setup();
		ok();
		assertTrue(prefs.getBoolean("RATE", false));
	}

	@Test
	public void trophyShowsItsLayout() throws Exception {
		Intent intent = new Intent(app, Trophy.class);
		// Trophy must be declared in the manifest, so that resolveActivity finds it.
		assertEquals(Trophy.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		Trophy trophy = Robolectric.buildActivity(Trophy.class, intent).setup().get();
		View content = ((android.view.ViewGroup) trophy.findViewById(android.R.id.content)).getChildAt(0);
		// The first child of the content's root layout must be an ImageView.
		assertTrue(((android.view.ViewGroup) content).getChildAt(0) instanceof ImageView);
	}
}

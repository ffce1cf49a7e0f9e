/*
 * Drives the Login activity under Robolectric against the QuizServer that QuizTestBase starts. It
 * clicks the screen's controls and polls the main looper until a toast, a dialog or a started
 * activity appears. The helpers build a fresh Login, fill its four text fields and capture the
 * toast from one submit. The tests cover the launcher entry and first-time dialog, login and its
 * failures, an unreachable server, the register and forgot-password modes chosen from the options
 * menu, the guest play-now path, and the two billing answers that set QuizConfig.SHOW_ADS.
 * Accounts that must already exist are made with registerAccount on a separate connection before
 * the screen launches.
 */
package com.callevik.quizonline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.android.vending.billing.UnpaidBillingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends QuizTestBase {

	private Login launch() {
		// setup() takes the activity through create, start and resume, so its fields and any
		// first-time dialog exist when this returns.
		return Robolectric.buildActivity(Login.class).setup().get();
	}

	/**
	 * All four fields are set on every call, so text from an earlier case never carries into the
	 * next submit. Pass empty strings for fields the current mode ignores.
	 */
	private void fill(Login login, String name, String password, String confirm, String email) {
		login.txtLogin.setText(name);
		login.txtPassword.setText(password);
		login.txtConfirmPassword.setText(confirm);
		login.txtEmail.setText(email);
	}

	private String submitForToast(Login login) {
		// Without this reset, getTextOfLatestToast would still hold the previous submit's text,
		// and the wait would pass at once with a stale message.
		ShadowToast.reset();
		login.btnLogin.performClick();
		waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void launcherOpensLoginWithFirstTimeDialog() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher intent is resolved from the manifest, so this fails if another activity
		// becomes the entry point.
		assertEquals(Login.class.getName(), launch.getComponent().getClassName());
		assertTrue(RuntimeEnvironment.getApplication() instanceof QuizApp);
		launch();
		// On a first launch with nothing stored, the first-time dialog must show with its play-now
		// button. The relaunch in the next test shows no dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(dialog.findViewById(R.id.btndlgPlayNow).isShown());
	}

	@Test
	public void logInOpensMainMenuAndKeepsTheLogin() throws IOException {
		MainMenu menu = logIn("alice", "secret1");
		assertFalse(menu.isFinishing());
		assertEquals("alice", app.login);
		// Both values are stored exactly as typed, and the relaunch below reads them back into the
		// fields.
		SharedPreferences prefs = app.getSharedPreferences("QUIZ_PREFS", 0);
		assertEquals("alice", prefs.getString("login", null));
		assertEquals("secret1", prefs.getString("password", null));

		// After the reset, getLatestDialog reports only dialogs from the relaunch. The null below
		// then shows that the first-time dialog is skipped once a login is stored.
		ShadowDialog.reset();
		Login next = launch();
		assertEquals("alice", next.txtLogin.getText().toString());
		assertEquals("secret1", next.txtPassword.getText().toString());
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void logInFailuresShowTheirDialogs() throws IOException {
		registerAccount("bob", "secret1", "bob@mail.example");
		Login login = launch();
		// An empty password must bring up the cantBeEmpty dialog.
		fill(login, "bob", "", "", "");
		login.btnLogin.performClick();
		waitForDialog(login.getString(R.string.cantBeEmpty));

		// A wrong password gives loginFailed. The progress dialog must then be closed and no
		// MainMenu started.
		fill(login, "bob", "wrong-password", "", "");
		login.btnLogin.performClick();
		waitForDialog(login.getString(R.string.loginFailed));
		assertFalse(login.progressDlg.isShowing());
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void unreachableServerShowsServerError() throws IOException {
		// Binding port 0 takes a free port. Closing the socket at the end of the block leaves
		// nothing listening there, so the client's connect is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			QuizConfig.serverPort = closed.getLocalPort();
		}
		Login login = launch();
		fill(login, "bob", "secret1", "", "");
		login.btnLogin.performClick();
		waitForDialog(login.getString(R.string.severReboot));
	}

	@Test
	public void registerChecksTheFormThenTheServer() throws IOException {
		// The account named "taken" gives the server-side checks below a login and an email that
		// already exist.
		registerAccount("taken", "secret1", "taken@mail.example");
		Login login = launch();
		// The register item switches the same button and form into register mode: the button text
		// changes and the email row becomes visible.
		login.onOptionsItemSelected(new RoboMenuItem(R.id.itemRegister));
		assertEquals(login.getString(R.string.register), login.btnLogin.getText().toString());
		assertEquals(View.VISIBLE, login.layoutEmail.getVisibility());

		// Each case breaks one rule while the others are valid, so the toast shows which check
		// fired. The cases are a 5-character password, a mismatched confirmation, an empty email,
		// and a 2-character login.
		fill(login, "carol", "short", "short", "carol@mail.example");
		assertEquals(login.getString(R.string.passAtLeast), submitForToast(login));
		fill(login, "carol", "secret12", "secret13", "carol@mail.example");
		assertEquals(login.getString(R.string.passNotSame), submitForToast(login));
		fill(login, "carol", "secret12", "secret12", "");
		assertEquals(login.getString(R.string.invalidEmail), submitForToast(login));
		fill(login, "ca", "secret12", "secret12", "carol@mail.example");
		assertEquals(login.getString(R.string.loginAtLeast), submitForToast(login));

		// Once the local checks pass, the duplicate login and then the duplicate email come back
		// from the server as dialogs.
		fill(login, "taken", "secret12", "secret12", "carol@mail.example");
		login.btnLogin.performClick();
		waitForDialog(login.getString(R.string.loginExists));
		fill(login, "carol", "secret12", "secret12", "taken@mail.example");
		login.btnLogin.performClick();
		waitForDialog(login.getString(R.string.emailExists));
		fill(login, "carol", "secret12", "secret12", "carol@mail.example");
		login.btnLogin.performClick();
		waitForDialog(login.getString(R.string.registrationOk));
		// A successful registration puts the button back in login mode and keeps carol's fields,
		// so the next click logs her in.
		assertEquals(login.getString(R.string.btnLogin), login.btnLogin.getText().toString());

		login.btnLogin.performClick();
		waitForStartedActivity(login, MainMenu.class);
	}

	@Test
	public void forgotPasswordAsksTheServer() throws IOException {
		registerAccount("dave", "secret1", "dave@mail.example");
		Login login = launch();
		// The forgot-password mode relabels the same button to requestPassword.
		login.onOptionsItemSelected(new RoboMenuItem(R.id.itemForgotPassword));
		assertEquals(login.getString(R.string.requestPassword), login.btnLogin.getText().toString());

		// With every field empty the email check fails with a toast. An unknown address gives
		// requestBadEmail, and a registered one gives requestOK and puts the button back in login
		// mode.
		fill(login, "", "", "", "");
		assertEquals(login.getString(R.string.invalidEmail), submitForToast(login));
		fill(login, "", "", "", "nobody@mail.example");
		login.btnLogin.performClick();
		waitForDialog(login.getString(R.string.requestBadEmail));
		fill(login, "", "", "", "dave@mail.example");
		login.btnLogin.performClick();
		waitForDialog(login.getString(R.string.requestOK));
		assertEquals(login.getString(R.string.btnLogin), login.btnLogin.getText().toString());
	}

	@Test
	public void playNowRegistersAGuestAndEntersAGame() throws IOException {
		Login login = launch();
		Dialog first = ShadowDialog.getLatestDialog();
		EditText name = (EditText) first.findViewById(R.id.txtdlgLogin);
		// "ed" is 2 characters and fails the same loginAtLeast rule as registration. The toast is
		// read without waiting, so the check runs inside the click.
		name.setText("ed");
		ShadowToast.reset();
		first.findViewById(R.id.btndlgPlayNow).performClick();
		assertEquals(login.getString(R.string.loginAtLeast), ShadowToast.getTextOfLatestToast());

		name.setText("eddie");
		first.findViewById(R.id.btndlgPlayNow).performClick();
		// The server makes a guest account for eddie. The dialog must name it and show the
		// password "guest", the value later found saved in QUIZ_PREFS.
		waitFor("guest account dialog", () -> dialogText() != null && dialogText().contains("eddie"));
		assertTrue(dialogText().contains(login.getString(R.string.password) + " guest"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Confirming opens a list dialog for the language. Requiring a list view keeps the earlier
		// message dialog from matching.
		waitFor("language chooser", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		assertEquals("guest", app.getSharedPreferences("QUIZ_PREFS", 0).getString("password", null));
		// Item 0 must hand GameActivity the voice search language en-US.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent game = waitForStartedActivity(login, GameActivity.class);
		assertEquals("en-US", game.getStringExtra("VOICE_SEARCH_LANGUAGE"));

		// the server put the guest in an English room
		try (Wire other = new Wire(server.getPort())) {
			// frank logs in on a raw Wire and repeats the 63||1 query, reading each reply line
			// that starts with 63||.
			registerAccount("frank", "secret1", "frank@mail.example");
			other.send("3||frank||secret1||1||0");
			other.expect("4||22");
			String players;
			int tries = 0;
			// The query runs at most 20 times. The loop ends on the first reply that names eddie,
			// or after the 20th try, and the assert then fails if eddie never appeared.
			do {
				other.send("63||1");
				players = other.expect("63||");
			} while (!players.contains("\"login\":\"eddie\"") && ++tries < 20);
			assertTrue(players.contains("\"login\":\"eddie\""));
		}
	}

	@Test
	public void firstTimeDialogRegisterOpensTheForm() {
		Login login = launch();
		Dialog first = ShadowDialog.getLatestDialog();
		// The register button must close the first-time dialog and leave the form in register
		// mode.
		first.findViewById(R.id.btndlgRegister).performClick();
		assertFalse(first.isShowing());
		assertEquals(login.getString(R.string.register), login.btnLogin.getText().toString());
	}

	@Test
	public void unpaidBillingKeepsAds() {
		// A one-element array, because the anonymous class can capture only effectively final
		// locals and still needs to record the call.
		boolean[] asked = new boolean[1];
		answerBillingBind(new UnpaidBillingService() {
			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
				asked[0] = true;
				return super.getPurchases(apiVersion, packageName, type, token);
			}
		});
		launch();
		waitFor("purchases query", () -> asked[0]);
		// After the query is seen, the sleep and one more looper pass give the billing answer time
		// to apply, so a late change to SHOW_ADS is still caught.
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		waitFor("settled", () -> true);
		// With no purchases, ads stay on in QuizConfig and in the default preferences.
		assertTrue(QuizConfig.SHOW_ADS);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SHOW_ADS", true));
	}

	@Test
	public void purchasedDeluxeRemovesAds() {
		answerBillingBind(new UnpaidBillingService() {
			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
				// This adds one purchase record naming deluxe under INAPP_PURCHASE_DATA_LIST to
				// the base answer, and that record must turn ads off.
				Bundle owned = super.getPurchases(apiVersion, packageName, type, token);
				ArrayList<String> data = new ArrayList<>();
				data.add("{\"productId\":\"deluxe\",\"purchaseState\":0}");
				owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
				return owned;
			}
		});
		launch();
		// The test polls because the billing answer is handled after setup() returns.
		waitFor("ads removed", () -> !QuizConfig.SHOW_ADS);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SHOW_ADS", true));
	}
}

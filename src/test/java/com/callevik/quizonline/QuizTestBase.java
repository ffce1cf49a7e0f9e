package com.callevik.quizonline;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.UnpaidBillingService;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import quizserver.QuizServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests: the stand-in server on a free port with the server setting
 * pointed at it, the billing bind answered and Picasso's provider created.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class QuizTestBase {
	protected QuizServer server;
	protected QuizApp app;

	@Before
	public void startHost() throws IOException {
		BaseActivity.EXITING_TO_ROOT = false;
		BaseActivity.currentActivity = null;
		QuizConfig.SHOW_ADS = true;
		QuizConfig.dontLoadUserImages = false;
		server = new QuizServer(0).start();
		// time to open the game screen before the game comes, on a slow machine too
		server.setWelcomeDelay(2000);
		QuizConfig.serverIP = "127.0.0.1";
		QuizConfig.serverPort = server.getPort();
		app = (QuizApp) RuntimeEnvironment.getApplication();
		answerBillingBind(new UnpaidBillingService());
		Robolectric.setupContentProvider(PicassoProvider.class, "com.callevik.quizonline.com.squareup.picasso");
	}

	@After
	public void stopHost() {
		// no screen reconnects once the host goes
		BaseActivity.EXITING_TO_ROOT = true;
		app.disconnectServer();
		server.stop();
	}

	protected void answerBillingBind(IInAppBillingService.Stub service) {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), service);
	}

	/** Runs the main looper until the condition holds, as replies arrive on other threads. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		waitFor(what, 10, condition);
	}

	protected static void waitFor(String what, int seconds, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static void waitForDialog(String message) {
		waitFor("dialog: " + message, () -> message.equals(dialogText()));
	}

	/** The message of the newest dialog while it shows, else null. */
	protected static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}

	/**
	 * Draws the dialog as the screen would (the test needs native graphics) and fails unless the
	 * darkest and lightest pixels inside the text's bounds differ as much as readable text does.
	 */
	protected static void assertDrawnReadable(Dialog dialog, View text) {
		shadowOf(Looper.getMainLooper()).idle();
		View window = dialog.getWindow().getDecorView();
		Bitmap drawn = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(drawn));
		int[] at = new int[2];
		text.getLocationInWindow(at);
		float darkest = 1, lightest = 0;
		for (int x = at[0]; x < at[0] + text.getWidth(); x++) {
			for (int y = at[1]; y < at[1] + text.getHeight(); y++) {
				float luminance = Color.luminance(drawn.getPixel(x, y));
				darkest = Math.min(darkest, luminance);
				lightest = Math.max(lightest, luminance);
			}
		}
		assertTrue("contrast of " + text, (lightest + 0.05f) / (darkest + 0.05f) >= 3);
	}

	protected static Intent waitForStartedActivity(Activity from, Class<?> expected) {
		Intent[] next = new Intent[1];
		waitFor("start of " + expected.getSimpleName(), () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** Registers an account over a connection of its own, as another device would. */
	protected void registerAccount(String login, String password, String email) throws IOException {
		try (Wire wire = new Wire(server.getPort())) {
			wire.send("11||" + login + "||" + password + "||" + email);
			assertEquals("18||12", wire.expect("18||"));
		}
	}

	/** Logs in through the Login screen and opens the main menu it starts. */
	protected MainMenu logIn(String login, String password) throws IOException {
		registerAccount(login, password, login + "@mail.example");
		Login screen = Robolectric.buildActivity(Login.class).setup().get();
		screen.txtLogin.setText(login);
		screen.txtPassword.setText(password);
		screen.btnLogin.performClick();
		Intent menu = waitForStartedActivity(screen, MainMenu.class);
		screen.finish();
		return Robolectric.buildActivity(MainMenu.class, menu).setup().get();
	}

	/** A second player: a raw connection to the stand-in server. */
	protected static class Wire implements Closeable {
		private final Socket socket;
		private final BufferedReader in;
		private final PrintWriter out;

		Wire(int port) throws IOException {
			socket = new Socket("127.0.0.1", port);
			socket.setSoTimeout(10000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
		}

		void send(String line) {
			out.println(line);
		}

		/** The next line that starts with the prefix; other lines are skipped. */
		String expect(String prefix) throws IOException {
			String line;
			do {
				line = in.readLine();
			} while (line != null && !line.startsWith(prefix));
			return line;
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}
}

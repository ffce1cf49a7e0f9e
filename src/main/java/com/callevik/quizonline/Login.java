/*
 * Drives the quiz sign-in screen: it logs in, registers, requests a forgotten password or
 * fast-registers a guest account on the game server, and it checks Google Play billing to turn ads
 * off. A button click shows a progress dialog and asks the application to connect. onConnect then
 * picks an action from the button's current label, which doubles as the form mode that the menu
 * handlers switch. Server replies come back through the ClientListener ack callbacks, which
 * dismiss the progress dialog and show a message or open the next screen. Billing queries run on
 * background threads and end in removeAds, which saves the no-ads choice.
 */
package com.callevik.quizonline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.callevik.quizonline.model.ClientConnectionListener;
import com.callevik.quizonline.model.ClientEvent;
import com.callevik.quizonline.model.ClientListener;
import com.callevik.quizonline.model.Player;
import com.callevik.quizonline.model.Protocol;
import com.callevik.quizonline.model.Room;
import com.callevik.quizonline.utils.QuizLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity implements View.OnClickListener, 
ClientListener, ClientConnectionListener {
	
	QuizApp application;
	Button btnLogin;
	EditText txtLogin, txtPassword;
	EditText txtConfirmPassword, txtEmail;
	LinearLayout layoutEmail, layoutLogin, layoutConfirmPass;
	ProgressDialog progressDlg;
	/**
	 * When true, onConnect sends a fast registration using the name typed in the first-time dialog
	 * instead of acting on the button mode, and the next successful login opens the language
	 * picker rather than the main menu.
	 */
	boolean isFastRegistering = false;
	/**
	 * isVisible stays true between onResume and onPause, so network callbacks that arrive while
	 * the screen is hidden are ignored. isBound lets onDestroy unbind the billing service only
	 * when a binding exists.
	 */
	boolean isVisible, isBound;
	private Dialog firstTimeDlg;
	/**
	 * Random developer payload of the latest purchase request, which onActivityResult compares
	 * with the payload that Play returns.
	 */
	private String playload;
	IInAppBillingService billingService;
	
	/**
	 * Holds the AIDL billing interface while bound; the connect callback starts the product query
	 * at once.
	 */
	ServiceConnection billingServiceConn = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			QuizLog.d("Billing service disconnected");
			billingService = null;
			isBound = false;
			
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			QuizLog.d("Billing service connected");
			billingService = IInAppBillingService.Stub.asInterface(service);
			// Runs before isBound is set, but it only reads billingService, which is already
			// assigned, and it does its work on its own thread.
			requestAddRemoveDetails();
			isBound = true;
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate (savedInstanceState);
		setContentView (R.layout.login);
		
		// binding the billing service
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
 		// The default is true, so a fresh install binds to billing; once removeAds has stored
 		// false, billing is never bound again and the static ads flag is simply cleared.
 		if (prefs.getBoolean("SHOW_ADS", true)) {
            QuizLog.d("Connecting to billing service...");
            Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            intent.setPackage("com.android.vending");
            // setPackage makes the service intent explicit, which bindService requires on Android
            // 5.0 and later.
            bindService(intent, billingServiceConn, Context.BIND_AUTO_CREATE);
 		} else {
 			QuizConfig.SHOW_ADS = false;
 		}
		
		application = (QuizApp)getApplicationContext();
		// Registers for connect and connect-failed events; onDestroy removes this listener again.
		application.addClientConnectionListener(this);
		
		ActionBar actionBar = getSupportActionBar();
    	actionBar.setDisplayShowTitleEnabled(false);
    	actionBar.setDisplayUseLogoEnabled(true);
    	actionBar.setDisplayShowHomeEnabled(true);
		
		btnLogin = findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(this);
		txtLogin = findViewById(R.id.txtLogin);
		txtPassword = findViewById(R.id.txtPassword);
		txtConfirmPassword = findViewById(R.id.txtConfirmPassword);
		
		// The transformation method masks the password characters; setTypeFaces later replaces
		// this typeface with the custom font.
		txtPassword.setTypeface(Typeface.DEFAULT);
		txtPassword.setTransformationMethod(new PasswordTransformationMethod());
		txtConfirmPassword.setTypeface(Typeface.DEFAULT);
		txtConfirmPassword.setTransformationMethod(new PasswordTransformationMethod());
		
		txtEmail = findViewById(R.id.txtEmail);
		layoutEmail = findViewById(R.id.layoutEmail);
		layoutConfirmPass = findViewById(R.id.layoutConfirmPass);
		layoutLogin = findViewById(R.id.layoutLogin);
		
		setTypeFaces();
		loadSettings();
		
		// Both fields are empty only when loadSettings found no saved login or password, so the
		// first-time dialog appears just for users without stored credentials.
		if (txtLogin.getText().toString().length() == 0 
				&& txtPassword.getText().toString().length() == 0) {
			firstTimeDlg = DialogFactory.getFirstTimeDialog(this);
			firstTimeDlg.show();
		}
	}
	
	protected void onDestroy() {
		super.onDestroy();
		application.removeClientConnectionListener(this);
		// onConnect adds this activity as a client listener, so it must be removed here, or the
		// handler would keep delivering server events to a destroyed activity.
		if (application.clientHandler != null) application.clientHandler.listenerList.remove(this);
		if (billingServiceConn != null && isBound) {
			unbindService(billingServiceConn);
			isBound = false;
		}
	}
	
	/**
	 * AIDL billing calls block, so they run on a new thread. API version 3 is used throughout, and
	 * response code 0 means success. This method asks for the details of the single product
	 * "deluxe", and if the store lists it, it chains to requestPurchasedItems to see whether the
	 * user owns it.
	 */
	void requestAddRemoveDetails() {
		QuizLog.d("RequestAddRemoveDetails");
		new Thread() {
			public void run() {
				try {
					int response = billingService.isBillingSupported(3, getPackageName(), "inapp");
					if (response != 0) {
						QuizLog.d("Billing is not supported");
						return;
					} 
						
					ArrayList<String> skuList = new ArrayList<String>();
					skuList.add("deluxe");
					Bundle querySkus = new Bundle();
					querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
					Bundle skuDetails = billingService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
					
					response = skuDetails.getInt("RESPONSE_CODE");
					if (response == 0) {
						QuizLog.d("Success in requestAddRemoveDetails");
						ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

						// For example, a DETAILS_LIST holding one JSON entry with productId
						// "deluxe" starts exactly one purchases query on a second thread.
						for (String thisResponse : responseList) {
						    JSONObject object = new JSONObject(thisResponse);
						    String sku = object.getString("productId");
						    if (sku.equals("deluxe")) {
						    	QuizLog.d("Deluxe was founded in requestAddRemoveDetails! May be it is purchased?");
						    	requestPurchasedItems();
						    }
						}
					} else {
						QuizLog.d("bad response code in requestAddRemoveDetails");
					}
				} catch (RemoteException e) {
					QuizLog.d("RemoteException in requestAddRemoveDetails");
				} catch (JSONException e) {
					QuizLog.d("JSONException in requestAddRemoveDetails");
				}
			}
		}.start();
	}
	
	void requestPurchasedItems() {
		QuizLog.d("RequestPurchasedItems");
		new Thread() {
			public void run() {
				try {
					// A null continuation token asks for the first page of owned in-app items.
					Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);
					int response = ownedItems.getInt("RESPONSE_CODE");
					if (response == 0) {
						QuizLog.d("Success in requestPurchasedItems");
						ArrayList<String> dataList =  ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						for (String data : dataList) {
							JSONObject object = new JSONObject(data);
							String sku = object.getString("productId");
							int purchaseState = object.getInt("purchaseState");
							// In billing API 3, purchaseState 0 means purchased; the first
							// matching entry turns ads off and ends the scan.
							if (sku.equals("deluxe") && purchaseState == 0) {
						    	QuizLog.d("Deluxe was founded in requestPurchasedItems. Remove ads!");
						    	removeAds();
						    	return;
						    }
						}
						
						QuizLog.d("Deluxe was not founded in requestPurchasedItems. Show adremove button!");
					} else {
						QuizLog.d("bad response code in requestPurchasedItems");
					}
				} catch (RemoteException e) {
					QuizLog.d("RemoteException in requestPurchasedItems");
				} catch (JSONException e) {
				}
			}
		}.start();
	}
	
	/**
	 * Posts to the UI thread so it can be called from a billing thread, then shows a confirmation
	 * and turns ads off.
	 */
	void onPurchaseCompleted() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(Login.this, "Ads remover is purchased", Toast.LENGTH_LONG).show();
				removeAds();
				
			}
		});
	}
	
	/**
	 * Each attempt makes a new UUID payload so that onActivityResult can match the result to this
	 * request. A missing BUY_INTENT is treated as a completed purchase and turns ads off at once.
	 * Otherwise the Play purchase screen opens with request code 1001.
	 */
	void purchaseItem() {
		try {
			playload = UUID.randomUUID().toString();
			Bundle bundle = billingService.getBuyIntent(3, getPackageName(), "deluxe", "inapp", playload);
			PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");
			if (pendingIntent == null) {
				Toast.makeText(this, getString(R.string.remove_ads_completed), Toast.LENGTH_LONG).show();
				removeAds();
			} else {
				startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));	
			}
		} catch (RemoteException e) {

		} catch (IntentSender.SendIntentException e) {

		}
	}
	
	/**
	 * Handles only request code 1001 from purchaseItem. On RESULT_OK it needs productId "deluxe"
	 * and a developerPayload equal to the stored playload; for example, if both are the same UUID,
	 * ads are removed. Any other result code shows the failure message.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == 1001) {
			// a cancelled purchase may come back without data
			String purchasedData = data != null ? data.getStringExtra("INAPP_PURCHASE_DATA") : null;
			
			QuizLog.d("purchase result code: " + resultCode);
			QuizLog.d("purchase result data: " + purchasedData);
			QuizLog.d("local developer playload: " + playload);
			
			if (resultCode == RESULT_OK) {
				QuizLog.d("result check passed");
				try {
					JSONObject object = new JSONObject(purchasedData);
					String sku = object.getString("productId");
					String developerPlayload = object.getString("developerPayload");
					if (sku.equals("deluxe") && developerPlayload.equals(playload)) {
						Toast.makeText(this, getString(R.string.remove_ads_completed), Toast.LENGTH_LONG).show();
						removeAds();
					} else {
						QuizLog.d("sku and playload check failed");
						QuizLog.d(sku + "=deluxe and " + developerPlayload + "=" + playload);
					}
				} catch (JSONException e) {
					QuizLog.d("JSON exception in acivity result: " + e.getLocalizedMessage());
					e.printStackTrace();
				}
			} else {
				Toast.makeText(this, getString(R.string.remove_ads_failed), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Runs on the UI thread, so billing threads can call it. It clears the static ads flag for
	 * this process and saves SHOW_ADS=false, so onCreate skips billing on later launches. commit
	 * writes synchronously.
	 */
	void removeAds() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				QuizConfig.SHOW_ADS = false;
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Login.this);
				SharedPreferences.Editor e = prefs.edit();
				e.putBoolean("SHOW_ADS", false);
				e.commit();
			}
		});
	}
	
	/**
	 * Returns true for every item, including ids that this switch does not handle.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.itemForgotPassword:
            	forgotPasswordSelected();
            	break;
            case R.id.itemRegister:
            	registerSelected();
            	break;
        }
        
        return true;
    }
	
	/**
	 * The button text is the form mode. In register mode this returns to login by hiding the
	 * confirm and email rows. Otherwise it enters register mode: from request-password mode it
	 * shows the login row again and keeps the email row already visible, and from login mode it
	 * shows the email row.
	 */
	public void registerSelected() {
		QuizLog.d("registerSelected");
		if (btnLogin.getText().equals(getString(R.string.register))) {
			hideView(layoutConfirmPass);
			hideView(layoutEmail);
			btnLogin.setText(getString(R.string.btnLogin));
		} else {
			showView(layoutConfirmPass);
			if (btnLogin.getText().equals(getString(R.string.requestPassword))) {
				showView(layoutLogin);
			}
			if (btnLogin.getText().equals(getString(R.string.btnLogin))) {
				showView(layoutEmail);
			}
			btnLogin.setText(getString(R.string.register));
		}
	}
	
	/**
	 * Toggles request-password mode. Leaving it hides email and shows the login row again.
	 * Entering it hides the confirm row if coming from register mode, hides the login row and
	 * shows email, so only the email field is left.
	 */
	public void forgotPasswordSelected() {
		QuizLog.d("forgotPasswordSelected");
		if (btnLogin.getText().equals(getString(R.string.requestPassword))) {
			hideView(layoutEmail);
			btnLogin.setText(getString(R.string.btnLogin));
			showView(layoutLogin);
		} else {
			if (btnLogin.getText().equals(getString(R.string.register))) {
				hideView(layoutConfirmPass);
			}
			hideView(layoutLogin);
			showView(layoutEmail);
			btnLogin.setText(getString(R.string.requestPassword));
		}
	}
	
	/**
	 * Visibility is set before the animation starts so the view can be seen sliding in.
	 */
	private void showView(final View view) {
		view.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.login_in);
		view.startAnimation(animation);
	}
	
	/**
	 * GONE is set only when the out animation ends; setting it earlier would skip the animation.
	 */
	private void hideView(final View view) {
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.login_out);
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
			}
		});
		view.startAnimation(animation);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Login extends AppCompatActivity, not BaseActivity, so on resume it resets BaseActivity's
		// static exit flag and clears its current-activity reference.
		BaseActivity.EXITING_TO_ROOT = false;
		BaseActivity.currentActivity = null;
		isVisible = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		isVisible = false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login_menu, menu);
		return true;
	}
	
	private void setTypeFaces() {
		// Loads the custom font from assets and applies it to the labels, the button and all four
		// fields, which replaces the default typeface set on the password fields in onCreate.
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/cgothic.TTF");
		((TextView)findViewById(R.id.lblLogin)).setTypeface(tf);
		((TextView)findViewById(R.id.lblPassword)).setTypeface(tf);
		((TextView)findViewById(R.id.lblConfPassword)).setTypeface(tf);
		((TextView)findViewById(R.id.lblEmail)).setTypeface(tf);
		btnLogin.setTypeface(tf);
		txtConfirmPassword.setTypeface(tf);
		txtEmail.setTypeface(tf);
		txtLogin.setTypeface(tf);
		txtPassword.setTypeface(tf);
	}
	
	public void connectServer() {
		application.connectServer();
	}
	
	/**
	 * The connect callback may arrive off the main thread, so the action is posted with
	 * runOnUiThread. Registering here means server acks reach this activity only after a
	 * connection exists. The action depends on the button label at the moment the connection
	 * completes.
	 */
	@Override public void onConnect() {
		if (isVisible) {
			application.clientHandler.addClientListener(this);
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isFastRegistering) {
						// The name is read from the first-time dialog's own field, and that dialog
						// is closed once the fast registration has been sent.
						String login = ((EditText)firstTimeDlg.findViewById(R.id.txtdlgLogin)).getText().toString();
						application.clientHandler.sendREGISTER_FAST(login);
						if (firstTimeDlg != null && firstTimeDlg.isShowing()) {
							firstTimeDlg.dismiss();
						}
					} else {
						if (btnLogin.getText().equals(getString(R.string.btnLogin))) {
							if (!isFastRegistering) {
								login();
							}
						} else if (btnLogin.getText().equals(getString(R.string.register))) {
							register();
						} else if (btnLogin.getText().equals(getString(R.string.requestPassword))) {
							requestPassword();
						}
					}
				}
			});
		}
	}
	
	/**
	 * Only the server-error and client-error codes get an explanatory dialog; any other code just
	 * dismisses the progress dialog that onClick opened.
	 */
	@Override public void onConnectFailed(final int connectionResult) {
		if (isVisible) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (connectionResult == QuizApp.CONNECTION_RESULT_SERVER_ERROR) {
						DialogFactory.makeOneButtonDialog(Login.this, getString(R.string.severReboot), null);
					} else if (connectionResult == QuizApp.CONNECTION_RESULT_CLIENT_ERROR) {
						DialogFactory.makeOneButtonDialog(Login.this, getString(R.string.checkInternet), null);
					}
					progressDlg.dismiss();
				}
			});
		}
	}
	
	/**
	 * Reads QUIZ_PREFS in private mode (0). The login is always restored, and the password is
	 * restored unless save_password was stored as false; missing keys give empty fields.
	 */
	public void loadSettings() {
		SharedPreferences settings = getSharedPreferences("QUIZ_PREFS", 0);
		txtLogin.setText(settings.getString("login", ""));
		if (settings.getBoolean("save_password", true)) {
			txtPassword.setText(settings.getString("password", ""));
		}
	}
	
	/**
	 * Saves the typed credentials along with the day of month and the times counter, and commits
	 * them synchronously.
	 */
	public void saveSettings() {
		SharedPreferences settings = getSharedPreferences("QUIZ_PREFS", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("login", txtLogin.getText().toString());
		editor.putString("password", txtPassword.getText().toString());
		
		// Only the day of month is kept, 1 to 31, so the 15th of any month stores 15.
		int date = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		editor.putInt("date", date);
		editor.putInt("times", times);
		
		editor.commit();
	}
	
	/**
	 * Each list index maps into QuizConfig.languages in the same order as the labels, so index 0
	 * goes with the English label. The voice-search tag is en-US only for LANGUAGE_EN and ru-RU
	 * for every other language. GameActivity starts before ENTER_GAME is sent.
	 */
	public void startFastGame() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.questionsLang));
		String[] languages = new String[] { getString(R.string.english), getString(R.string.russian)};
		builder.setItems(languages, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	Intent intent = new Intent(Login.this, GameActivity.class);
		    	if (QuizConfig.languages[item] == Protocol.LANGUAGE_EN) {
		    		intent.putExtra("VOICE_SEARCH_LANGUAGE", "en-US");
		    	} else {
		    		intent.putExtra("VOICE_SEARCH_LANGUAGE", "ru-RU");
		    	}
		    	startActivity(intent);
           		application.clientHandler.sendENTER_GAME(QuizConfig.languages[item]);
		    }
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * A new progress dialog is created on every click. The real action happens later in onConnect,
	 * or the dialog is dismissed in onConnectFailed.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnLogin:
			progressDlg = new ProgressDialog(this);
			progressDlg.setMessage(getString(R.string.waitPlease));
			progressDlg.show();
			connectServer();
			break;
		}
	}
	
	/**
	 * Both fields must be non-empty. If one is empty, the progress dialog shown by onClick is
	 * closed and a message appears instead of a request.
	 */
	public void login() {
		QuizLog.d("login");
		if (txtLogin.getText().length() > 0 && txtPassword.getText().length() > 0) {
			application.clientHandler.sendLOGIN(txtLogin.getText().toString(),
					txtPassword.getText().toString(), application.getClientVersion(), 0);
		} else {
			progressDlg.dismiss();
			DialogFactory.makeOneButtonDialog(Login.this, getString(R.string.cantBeEmpty), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
	}
	
	/**
	 * Checks run in order and only the first failure is reported: password length 6 to 20,
	 * matching confirmation, non-empty email, login length 3 to 12. For example, a 5-character
	 * password shows passAtLeast even if the login is also too short. Each failure closes the
	 * progress dialog because no server reply will come.
	 */
	public void register() {
		QuizLog.d("register");
		if (txtPassword.getText().length() < 6 || txtPassword.getText().length() > 20 ) {
			Toast.makeText(this, getString(R.string.passAtLeast), Toast.LENGTH_SHORT).show();
			progressDlg.dismiss();
		} else if (!txtPassword.getText().toString().equals(txtConfirmPassword.getText().toString())) {
			Toast.makeText(this, getString(R.string.passNotSame), Toast.LENGTH_SHORT).show();
			progressDlg.dismiss();
		} else if (txtEmail.getText().toString().length() == 0) {
			Toast.makeText(this, getString(R.string.invalidEmail), Toast.LENGTH_SHORT).show();
			progressDlg.dismiss();
		} else if (txtLogin.getText().length() < 3 || txtLogin.getText().length() > 12) {
			Toast.makeText(this, getString(R.string.loginAtLeast), Toast.LENGTH_SHORT).show();
			progressDlg.dismiss();
		} else {
			application.clientHandler.sendREGISTER(txtLogin.getText().toString(),
					txtPassword.getText().toString(), txtEmail.getText().toString());
		}
	}
	
	/**
	 * The only check is that the email is non-empty; the server decides whether the address is
	 * known.
	 */
	public void requestPassword() {
		QuizLog.d("requestPassword");
		if (txtEmail.getText().toString().length() > 0) {
			application.clientHandler.sendREQUEST_PASSWORD(txtEmail.getText().toString());
		} else {
			Toast.makeText(this, getString(R.string.invalidEmail), Toast.LENGTH_SHORT).show();
			progressDlg.dismiss();
		}
	}
	
	int times;
	//------------- implementing ClientListener ------------
	
	@Override public void onMessage(ClientEvent event) {}

	/**
	 * Like onMessage above, the callbacks from here through onUpdatePlayer ignore their events;
	 * this screen reacts only to the login, register, password-request and fast-register acks.
	 */
	@Override public void OnPlayersList(ClientEvent event) {}

	@Override public void onDisconnect() {}

	@Override public void onMessageQuestion(ClientEvent event) {}

	@Override public void onMessageTip(ClientEvent event) {}

	@Override public void onLeaderBoard(List<Player> playersList) {}

	@Override public void onSuggestQuestionACK(ClientEvent event) {}

	@Override public void onRelogin(ClientEvent event) {}

	@Override public void onChangePasswordACK(ClientEvent event) {}

	@Override public void onScores(List<Player> playersList) {}

	@Override public void onHOF(List<Player> players) {}

	@Override public void onRoomList(List<Room> roomList) {}

	@Override public void onEnterRoom(int result) {}

	@Override public void onRoomInfo(List<Player> playersList) {}

	@Override public void onPlayerInfo(Player player) {}

	@Override public void onUpdatePlayer(int result) {}

	/**
	 * Acks are ignored while the screen is hidden. Every branch posts its UI work to the main
	 * thread because the callback comes from the client handler. Code 52 shows the demoConstraint
	 * message, and codes not listed in the switch do nothing.
	 */
	@Override 
	public void onLoginAck(final ClientEvent event) {
		if (isVisible) {
			switch (event.intparam1) {
			case Protocol.LOGIN_INVALID:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDlg.dismiss();
						DialogFactory.makeOneButtonDialog(Login.this, getString(R.string.loginFailed), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
					}
				});
				break;
			case Protocol.LOGIN_OK:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The login is taken from the server event rather than the text field,
						// while the password comes from the field as typed.
						application.login = event.stringparam1;
						application.password = txtPassword.getText().toString();
						progressDlg.dismiss();
						
						// Saving happens before navigation, so the credentials just accepted are
						// the ones restored on the next launch.
						saveSettings();
						
						// After a fast registration the user goes straight to language selection,
						// and the flag is cleared so later logins open the main menu.
						if (isFastRegistering) {
							startFastGame();
							isFastRegistering = false;
						} else {
							Intent intent = new Intent(Login.this, MainMenu.class);
                            startActivity(intent);
                        }
					}
				});
				break;
			case Protocol.LOGIN_OLD_VERSION:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDlg.dismiss();
						DialogFactory.makeOneButtonDialog(Login.this, getString(R.string.oldClient), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
					}
				});
				break;

			case Protocol.LOGIN_SERVER_REBOOT:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDlg.dismiss();
						DialogFactory.makeOneButtonDialog(Login.this, getString(R.string.severReboot), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
					}
				});
				break;

			case 52:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDlg.dismiss();
						DialogFactory.makeOneButtonDialog(Login.this, getString(R.string.demoConstraint), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
					}
				});
				break;
			}
		}
	}

	/**
	 * The progress dialog is dismissed on the calling thread before the UI work is posted; the
	 * email-exists branch dismisses it a second time on the UI thread.
	 */
	@Override 
	public void onRegisterAck(ClientEvent event) {

		progressDlg.dismiss();
		switch (event.intparam1) {
		case Protocol.REGISTER_OK:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DialogFactory.makeOneButtonDialog(Login.this, getString(R.string.registrationOk), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					// The label is still register at this point, so registerSelected hides the
					// confirm and email rows and switches to login mode while the typed login and
					// password stay filled in.
					registerSelected();
					btnLogin.setText(getString(R.string.btnLogin));
				}
			});
			break;
		case Protocol.REGISTER_LOGIN_EXISTS:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DialogFactory.makeOneButtonDialog(Login.this, getString(R.string.loginExists), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				}
			});
			break;

		case Protocol.REGISTER_EMAIL_EXISTS:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDlg.dismiss();
					DialogFactory.makeOneButtonDialog(Login.this, getString(R.string.emailExists), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				}
			});
			break;
		}
	}

	/**
	 * Like onRegisterAck, it closes the progress dialog first and then posts a message for the two
	 * known outcomes.
	 */
	@Override 
	public void onRequestAck(ClientEvent event) {
		progressDlg.dismiss();
		switch (event.intparam1) {
		case Protocol.REQEST_PASSWORD_OK:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DialogFactory.makeOneButtonDialog(Login.this, getString(R.string.requestOK), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					// The label is requestPassword here, so this hides email, shows the login row
					// and returns to login mode.
					forgotPasswordSelected();
				}
			});
			break;
		case Protocol.REQEST_PASSWORD_WRONG_EMAIL:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DialogFactory.makeOneButtonDialog(Login.this, getString(R.string.requestBadEmail), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				}
			});
			break;
		}
	}

	/**
	 * Shows the generated login and fixed password. Pressing the button fills both fields and
	 * calls login() directly, since the connection is already open. isFastRegistering is still
	 * true then, so the LOGIN_OK ack leads to startFastGame.
	 */
	@Override 
	public void onRegisterFastAck(final ClientEvent event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogFactory.makeOneButtonDialog(Login.this, getString(R.string.login) + " "
						+ event.stringparam1 + "\n" + getString(R.string.password) + " guest\n" + 
						getString(R.string.reg_fast_result), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								application.login = event.stringparam1;
								application.password = "guest";
								txtLogin.setText(application.login);
								txtPassword.setText(application.password);
								login();
								dialog.dismiss();
							}
						});
			}
		});		
	}
}

/*
 * Base for activities tied to the server session: each instance registers as a connection listener
 * on create, unregisters on destroy, and reacts to connection events only while it is the last
 * resumed activity. The static EXITING_TO_ROOT flag makes each such activity finish on its next
 * resume, which unwinds the stack after a relogin or when there is no client handler. A disconnect
 * runs up to five reconnect attempts before showing a blocking connection-lost dialog.
 */
package com.callevik.quizonline;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.callevik.quizonline.model.ClientConnectionListener;
import com.callevik.quizonline.model.ClientEvent;
import com.callevik.quizonline.utils.QuizLog;

public class BaseActivity extends AppCompatActivity implements ClientConnectionListener {
	
	public QuizApp application;
	public static boolean EXITING_TO_ROOT = false;
	/**
	 * Last activity to reach onResume; isOnTop compares against it, so a paused activity still
	 * counts as on top until another one resumes.
	 */
	public static Activity currentActivity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (QuizApp)getApplicationContext();
		// Without a client handler the activity finishes at once and never registers as a
		// listener.
		if (application.clientHandler==null) {
			EXITING_TO_ROOT = true;
			finish();
		}else {
			application.addClientConnectionListener(this);
		}		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		application.removeClientConnectionListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		currentActivity = this;
		if (EXITING_TO_ROOT) finish();
	}


	public void onConnect() {
		if (isOnTop()) {
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					Toast.makeText(BaseActivity.this, getString(R.string.connectionEstablished), Toast.LENGTH_SHORT).show();
				}	
			});
		}
	}

	public void onConnectFailed(int connectionResult) {
	}

	public void onDisconnect() {
		if (isOnTop() && !EXITING_TO_ROOT) {
			QuizLog.d("Disconnect in " + this.getClass().getName() + ": start reconnect procedure", true);

				// Attempts 1 to 5 each toast their number and return if reconnectServer succeeds;
				// otherwise they sleep 10 s. A full failure therefore takes at least 50 s and
				// blocks the thread that delivered the event. The loop quits early once another
				// activity is on top or an exit has begun.
				for (int i=1;i<6;i++) {
					if (isOnTop() && !EXITING_TO_ROOT) {
						final int attempt = i; 
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								Toast.makeText(BaseActivity.this, getString(R.string.reconnect) + " " + attempt, Toast.LENGTH_SHORT).show();								
							}							
						});						
						if (application.reconnectServer()) return;			
						try {
							Thread.sleep(10000);
						} catch (InterruptedException e) {}
					}else return;

				}
			// show alert dialog - connection lost
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					DialogFactory.makeOneButtonDialog(BaseActivity.this, getString(R.string.connectionLost), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {	
							application.disconnectServer();
							BaseActivity.this.setResult(MainMenu.RESULT_CLOSE);
							BaseActivity.this.finish();
						}});		
				}
			});
		}
	}


	/**
	 * Raises the exit flag before the dialog appears, so every other BaseActivity in the stack
	 * finishes when it is next resumed.
	 */
	public void onRelogin(ClientEvent event) {
		if (isOnTop()) {
			EXITING_TO_ROOT = true;
			QuizLog.d("Relogin " + this.getClass().getName(), true);
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					DialogFactory.makeOneButtonDialog(BaseActivity.this, getString(R.string.relogin), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {	
							application.disconnectServer();
							BaseActivity.this.setResult(MainMenu.RESULT_CLOSE);
							BaseActivity.this.finish();							
						}});									
				}
			});
		}
	}
	
	public boolean isOnTop() {
		return BaseActivity.currentActivity == this;
	}

}

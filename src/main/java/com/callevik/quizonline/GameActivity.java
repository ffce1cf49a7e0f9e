/*
 * Hosts the Game fragment once a client connection exists and keeps the screen on while in the
 * foreground. It forwards key presses, clicks and speech-recognition results to that fragment.
 * With no connection, nothing is set up and every forwarding method falls back or does nothing.
 */
package com.callevik.quizonline;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;

public class GameActivity extends BaseActivity{

	/**
	 * Request code that Game.startRecognition uses when starting speech recognition.
	 */
	public static final int VOICE_INTENT = 777;
	
	private Game game;
	private PowerManager.WakeLock wakelock;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		
		if(application.clientHandler!=null){
			setContentView(R.layout.game_activity);			

			if(getSupportActionBar()!=null)
				getSupportActionBar().hide();
			
			game = new Game();
			// Set before the fragment is added, so the language is ready when recognition starts.
			game.voiceLanguage = getIntent().getStringExtra("VOICE_SEARCH_LANGUAGE");
			
			final PowerManager pm = (PowerManager) this
					.getSystemService(Context.POWER_SERVICE);
			
			// Acquired in onResume and released in onPause, so the screen stays bright only while
			// this activity is in the foreground.
			wakelock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");
	    	
			FragmentManager fManager = getSupportFragmentManager();
			FragmentTransaction ft = fManager.beginTransaction();
			
			ft.add(R.id.game_activity_root, game);			
			ft.commit();
		}

	}
	

	@Override
	protected void onPause() {		
		super.onPause();
		if(wakelock!=null)
			wakelock.release();
		
		
	}
	


	@Override
	protected void onResume() {		
		super.onResume();
		if(wakelock!=null)
			wakelock.acquire();

	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return game!=null?game.onKeyDown(keyCode, event):super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Only successful results with at least one match reach the fragment's chooser.
		if (resultCode == RESULT_OK) {          
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);            
			if (matches.size() > 0 && game != null) {
				game.setMessageText(matches);
			}
        }
		
	}
	
	public void onClick(View view){
		if(game!=null)
			game.onClick(view);
	}
}

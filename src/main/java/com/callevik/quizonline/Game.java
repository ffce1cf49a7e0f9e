/*
 * Runs one quiz room screen: a chat list, the current question, a tip line and a short-lived
 * position badge. Server callbacks (messages, questions, tips, player lists, scores, login) arrive
 * here and each posts a Runnable to the UI thread, which updates the views and may play a sound or
 * vibrate, depending on settings read from "QUIZ_PREFS". Outgoing text, typed or chosen from voice
 * results, goes out through application.clientHandler. A scores request is answered in onScores,
 * which shows the list or a block chooser depending on scoresReplyMode, set by the button pressed.
 * playersMap is shared with MessageAdapter and filled from both player lists and scores.
 */
package com.callevik.quizonline;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.callevik.quizonline.adapters.MessageAdapter;
import com.callevik.quizonline.model.ClientEvent;
import com.callevik.quizonline.model.Message;
import com.callevik.quizonline.model.Player;
import com.callevik.quizonline.model.Protocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Game extends BaseFragment implements View.OnClickListener, View.OnKeyListener{

	/**
	 * Used only by onKeyDown to change the music stream volume.
	 */
	AudioManager audio;
	
	private RecyclerView rvMessages;
	RecyclerView.Adapter messagesAdapter;
	ArrayList<Message> messagesList;

	private EditText editMessage;
	
	private TipView tipView;
	private TextView txtQuestion;
	TextView positionView;
	
	ArrayList<Player> scoresList;
	/**
	 * Decides what onScores does with the next reply: 1 shows the players dialog, 2 shows the
	 * block chooser and then goes back to 1, and 0 shows nothing and becomes 1.
	 */
	int scoresReplyMode;
	
	static String sQuestion;
	static String sTip;
	static ArrayList<Message> staticMessagesList;
	
	/**
	 * Logins whose "BLOCK_" key in "QUIZ_PREFS" holds 1, with the prefix removed; rebuilt on every
	 * loadSettings call and compared with uppercased sender logins in onMessage.
	 */
	ArrayList<String> blockedPlayers;
	
	
	boolean soundON;
	boolean vibrateON;
	boolean autocorrectON;
	
	MediaPlayer mediaPlayer;
	
	Vibrator vibrator;
	
	boolean reconnect;
	
	LinearLayout tutorialLayout;
	TextView tutorialText;
	/**
	 * Current tutorial step; it is 0 when no tutorial runs, and while it is non-zero the block
	 * chooser in onScores stays hidden.
	 */
	int currentStep;
	
		
	
	/**
	 * Last text sent from the input field; being static, it outlives this fragment instance and is
	 * put back by the repeat button.
	 */
	static String reenteredText;
	
	/**
	 * Keyed by login and handed to MessageAdapter by reference, so later updates from
	 * OnPlayersList and onScores reach the adapter without a new map.
	 */
	private Map<String, Player> playersMap = new HashMap<>();
	/**
	 * Filled in by GameActivity before the fragment is added, then passed as the recognizer's
	 * language extra.
	 */
	public String voiceLanguage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Keeps this fragment instance across configuration changes, so voiceLanguage, set from
		// outside, is not lost.
		setRetainInstance(true);
		
		View view = inflater.inflate(R.layout.game, null);
		
		audio = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
		
		//sounds settings
		loadSettings();
		
		View sendButton = view.findViewById(R.id.btnSend);
		sendButton.setOnClickListener(this);
		
		this.editMessage = view.findViewById(R.id.editMessage);
		this.editMessage.setOnKeyListener(this);
		// autocorrectON comes from the loadSettings call above, so settings must be loaded before
		// this check; without it the field keeps the layout's input type.
		if(autocorrectON)
			this.editMessage.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER
					| InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
		
		this.txtQuestion = view.findViewById(R.id.txtQeustion);
		
		this.tipView = view.findViewById(R.id.tipview);	
		
		rvMessages = view.findViewById(R.id.rvMessages);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
		// Stacking from the end keeps the newest messages at the bottom, next to the input field.
		layoutManager.setStackFromEnd(true);
		rvMessages.setHasFixedSize(true);
		rvMessages.setLayoutManager(layoutManager);
		
		messagesList = new ArrayList<Message>();
		// The adapter shares messagesList with this fragment, so every change to the list below is
		// followed by a matching notify call.
		messagesAdapter = new MessageAdapter(this, playersMap, messagesList);
		rvMessages.setAdapter(messagesAdapter);
		
		//settings
		view.findViewById(R.id.game_block).setOnClickListener(this);
		view.findViewById(R.id.game_list).setOnClickListener(this);
		view.findViewById(R.id.game_repeat).setOnClickListener(this);		
		
		positionView = view.findViewById(R.id.game_position);
		positionView.setOnClickListener(this);
		
		scoresList = new ArrayList<Player>();
		scoresReplyMode = 1;

		vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		
		reconnect = true;
		
		//Tutorial settings
		tutorialLayout = view.findViewById(R.id.layout_tutorial_question);
		view.findViewById(R.id.btn_tutorial_close).setOnClickListener(this);
		tutorialText = view.findViewById(R.id.tv_tutorial_text);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The flag is saved before step 1 is shown, so the tutorial runs at most once, even if the
		// screen is left partway through it.
		boolean wasTutorial = settings.getBoolean("WAS_TUTORIAL", false);
		if(!wasTutorial){
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("WAS_TUTORIAL", true);
			editor.commit();
			currentStep = 1;
			showTutorialStep(1);
		}
		else
			tutorialLayout.setVisibility(View.GONE);		
		
		
		//voice
		View v = view.findViewById(R.id.game_voice);
	
		// The voice button is shown and wired only when some installed activity can handle speech
		// recognition.
		if (voiceRecognitionAvailable()) {          
            // utilize voice support
			v.setOnClickListener(this);
			v.setVisibility(View.VISIBLE);
        } else {
        	v.setVisibility(View.GONE);
        }
		
		return view;		
	
	}
	
	
	private boolean voiceRecognitionAvailable() {        
        PackageManager pm = getActivity().getPackageManager();        
        // An empty list of resolving activities yields false.
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);        
        return (activities.size() > 0);
    }
	
	
	
	@Override
	public void onResume() {		
		super.onResume();
		reconnect = true;
	}
	
	
	/**
	 * Builds blockedPlayers from scratch by scanning every stored key; for example,
	 * "BLOCK_PLAYER1" holding 1 adds "PLAYER1", while a value of 0 or a missing key adds nothing.
	 */
	public void loadSettings(){
		blockedPlayers = new ArrayList<String>();
		SharedPreferences settings = getActivity().getSharedPreferences("QUIZ_PREFS", 0);
		soundON = settings.getBoolean("sound", true);		
		vibrateON = settings.getBoolean("vibrate", false);
		autocorrectON = settings.getBoolean("autocorrect", false);
		
		
		Map<String, ?> userMap = settings.getAll();
		Set<String> keys = userMap.keySet();
		Iterator<String> iter = keys.iterator();
		while(iter.hasNext()){	
			String login = iter.next();
			if(login.startsWith("BLOCK_")){
				if(settings.getInt(login, 0)==1)
					blockedPlayers.add(login.replace("BLOCK_", ""));
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Dispatches every click wired in onCreateView, plus clicks that GameActivity forwards.
		switch (view.getId()) {
		case R.id.btnSend:
			sendMessage();
			break;
		case R.id.btn_tutorial_close:
			currentStep++;
			showTutorialStep(currentStep);
			break;
		case R.id.game_block:
			// Mode 2 turns the coming scores reply into a chooser of players to block.
			scoresReplyMode = 2;
			showScores();
			break;
		case R.id.game_list:
			scoresReplyMode = 1;
			showScores();
			break;
		case R.id.game_repeat:
			// Nothing happens until something has been sent at least once.
			if(reenteredText!=null){
				editMessage.setText(reenteredText);
				editMessage.setSelection(editMessage.length());
			}
			break;
			
		case R.id.game_position:
			// Bumping the counter first makes any pending PositionViewHider see a stale id, so it
			// does not run the hide animation a second time.
			positionShowId++;
			hidePosition();
			break;
			
		case R.id.game_voice:
			startRecognition();
			break;
		// Any other view is taken to be an ImageView whose tag text is appended to the input,
		// padded by spaces, with the cursor moved to the end.
		default:		
			ImageView imgView = (ImageView) view;
			editMessage.setText(editMessage.getText().toString() + " "
					+ imgView.getTag().toString() + " ");
			editMessage.setSelection(editMessage.getText().length());
			break;
		}
	}
	
	private void startRecognition() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);              
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());               
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "say it");              
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, voiceLanguage);
        // Started on the activity, so the result reaches GameActivity.onActivityResult, which
        // hands the matches to setMessageText.
        getActivity().startActivityForResult(intent, GameActivity.VOICE_INTENT);
	}
	
	/**
	 * Nothing is sent when the field is empty; otherwise the trimmed text is sent, the untrimmed
	 * text is kept for the repeat button and the field is cleared.
	 */
	public void sendMessage(){
		if(editMessage.getText().toString().length()>0){
			application.clientHandler.sendMESSAGE(editMessage.getText().toString().trim());	
			reenteredText = editMessage.getText().toString();
			editMessage.setText("");	
		}
		
	}
	
	/**
	 * Used for chosen voice results: the text is sent as it is and is not stored in reenteredText.
	 */
	public void sendMessage(String message){
		if(message.length()>0){
			application.clientHandler.sendMESSAGE(message);	
		}		
	}
	
	/**
	 * Only sends the request; the reply arrives in onScores and is handled according to
	 * scoresReplyMode.
	 */
	public void showScores(){		
		application.clientHandler.sendGET_SCORES();
	}
	/**
	 * The key is uppercased to match the comparison in onMessage; commit writes synchronously, and
	 * loadSettings then rebuilds blockedPlayers so new messages from this login are filtered at
	 * once.
	 */
	public void blockUser(String login){
		SharedPreferences settings = getActivity().getSharedPreferences("QUIZ_PREFS", 0);
		SharedPreferences.Editor editor = settings.edit();		
		editor.putInt("BLOCK_"+login.toUpperCase(), 1);	
		editor.commit();
		loadSettings();
	}
	
	@Override
	public void onMessage(final ClientEvent event) {
		if(getActivity()!=null)
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {				
				boolean eraseTip = false;
				
				// Player text by default; the cases below build system and alert texts from the
				// same field.
				String message = event.stringparam2;
				// intparam2 selects the system text; any other value leaves the player's own text.
				int messageType = Message.TYPE_REGULAR;
				
				switch (event.intparam2) {
				case Protocol.MESSAGE_PLAYER_CONNECT:
					message = event.stringparam2 + " " + getString(R.string.connect);
					messageType = Message.TYPE_SYSTEM;
					break;
				case Protocol.MESSAGE_PLAYER_DISCONNECT:
					message = event.stringparam2 + " " + getString(R.string.disconnect);
					messageType = Message.TYPE_SYSTEM;
					break;
				case Protocol.MESSAGE_RIGHT_ANSWER:
					message += " " + getString(R.string.rightAnswer);
					messageType = Message.TYPE_ALERT;
					sound(R.raw.newquestion);
					vibrate(666);					
					// The tip is cleared only once the right-answer message has actually been
					// added below.
					eraseTip = true;					
					break;
				case Protocol.MESSAGE_PLAYER_WIN:
					message = event.stringparam2 + " " + getString(R.string.playerWin);
					messageType = Message.TYPE_ALERT;
					sound(R.raw.startgame);
					vibrate(1500);
					break;    				
				default:
					break;
				}			

				// System and alert messages are always shown; regular ones are dropped when the
				// sender's uppercased login is blocked.
				if((messageType!=Message.TYPE_REGULAR)||(!blockedPlayers.contains(event.stringparam1.toUpperCase()))){
					//not more than 300 messages
					if (messagesList.size() >= 300) {
						messagesList.remove(0);
						messagesAdapter.notifyItemRemoved(0);
					}
					messagesList.add(new Message(event.stringparam1, event.intparam1, message, messageType, event.intparam3));	
					// Notified after adding, so the new item is the last one.
					messagesAdapter.notifyItemInserted(messagesAdapter.getItemCount() - 1);
					// Scrolls to the new last item.
					rvMessages.getLayoutManager().scrollToPosition(messagesAdapter.getItemCount() - 1);
					if(eraseTip)
						tipView.setText("");
				}	
			}
		});
	}

	@Override
	public void OnPlayersList(final ClientEvent event) {
		if(getActivity()!=null)
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// objparam must hold an ArrayList of Player; the cast is not checked.
				ArrayList<Player> list = (ArrayList<Player>) event.objparam;

				for (Player player : list) {
					playersMap.put(player.getLogin(), player);
				}

				//two players only
				if (list.size() == 2) {
					Player selfPlayer = null;
					Player anotherplayer = null;
					for (Player p : list) {
						if (p.getLogin().equals(application.login)) {
							selfPlayer = p;
						} else
							anotherplayer = p;
					}
					if (selfPlayer != null && anotherplayer != null) {
						if (selfPlayer != null) {
							// The badge appears only when the place changes; previousPosition
							// starts at 0, so the first two-player list always shows it.
							if (selfPlayer.getPosition() != previousPosition) {
								String positionText = selfPlayer.getPosition() + " (" + (selfPlayer.getPoints() - anotherplayer.getPoints()) + ")";
								positionView.setText(String.format(getString(R.string.game_position), positionText));
								showPosition();
							}
							previousPosition = selfPlayer.getPosition();
						}
					}
				}
			}
		});
	}
	
	/**
	 * Last place seen by OnPlayersList, used to show the badge only on change.
	 */
	int previousPosition = 0;
	
	/**
	 * Generation counter for the badge. Each show and each tap raises it, and a hider acts only if
	 * its captured id still matches. For example, a show at id 1 and another 3 s later at id 2:
	 * the first hider wakes at 5 s, sees 1 ≠ 2 and does nothing, and the second hides the badge at
	 * 8 s.
	 */
	int positionShowId = 0;
	
	private void showPosition(){
		if(getActivity()!=null){
			positionShowId++;
			positionView.setVisibility(View.VISIBLE);
			Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.tip_in);
			positionView.startAnimation(anim);
			
			// Hands the current generation to the timer.
			new PositionViewHider().execute(positionShowId);
		}
	}
	
	/**
	 * Waits five seconds off the UI thread, then hides the badge unless a newer show or a tap has
	 * raised the counter in the meantime.
	 */
	private class PositionViewHider extends AsyncTask<Integer, Integer, Integer>{

		private int positionShowId;

		@Override
		protected Integer doInBackground(Integer... params) {
			positionShowId = params[0];
			try {
				// An interrupt only ends the wait early; the id check still runs.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			// Runs on the UI thread and compares this task's id with the fragment's current one.
			if(positionShowId==Game.this.positionShowId)
				hidePosition();
			
		}
	}
	
	
	/**
	 * The view is set to GONE only when the exit animation ends, so the animation stays visible.
	 */
	private void hidePosition(){
		if(getActivity()!=null){
			Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.tip_out);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {	}
				
				@Override
				public void onAnimationRepeat(Animation animation) { }
				
				@Override
				public void onAnimationEnd(Animation animation) {
					positionView.setVisibility(View.GONE);					
				}
			});
	    	positionView.startAnimation(anim);
		}
	}

	@Override
	public void onMessageQuestion(final ClientEvent event) {
		if(getActivity()!=null){
			// Read before posting, so the Runnable only works with these final copies.
			final int type = event.intparam1;
			final String question = event.stringparam1;
			
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Any other type leaves a single space in the question field.
					String message = " ";
					// intparam1 selects the header: next game, waiting, next question or the question
					// text; other values show a blank.
					switch (type) {
					case Protocol.MESSAGE_QUESTION_NEW_GAME_STARTS:
						message = getString(R.string.qNextGame);
						sound(R.raw.startgame);
						break;
					case Protocol.MESSAGE_QUESTION_WAITING:
						message = getString(R.string.qMesWaiting);
						break;
					case Protocol.MESSAGE_QUESTION_NEW_QESTION_STARTS:
						message = getString(R.string.qNextQuestion);
						break;
					case Protocol.MESSAGE_QUESTION_NEW_QESTION:
						message = question;
						sound(R.raw.newquestion);
						vibrate(700);
						break;
					default:
						break;
					}
					txtQuestion.setText(message);
				}
			});
		}
	}

	@Override
	public void onMessageTip(final ClientEvent event) {
		if(getActivity()!=null){		
			
			
			final String tip = event.stringparam1;
			
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					tipView.setText(tip);
					sound(R.raw.tip);
					vibrate(300);
					
				}
			});
		}
	}

	@Override
	public void onLoginAck(ClientEvent event) {
		if(getActivity()!=null)
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getActivity(), getString(R.string.connectionEstablished), Toast.LENGTH_SHORT).show();
				
			}
		});
	}
	
	/**
	 * A new MediaPlayer is made for each sound and the field holds only the latest one.
	 * MediaPlayer.create returns null on failure, and that error or any other is swallowed, so a
	 * failed sound never stops message handling.
	 */
	public void sound(final int resource){
		try {
			if(soundON){				
					mediaPlayer = MediaPlayer.create(getActivity(), resource);
					// Each sound's player is released once it has played.
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer player) {
							player.release();
						}
					});
					mediaPlayer.start();				
			}
		} catch (Exception e) {

		}
	}
	
	/**
	 * Duration is in milliseconds.
	 */
	public void vibrate(int mills){
		if(vibrateON)
			vibrator.vibrate(mills);
	}
	
	
	
	/**
	 * Called by GameActivity.onKeyDown; a true return means the key was consumed here. Back asks
	 * for confirmation, and the volume keys change the music stream.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    	
	    	DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener() {
				
				// On confirmation, clears the static question, tip and message state, tells the
				// server the player left the room and closes the activity.
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sTip = null;
					sQuestion = null;
					staticMessagesList = null;
					
					reconnect = false;	
					dialog.dismiss();
					
					application.clientHandler.sendEXIT_ROOM();
					
				    getActivity().finish();					
					
				}
			};
			
	    	
	    	DialogInterface.OnClickListener negListener = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();					
				}
			};
			
			
			DialogFactory.makeTwoButtonDialog(getActivity(), 
					getString(R.string.sureExit), 
					posListener, 
					negListener, 
					getString(R.string.yes), 
					getString(R.string.no));
			// Consumed, so the activity does not close before the user answers the dialog.
			handled = true;
	    }
	    else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
	        // Volume keys act on the music stream and show the system volume UI.
	        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
	        handled = true;
	    }
	    else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
	        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
	        handled = true;
	    }
	    return handled;
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		boolean handled = false;
		
		// Enter in the message field sends the text.
		if (view.getId() == R.id.editMessage && keyCode == KeyEvent.KEYCODE_ENTER) {
			sendMessage();
			handled = true;
		}
		return handled;
	}
	
	@Override
	public void onScores(final List<Player> playersList) {
		if(getActivity()!=null)
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (Player player : playersList) {
					playersMap.put(player.getLogin(), player);
				}
				
				scoresList.clear();
				scoresList.addAll(playersList);
				if(scoresReplyMode==0)
					scoresReplyMode = 1;
				else{
					if(scoresReplyMode==1)
						try {
							DialogFactory.getScoresDialog(getActivity(), scoresList, getString(R.string.playersList), null, null, "OK", null).show();
						} catch (Exception e) {
							
						} 
					if(scoresReplyMode==2){
						// Reset first, so the next scores reply shows the plain list again.
						scoresReplyMode = 1;
						final String[] players = new String[scoresList.size()];
						for(int i=0; i<scoresList.size(); i++){
							try {
								players[i] = scoresList.get(i).getLogin();
							} catch (Exception e) {
								
							} 
						}
						// The block chooser is skipped while a tutorial step is running, but the
						// mode is still reset.
						if(currentStep==0){
							//choose user to block		
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(getString(R.string.chooseUser));
							builder.setItems(players, new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog, int item) {
							    	blockUser(players[item]);
							    	dialog.dismiss();
							    }
							});
							AlertDialog alert = builder.create();
							alert.show();
						}						
						
					}
				}	
			}
		});
	}	

	
	/**
	 * Steps 1–5 set the tutorial text, move the tutorial box and make the target view blink. Steps
	 * 3 and 4 also replace the previous target's blinking background with light gray. Step 6 hides
	 * the box and sets currentStep to 0, and any other step number does nothing.
	 */
	public void showTutorialStep(int step){
		switch (step) {
		case 1:
			tutorialLayout.setVisibility(View.VISIBLE);
			tutorialText.setText(getString(R.string.tutorial_1));			
			break;
		case 2:
			tutorialText.setText(getString(R.string.tutorial_2));
			blinkView(txtQuestion);
			break;
		case 3:
			RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) tutorialLayout.getLayoutParams();
			params3.addRule(RelativeLayout.BELOW, R.id.tipview);
			tutorialLayout.setLayoutParams(params3);
			tutorialText.setText(getString(R.string.tutorial_3));
			txtQuestion.setBackgroundResource(R.color.light_gray);
			blinkView(tipView);
			break;
		case 4:
			RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) tutorialLayout.getLayoutParams();
			params4.addRule(RelativeLayout.ABOVE, R.id.bottomLayout);
			params4.addRule(RelativeLayout.BELOW, -1);
			tutorialLayout.setLayoutParams(params4);
			tutorialText.setText(getString(R.string.tutorial_4));
			tipView.setBackgroundResource(R.color.light_gray);
			blinkView(editMessage);
			break;
		case 5:
			RelativeLayout.LayoutParams params5 = (RelativeLayout.LayoutParams) tutorialLayout.getLayoutParams();
			params5.addRule(RelativeLayout.ABOVE, -1);
			params5.addRule(RelativeLayout.CENTER_VERTICAL, -1);
			tutorialLayout.setLayoutParams(params5);
			tutorialText.setText(getString(R.string.tutorial_5));
			break;
		case 6:
			tutorialLayout.setVisibility(View.GONE);
			currentStep = 0;
			break;

		default:
			break;
		}			
		
	}	
	
	/**
	 * Replaces the view's background with an endless animation, switching every 500 ms between the
	 * blink drawable and transparent.
	 */
	private void blinkView(View view) {
		AnimationDrawable d = new AnimationDrawable();
        d.addFrame(getResources().getDrawable(R.drawable.tutorial_blink), 500);
        d.addFrame(new ColorDrawable(Color.TRANSPARENT), 500);
        d.setOneShot(false);
        view.setBackgroundDrawable(d);
        d.start();
	}


	/**
	 * Lists the recognizer's candidates; tapping one sends it at once through sendMessage(String),
	 * leaving the input field untouched, and Cancel sends nothing.
	 */
	public void setMessageText(ArrayList<String> matches) {
		final String[] vars = new String[matches.size()];
		for (int i = 0; i < matches.size(); i++) {
			try {
				vars[i] = matches.get(i);
			} catch (Exception e) {

			}
		}
		

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.choose_answer));
		builder.setItems(vars, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				sendMessage(vars[item]);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		AlertDialog alert = builder.create();
		alert.show();
	}
}

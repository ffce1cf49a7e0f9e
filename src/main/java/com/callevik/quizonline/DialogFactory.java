/*
 * Builds the app's dialogs as static helpers. They cover plain message dialogs with one or two
 * buttons and a change-password form that sends the new password through the client handler. There
 * is also a quick-registration dialog that drives the login screen's state and connection, a
 * scores list, and an ignore-list editor that saves removals to shared preferences. Custom dialogs
 * use the Dialog style, and several apply a font loaded from assets. Only the quick-registration
 * and scores dialogs can be cancelled with back or an outside tap.
 */
package com.callevik.quizonline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.callevik.quizonline.adapters.IgnoreAdapter;
import com.callevik.quizonline.adapters.PlayerAdapter;
import com.callevik.quizonline.model.ClientHandler;
import com.callevik.quizonline.model.Ignore;
import com.callevik.quizonline.model.Player;

import java.util.ArrayList;

public class DialogFactory {
	public static void makeOneButtonDialog(Context context, String msg, DialogInterface.OnClickListener listener) {
		
		DialogInterface.OnClickListener new_listener;
		
		if (listener == null) {
			new_listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};
		} else new_listener = listener;

		AlertDialog.Builder builder = new AlertDialog.Builder(context); 		
		 builder.setMessage(msg)
		        .setCancelable(false)
		        .setPositiveButton("OK", new_listener);
		 AlertDialog alert = builder.create();
		 // Any exception from show is swallowed, so when the context can no longer host a window
		 // the dialog simply does not appear and the caller gets no signal.
		 try {
			 alert.show();
		 }catch(Exception e) {}		
	}
	
	/**
	 * Unlike the one-button version, null listeners are passed straight to the builder and
	 * exceptions from show reach the caller.
	 */
	public static void makeTwoButtonDialog(Context context, String msg, DialogInterface.OnClickListener listener1,DialogInterface.OnClickListener listener2, String caption1, String caption2) {		
		AlertDialog.Builder builder = new AlertDialog.Builder(context); 		
		 builder.setMessage(msg)
		        .setCancelable(false)
		        .setPositiveButton(caption1, listener1)
		        .setNegativeButton(caption2, listener2);
		 AlertDialog alert = builder.create();		
		 alert.show();
	}
	
	public static String makeChangePasswordDialog(final Context context,final ClientHandler handler) {
		Typeface tf = Typeface.createFromAsset(context.getAssets(),"fonts/cgothic.TTF");	
		final Dialog dlg = new Dialog(context, R.style.Dialog);
		dlg.setContentView(R.layout.changepassworddlg);
		dlg.setCancelable(false);
		
		final EditText editPassword = dlg.findViewById(R.id.txtdlgPassword);
		final EditText editConfPassword = dlg.findViewById(R.id.txtdlgConfirmPassword);

		((TextView)dlg.findViewById(R.id.lbldlgconfpassword)).setTypeface(tf);
		((TextView)dlg.findViewById(R.id.lbldlgpassword)).setTypeface(tf);
		((Button)dlg.findViewById(R.id.btndlgok)).setTypeface(tf);
		((Button)dlg.findViewById(R.id.btndlgcancel)).setTypeface(tf);
		editPassword.setTypeface(tf);
		editConfPassword.setTypeface(tf);
		
		dlg.findViewById(R.id.btndlgcancel).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {					
				dlg.dismiss();
			}				
		});		

		Button b = dlg.findViewById(R.id.btndlgok);					
		b.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Checks run in order: a password under six characters shows one toast, and a
				// mismatch shows another. Only when both checks pass is the password sent, with a
				// null second argument, and the dialog closed, so a failed attempt keeps the form
				// open.
				if (editPassword.getText().length() < 6) {
					Toast.makeText(context, context.getString(R.string.passAtLeast), Toast.LENGTH_SHORT).show();
				}else if (!editPassword.getText().toString().equals(editConfPassword.getText().toString())) {
					Toast.makeText(context, context.getString(R.string.passNotSame), Toast.LENGTH_SHORT).show();
				}else {
					QuizApp app = (QuizApp)context.getApplicationContext();
					app.clientHandler.sendCHANGE_PASSWORD(editPassword.getText().toString(),null);
					dlg.dismiss();					
				}
			}
		});
		
		dlg.show();				
		return editPassword.getText().toString();		 	
	}	
	
	/**
	 * Takes the Login screen itself because Play Now writes its isFastRegistering and progressDlg
	 * fields and starts its connection.
	 */
	public static Dialog getFirstTimeDialog(final Login context) {
		final Dialog dlg = new Dialog(context, R.style.Dialog);
		dlg.setContentView(R.layout.fastregdlg);
		dlg.setCancelable(true);

		final EditText editLogin = dlg.findViewById(R.id.txtdlgLogin);				
		Button b = dlg.findViewById(R.id.btndlgPlayNow);
		
		b.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Accepts logins of 3 to 12 characters inclusive, so "abc" passes and a
				// 13-character login shows the toast. This dialog is not dismissed while the
				// connection starts.
				if (editLogin.getText().toString().length()>=3 && editLogin.getText().toString().length()<=12) {
					context.isFastRegistering=true;
					context.progressDlg = new ProgressDialog(context);
					context.progressDlg.setMessage(context.getString(R.string.waitPlease));
					context.progressDlg.show();
					context.connectServer();
				}else {
					Toast.makeText(context, context.getString(R.string.loginAtLeast), Toast.LENGTH_SHORT).show();
				}

			}
		});	
		
		b = dlg.findViewById(R.id.btndlgRegister);					
		b.setOnClickListener(new OnClickListener(){
			// Clears the fast-registration flag before handing over to the full registration flow.
			public void onClick(View v) {
				dlg.dismiss();
				context.isFastRegistering=false;
				context.registerSelected();				
			}
		});	

		b = dlg.findViewById(R.id.btndlgCancel);					
		b.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				dlg.dismiss();
				context.isFastRegistering=false;
			}
		});			
		// Returned without being shown; the caller decides when to show it.
		return dlg;
	}
	
	/**
	 * Button1 is always shown. A null button2 hides the second button and its delimiter, and a
	 * null listener on a shown button falls back to dismissing the dialog.
	 */
	public static Dialog getScoresDialog(final Activity context, ArrayList<Player> playersList, String caption, OnClickListener listener1, OnClickListener listener2,
			String button1, String button2) {
		final Dialog dlg = new Dialog(context, R.style.Dialog);
		dlg.setContentView(R.layout.scoresdlg);
		dlg.setCancelable(true);
		
		Button b = dlg.findViewById(R.id.btndlgok);		
		b.setText(button1);
		if (listener1 == null) {
			b.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					dlg.dismiss();				
				}});
		}else b.setOnClickListener(listener1);

		Button b2 = dlg.findViewById(R.id.btndlgcancel);		
		if (button2 != null) {
			b2.setText(button2);
			if (listener2 == null) {
				b2.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						dlg.dismiss();				
					}});
			}else b2.setOnClickListener(listener2);
		}else {
			b2.setVisibility(View.GONE);
			dlg.findViewById(R.id.scores_dlg_button_delimeter).setVisibility(View.GONE);
		}
		
		ListView listScores = dlg.findViewById(R.id.listScores);		
		ArrayAdapter<Player> scoresAdapter = new PlayerAdapter(context,playersList);
		listScores.setAdapter(scoresAdapter);
		return dlg;
	}

	/**
	 * Checking entries and pressing delete removes them from the list and remembers their
	 * logins. Save writes 0 to "BLOCK_<login>" for each remembered login. Deletes are never undone
	 * before saving.
	 */
	public static void makeIgnoreDialog(final Activity context, final ArrayList<Ignore> ignoreList) {
		Typeface tf = Typeface.createFromAsset(context.getAssets(),"fonts/cgothic.TTF");
		// Logins removed during this dialog's life; only Save writes them out.
		final ArrayList<String> deleted = new ArrayList<String>();
		final Dialog dlg = new Dialog(context, R.style.Dialog);
		dlg.setContentView(R.layout.ignorelistdlg);
		dlg.setCancelable(false);
		
		Button b = dlg.findViewById(R.id.btnSaveIgnoreList);		
		b.setTypeface(tf);
		b.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Each removal is stored as 0 under "BLOCK_" plus the login in the QUIZ_PREFS
				// file; commit writes synchronously before the dialog closes.
				SharedPreferences prefs = context.getSharedPreferences("QUIZ_PREFS", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				for (String s : deleted) {
					editor.putInt("BLOCK_"+s, 0);
				}
				editor.commit();
				dlg.dismiss();				
			}});		

		
		ListView listIgnore = dlg.findViewById(R.id.listBlocked);		
		final ArrayAdapter<Ignore> ignoreAdapter = new IgnoreAdapter(context,ignoreList);
		listIgnore.setAdapter(ignoreAdapter);
		
		b = dlg.findViewById(R.id.btnDeleteSelectedIgnore);					
		b.setTypeface(tf);
		b.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Walks backwards so removing index i does not shift entries still to be checked.
				// For example, with entries 0 to 3 where 1 and 3 have ignore 0, it removes 3 and
				// then 1, leaving 0 and 2. An entry counts as selected when its ignore field is 0.
				for (int i=ignoreList.size()-1;i>=0;i--) {
					if (ignoreList.get(i).ignore==0) {
						deleted.add(ignoreList.get(i).login);
						ignoreList.remove(i);
					}
				}
				ignoreAdapter.notifyDataSetChanged();				
			}
		});	

		// A bad window token, for instance when the activity is gone, and any other exception from
		// show are swallowed, so the dialog may silently not appear.
		try {
			dlg.show();
		}catch(android.view.WindowManager.BadTokenException ee) {			
		}
		catch(Exception e) {}
		 
	}	
	
	
}

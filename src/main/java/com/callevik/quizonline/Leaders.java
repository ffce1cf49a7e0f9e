/*
 * Shows a leaderboard chosen by three spinners: criterion (points, wins, questions), period (all
 * time, month, year) and position (top list or the current player's place). On creation it asks
 * the client handler directly for the current month's top list. The spinner listeners are attached
 * only when the first onLeaderBoard result arrives. After that, every selection change calls
 * refreshList, which maps the three indexes to one request name. Results replace the list shared
 * with the adapter on the UI thread and scroll to the current player. They may also reveal a tip
 * about zero points, which stays hidden once the user confirms its dialog.
 */
package com.callevik.quizonline;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.callevik.quizonline.adapters.PlayerAdapter;
import com.callevik.quizonline.model.Player;
import com.callevik.quizonline.utils.QuizLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/*
 * Leaders of quiz game. Top list and current player position.
 */
public class Leaders extends BaseFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener
{
	ListView listLeaders;
	ArrayList<Player> playersList;
	PlayerAdapter playersAdapter;
	
	String[] criterias;
	String[] periods;
	String[] positions;
	
	Spinner spinnerCriteria;
	Spinner spinnerPeriod;
	Spinner spinnerPosition;
	
	ProgressDialog progressDialog;
	View zeroExplanationView;
	
	/**
	 * False until the first leaderboard result; onLeaderBoard uses it so the three spinner
	 * listeners are attached only once.
	 */
	boolean refreshFirstTime;
	/**
	 * Set when the user confirms the zero-points dialog; from then on this fragment instance never
	 * shows the tip again.
	 */
	boolean zeroExplanationsWasShown = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        View v = inflater.inflate(R.layout.leaders, null);
        
        refreshFirstTime = false;
        
        // players loading
        listLeaders = v.findViewById(R.id.listLeaders);
        playersList = new ArrayList<Player>();
        playersAdapter = new PlayerAdapter(getActivity(), playersList);
        listLeaders.setAdapter(playersAdapter);
        
        // spinner of criterias
        criterias = new String[3];
        criterias[0] = getString(R.string.byPoints);
        criterias[1] = getString(R.string.byWins);
        criterias[2] = getString(R.string.byQuestions);
        
        spinnerCriteria = v.findViewById(R.id.spinnerCriteria);
        ArrayAdapter<String> adapterCriteria = new ArrayAdapter<String>(
        	getActivity(), android.R.layout.simple_spinner_item, criterias);
        adapterCriteria.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCriteria.setAdapter(adapterCriteria);
        
        // spinner of periods
        periods = new String[3];
        periods[0] = getString(R.string.periodAllTime);
        periods[1] = getString(R.string.periodMonth);
        periods[2] = getString(R.string.periodYear);
        
        spinnerPeriod = v.findViewById(R.id.spinnerPeriod);
        ArrayAdapter<String> adapterPeriod = new ArrayAdapter<String>(
        	getActivity(), android.R.layout.simple_spinner_item, periods);
        adapterPeriod.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPeriod.setAdapter(adapterPeriod);
        // Index 1 is the month period, matching the initial request below, which uses criterion 0
        // and position 0 (month top list by points).
        spinnerPeriod.setSelection(1);
        
        // spinner of positions (top and current player)
        positions = new String[2];
        positions[0] = getString(R.string.positionTop);
        positions[1] = getString(R.string.positionMe);
        
        spinnerPosition = v.findViewById(R.id.spinnerPosition);
        ArrayAdapter<String> adapterPosition = new ArrayAdapter<String>(
        	getActivity(), android.R.layout.simple_spinner_item, positions);
        adapterPosition.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPosition.setAdapter(adapterPosition);
        
        zeroExplanationView = v.findViewById(R.id.leaders_zero_expl_layout);
        zeroExplanationView.setOnClickListener(this);
        
        // initial request
        Calendar nowDate = Calendar.getInstance();
        int month = nowDate.get(Calendar.MONTH)+1;
        int year = nowDate.get(Calendar.YEAR);
        // First day of the current month as day.month.year with no zero padding; for month 3 the
        // string starts "01.3." followed by the year.
        String date = "01."+month+"."+year; 
        // Unlike refreshList, this initial request is skipped when there is no client handler.
        if (application.clientHandler!=null)
        	application.clientHandler.sendLEADERBOARD("GET_MONTH_TIME_TOP", date);
        
        return v;
    }
	
	@Override
	public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		// Whichever spinner fired, the request is rebuilt from all three current selections.
		refreshList(spinnerPeriod.getSelectedItemPosition(), 
				   spinnerPosition.getSelectedItemPosition(),
				   spinnerCriteria.getSelectedItemPosition());
	}
	
	/*
	 * Make request to server to refresh leaders list based current period, 
	 * position and criteria
	 */
	public void refreshList(int period, int position, final int criteria)
	{
		Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH)+1;
        int year = calendar.get(Calendar.YEAR);
        String date = "01."+month+"."+year;
		
        progressDialog = new ProgressDialog(getActivity());
    	progressDialog.setMessage(getString(R.string.waitGetting));
    	progressDialog.setCancelable(false);
    	progressDialog.show();
		// Dismissal is timed, not tied to the reply; onLeaderBoard never touches the dialog, so it
		// stays up for the full five seconds even when data arrives sooner.
		Thread t = new Thread( new DelayedDismiss( progressDialog ) );
		t.start();
        
		if (period == 0 && position == 0 && criteria == 0) { 
			QuizLog.d("Request all time top");
			application.clientHandler.sendLEADERBOARD("GET_ALL_TIME_TOP", date);
		}
		
		if (period == 0 && position == 1 && criteria == 0) {
			QuizLog.d("Request all time user");
			application.clientHandler.sendLEADERBOARD("GET_ALL_TIME_USER", date);
		}
		
		if (period == 1 && position == 0 && criteria == 0) {
			QuizLog.d("Request month time top");
			application.clientHandler.sendLEADERBOARD("GET_MONTH_TIME_TOP", date);
		}
		
		if (period == 1 && position == 1 && criteria == 0) { 
			QuizLog.d("Request month time user");
			application.clientHandler.sendLEADERBOARD("GET_MONTH_TIME_USER", date);
		}
		
		if (period == 2 && position == 0 && criteria == 0) {
			QuizLog.d("Request year time top");
			application.clientHandler.sendLEADERBOARD("GET_YEAR_TIME_TOP", date);
		}
		
		if (period == 2 && position == 1 && criteria == 0) {
			QuizLog.d("Request year time user");
			application.clientHandler.sendLEADERBOARD("GET_YEAR_TIME_USER", date);
		}
		
		if (period == 0 && position == 0 && criteria == 1) { 
			QuizLog.d("Request all time top by victory");
			application.clientHandler.sendLEADERBOARD("GET_ALL_TIME_VTOP", date);
		}
		
		if (period == 0 && position == 1 && criteria == 1) {
			QuizLog.d("Request all time user by victory");
			application.clientHandler.sendLEADERBOARD("GET_ALL_TIME_VUSER", date);
		}
		
		if (period == 1 && position == 0 && criteria == 1) {
			QuizLog.d("Request month time top by victory");
			application.clientHandler.sendLEADERBOARD("GET_MONTH_TIME_VTOP", date);
		}
		
		if (period == 1 && position == 1 && criteria == 1) {
			QuizLog.d("Request month time user by victory");
			application.clientHandler.sendLEADERBOARD("GET_MONTH_TIME_VUSER", date);
		}
		
		if (period == 2 && position == 0 && criteria == 1) {
			QuizLog.d("Request year time top by victory");
			application.clientHandler.sendLEADERBOARD("GET_YEAR_TIME_VTOP", date);
		}
		
		if (period == 2 && position == 1 && criteria == 1) {
			QuizLog.d("Request year time user by victory");
			application.clientHandler.sendLEADERBOARD("GET_YEAR_TIME_VUSER", date);
		}
		
		if (period == 0 && position == 0 && criteria == 2) { 
			QuizLog.d("Request all time top by questions");
			application.clientHandler.sendLEADERBOARD("GET_ALL_TIME_QTOP", date);
		}
		
		if (period == 0 && position == 1 && criteria == 2) {
			QuizLog.d("Request all time user by questions");
			application.clientHandler.sendLEADERBOARD("GET_ALL_TIME_QUSER", date);
		}
		
		if (period == 1 && position == 0 && criteria == 2) {
			QuizLog.d("Request month time top by questions");
			application.clientHandler.sendLEADERBOARD("GET_MONTH_TIME_QTOP", date);
		}
		
		if (period == 1 && position == 1 && criteria == 2) {
			QuizLog.d("Request month time user by questions");
			application.clientHandler.sendLEADERBOARD("GET_MONTH_TIME_QUSER", date);
		}
		
		if (period == 2 && position == 0 && criteria == 2) {
			QuizLog.d("Request year time top by questions");
			application.clientHandler.sendLEADERBOARD("GET_YEAR_TIME_QTOP", date);
		}
		
		if (period == 2 && position == 1 && criteria == 2) {
			QuizLog.d("Request year time user by questions");
			application.clientHandler.sendLEADERBOARD("GET_YEAR_TIME_QUSER", date);
		}
	}
	
	/**
	 * Holds its own dialog reference, so each refreshList call dismisses the dialog it created,
	 * even after the field has been replaced by a newer one. Any exception, including an interrupt
	 * during the sleep, is swallowed and leaves that dialog open.
	 */
	class DelayedDismiss implements Runnable
	{
		ProgressDialog dlg;
		
		public DelayedDismiss(ProgressDialog dlg)
		{
			this.dlg = dlg;
		}
		
		@Override
		public void run()
		{
			try
			{
				Thread.sleep(5000);
				dlg.dismiss();
			}
			catch(Exception ignore) { }
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parentView) {
	}

	/**
	 * If the fragment has no activity, the result is dropped, and so is the one-time listener
	 * setup. The listeners are attached on the calling thread before the list update is posted to
	 * the UI thread.
	 */
	@Override
	public void onLeaderBoard(final List<Player> players) 
	{
		if (getActivity()!=null) 
		{
			if(!refreshFirstTime)
			{
	        	// set listeners on spinners (only after first data refresh)
	    		spinnerPeriod.setOnItemSelectedListener(this);
	    		spinnerCriteria.setOnItemSelectedListener(this);
	    		spinnerPosition.setOnItemSelectedListener(this);
	    		refreshFirstTime = true;
			}
    		
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					playersList.clear();
					playersList.addAll(players);
			        playersAdapter.notifyDataSetChanged();
			        
			        // A value of -1 means the current player is not in the list; any other value
			        // is used as an index into playersList.
			        int selectedPosition = playersAdapter.getCurrentPlayerPosition();
					if (selectedPosition != -1)
					{
						// select current player in top-list
						listLeaders.setSelection(selectedPosition);
						
						// if current player has zero points -> show
						// explanation of zero points
						if (playersList.get(selectedPosition).getPoints() == 0
							&& !zeroExplanationsWasShown)
						{
							showZeroPointsExplanation();
						}
						else
						{
							// else make hide explanation of zero points
							zeroExplanationView.setVisibility(View.INVISIBLE);
						}
					}
					else
					{
						// jump to top of list if current player not found
						// in top-list
						listLeaders.setSelectionAfterHeaderView(); 
						
						// and make hide explanation of zero points
						zeroExplanationView.setVisibility(View.INVISIBLE);
					}
				}
			});
		}
	}

	/**
	 * The view is made visible before the tip_in animation starts, so the animation has something
	 * to draw.
	 */
	private void showZeroPointsExplanation()
	{
		Animation showAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.tip_in);
		zeroExplanationView.setVisibility(View.VISIBLE);
		zeroExplanationView.startAnimation(showAnimation);
	}
	
	/**
	 * The view is set INVISIBLE only when tip_out ends, so it stays visible while it animates
	 * away.
	 */
	private void hideZeroExplanations()
	{
		Animation hideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.tip_out);
		hideAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {	}
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation) {
				zeroExplanationView.setVisibility(View.INVISIBLE);
			}
		});
				
		zeroExplanationView.startAnimation(hideAnimation);
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		// Tapping the tip opens the explanation dialog; confirming it animates the tip out and
		// sets the flag that stops onLeaderBoard from showing it again.
		case R.id.leaders_zero_expl_layout:
			DialogFactory.makeOneButtonDialog(getActivity(), 
				getString(R.string.zero_expl_description), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						hideZeroExplanations();
						dialog.dismiss();
						zeroExplanationsWasShown = true;
					}
			});
			break;
		default:
			break;
		}
		
	}
}

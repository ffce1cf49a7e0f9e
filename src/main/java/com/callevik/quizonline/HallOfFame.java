/*
 * Shows a yearly hall of fame: a grid of monthly winners and an optional player of the year, for
 * the year shown in a text label. The label starts at the current calendar year and is the only
 * record of which year is selected. The previous and next buttons parse it, shift it by one and
 * send the new year to the client handler. Results arrive through onHOF. That method posts its
 * work to the activity's UI thread, refills the list shared with the grid adapter and hides the
 * progress dialog that the buttons opened.
 */
package com.callevik.quizonline;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.callevik.quizonline.adapters.HOFAdapter;
import com.callevik.quizonline.model.ClientListener;
import com.callevik.quizonline.model.Player;
import com.callevik.quizonline.utils.Images;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/*
 * Hall Of Fame
 */
public class HallOfFame extends BaseFragment implements View.OnClickListener, ClientListener
{
	Button btnNext;
	Button btnPrev;
	TextView txtYear;
	String[] months;
	HOFAdapter adapter;
	ProgressDialog progress;
	/**
	 * Backing list handed to the adapter once; onHOF clears and refills this same instance, so the
	 * grid stays bound to it.
	 */
	ArrayList<Player> playersArray;
	
	ImageView bestPlayerImage;
	TextView bestPlayerName;
	TextView bestPlayerPoints;
	View bestPlayerView;
	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        View v = inflater.inflate(R.layout.halloffame, null);
        
        // year navigation buttons
        btnNext = v.findViewById(R.id.btnNextYear);
        btnNext.setOnClickListener(this);
        btnNext.setText(">");
        
        btnPrev = v.findViewById(R.id.btnPrevYear);
        btnPrev.setOnClickListener(this);
        btnPrev.setText("<");
        
        txtYear = v.findViewById(R.id.txtYearName);
        // Every later request parses this text back into an int, so the label must always hold a
        // plain year number.
        txtYear.setText(""+Calendar.getInstance().get(Calendar.YEAR));
        
        Button btnAboutRating = v.findViewById(R.id.btnAboutRating);
        btnAboutRating.setOnClickListener(this);
        
        // init list of players data
        playersArray = new ArrayList<Player>();
        adapter = new HOFAdapter(getActivity(), R.layout.hof_item, playersArray);
        
        GridView gridView = v.findViewById(R.id.hofGrid);
        gridView.setAdapter(adapter);
        
        bestPlayerImage = v.findViewById(R.id.hof_best_image);
        bestPlayerView = v.findViewById(R.id.hof_playerofyear_layout);
        bestPlayerName = v.findViewById(R.id.hof_best_name);
        bestPlayerPoints = v.findViewById(R.id.hof_best_points);
        
        progress = new ProgressDialog(getActivity());
        progress.setMessage(getString(R.string.waitPlease));
        
        // The first load shows no progress dialog; onHOF hides the dialog only when it is showing,
        // so the missing show here has no effect.
        if(application.clientHandler != null) 
        {
        	// send get hall of fame
        	application.clientHandler.sendGET_HALL_OF_FAME(
				Integer.parseInt(txtYear.getText().toString()));
        }
        
        return v;
    }

	public void onClick(View view)
	{
		switch(view.getId())
		{
		case R.id.btnAboutRating:
			DialogFactory.makeOneButtonDialog(getActivity(), getString(R.string.ratingCalc), 
	    			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			break;
			
		case R.id.btnNextYear:
			// Without a client handler no year can be asked for, so the year stays.
			if (application.clientHandler == null) break;
			if (!progress.isShowing()) {
				progress.show();
			}
			// The label is updated first and then parsed again for the request, so the year sent
			// always equals the year displayed; a label holding N becomes N+1.
			txtYear.setText(""+(Integer.parseInt(txtYear.getText().toString()) + 1));
			application.clientHandler.sendGET_HALL_OF_FAME(
					Integer.parseInt(txtYear.getText().toString()));
			break;
			
		case R.id.btnPrevYear:
			if (application.clientHandler == null) break;
			if (!progress.isShowing()) {
				progress.show();
			}
			txtYear.setText(""+(Integer.parseInt(txtYear.getText().toString()) - 1));
			application.clientHandler.sendGET_HALL_OF_FAME(
					Integer.parseInt(txtYear.getText().toString()));
			break;
		}
	}

	/**
	 * For each month position from 1 to 12, every player with that position is added in list
	 * order. A placeholder Player(null, 0, 0) fills any month with no match. Two players sharing a
	 * position give that month two cells, so the grid has exactly twelve cells only when positions
	 * are unique. Position 0 marks the player of the year, shown in its own panel.
	 */
	public void onHOF(final List<Player> players) {
		if (getActivity()!=null) getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				playersArray.clear();
				for(int i = 1; i<=12; ++i) {
					boolean foundMonth = false;
					for(Player p : players) {
						if (p.getPosition()==i) {
							playersArray.add(p);
							foundMonth=true;
						}
					}
					if (!foundMonth) {
						playersArray.add(new Player(null, 0, 0));
					}
				}
				adapter.notifyDataSetChanged();
				// Only the first element is checked for position 0, so a position-0 player later
				// in the list never reaches the panel; an empty result hides the panel.
				if (players.size() > 0 && players.get(0).getPosition() == 0)
				{
					bestPlayerView.setVisibility(View.VISIBLE);
					final Player bestPlayer = players.get(0);
					bestPlayerName.setText(bestPlayer.getLogin());
					bestPlayerPoints.setText(String.valueOf(bestPlayer.getPoints()));
					Images.loadProfileImage(bestPlayerImage,
							bestPlayer.getGravatarMail(),
							bestPlayer.getLogin());
				}
				else
				{
					bestPlayerView.setVisibility(View.GONE);
				}
				if (progress.isShowing()) 
					progress.hide();
			}
		});
	}

}

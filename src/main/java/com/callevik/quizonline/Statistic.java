package com.callevik.quizonline;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The main menu's leaderboard entry: Leaders and HallOfFame, one at a time, switched by the two
 * buttons over them.
 */
public class Statistic extends Fragment implements View.OnClickListener {

	private View btnLeaders;
	private View btnHallOfFame;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.statistic, null);
		btnLeaders = v.findViewById(R.id.btnStatisticLeaders);
		btnLeaders.setOnClickListener(this);
		btnHallOfFame = v.findViewById(R.id.btnStatisticHallOfFame);
		btnHallOfFame.setOnClickListener(this);
		if (savedInstanceState == null)
			show(btnLeaders);
		return v;
	}

	@Override
	public void onClick(View view) {
		show(view);
	}

	//the button of the shown page is disabled
	private void show(View button) {
		btnLeaders.setEnabled(button != btnLeaders);
		btnHallOfFame.setEnabled(button != btnHallOfFame);
		getChildFragmentManager().beginTransaction()
				.replace(R.id.statistic_container, button == btnLeaders ? new Leaders() : new HallOfFame())
				.commit();
	}
}

/*
 * List adapter for game rooms, with each row showing a title built from the room id, the question
 * language with its flag, and a player count. Rows are reused through convertView, and every field
 * is set on each call, so no old values carry over.
 */
package com.callevik.quizonline.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.callevik.quizonline.R;
import com.callevik.quizonline.model.Protocol;
import com.callevik.quizonline.model.Room;

import java.util.List;

public class RoomsAdapter extends ArrayAdapter<Room> {
	
	private Context context;
	private List<Room> itemsList;
	private LayoutInflater inflater;

	public RoomsAdapter(Context context, List<Room> objects) {
		super(context, R.layout.room_item, objects);
		this.itemsList = objects;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.room_item, null);
		}
		
		Room room = itemsList.get(position);
		
		TextView tvTitle = v.findViewById(R.id.room_item_title);	
		// The title joins the localized room label, "#" and the id, so room 7 shows the label
		// followed by "#7".
		tvTitle.setText(context.getString(R.string.room) + "#" + room.getId());
		
		TextView tvSubtitle = v.findViewById(R.id.room_item_subtitle);
		ImageView flag = v.findViewById(R.id.room_item_flag);
		
		// everything but English is shown as Russian
		String lang;
		// Any language value other than LANGUAGE_EN falls through to the Russian label and flag.
		if (room.getLanguage() == Protocol.LANGUAGE_EN) {
			lang = context.getString(R.string.english);
			flag.setImageResource(R.drawable.flag_usa);
		} else {
			lang = context.getString(R.string.russian);
			flag.setImageResource(R.drawable.flag_ru);
		}
		
		tvSubtitle.setText(context.getString(R.string.questionsLang) + " " + lang);
		
		TextView tvPlayersCount = v.findViewById(R.id.room_players_count);
		// A count of 0 or less is shown as "1", and a count of 4 is shown as "4".
		if (room.getPlayersCount() > 0){
			tvPlayersCount.setText("" + room.getPlayersCount());
		} else {
			tvPlayersCount.setText("1");
		}
		return v;
	}
	
}

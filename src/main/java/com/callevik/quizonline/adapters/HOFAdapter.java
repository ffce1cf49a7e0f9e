/*
 * Fills the hall-of-fame list with one row per Player. Each row shows a month name picked by its
 * position and, when the entry has a login, that player's login, points and a profile image loaded
 * by Images.loadProfileImage from the gravatar mail and login.
 */
package com.callevik.quizonline.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.callevik.quizonline.R;
import com.callevik.quizonline.model.Player;
import com.callevik.quizonline.utils.Images;

import java.text.DateFormatSymbols;
import java.util.ArrayList;

/**
 * Hall of fame cells, one a month: the month's name and its best player. A month without a
 * player (login null) shows its name alone.
 */
public class HOFAdapter extends ArrayAdapter<Player> {

    private final int layout;
    private final LayoutInflater inflater;
    /**
     * Month names come from the default locale, and only the first twelve are used, picked by
     * position % 12: row 0 shows January and row 13 shows months[1], February.
     */
    private final String[] months = DateFormatSymbols.getInstance().getMonths();

    public HOFAdapter(Activity activity, int layout, ArrayList<Player> objects) {
        super(activity, layout, objects);
        this.layout = layout;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so each branch below sets all three player views; a reused row never
        // keeps the previous player's login, points or image.
        if (convertView == null)
            convertView = inflater.inflate(layout, null);
        Player player = getItem(position);

        ((TextView) convertView.findViewById(R.id.hof_item_month)).setText(months[position % 12]);
        TextView login = convertView.findViewById(R.id.hof_item_login);
        TextView points = convertView.findViewById(R.id.hof_item_points);
        ImageView image = convertView.findViewById(R.id.hof_item_image);
        if (player.getLogin() == null) {
            login.setText("");
            points.setText("");
            image.setVisibility(View.INVISIBLE);
        } else {
            login.setText(player.getLogin());
            points.setText(String.valueOf(player.getPoints()));
            image.setVisibility(View.VISIBLE);
            Images.loadProfileImage(image, player.getGravatarMail(), player.getLogin());
        }
        return convertView;
    }
}

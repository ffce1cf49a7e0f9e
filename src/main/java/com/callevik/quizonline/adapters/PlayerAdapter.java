/*
 * List adapter for the player ranking, showing each player's login, points, rank and avatar. Rows
 * for the signed-in user are tinted red. That user is found by comparing the player's login with
 * the application's login after uppercasing both, the same test getCurrentPlayerPosition uses to
 * return that user's list index. Rows are reused through convertView.
 */
package com.callevik.quizonline.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.callevik.quizonline.QuizApp;
import com.callevik.quizonline.R;
import com.callevik.quizonline.model.Player;
import com.callevik.quizonline.utils.Images;

import java.util.ArrayList;

public class PlayerAdapter extends ArrayAdapter<Player> {

    private LayoutInflater inflater;
    private ArrayList<Player> items;
    private QuizApp application;
    private int imageSize;

    public PlayerAdapter(Activity activity, ArrayList<Player> objects) {
        super(activity, R.layout.player_item, objects);
        this.items = objects;
        this.application = (QuizApp) activity.getApplicationContext();
        this.inflater = LayoutInflater.from(activity);
        imageSize = (int) activity.getResources().getDimension(R.dimen.players_list_image_size);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Player player = items.get(position);
        if (convertView == null)
            convertView = inflater.inflate(R.layout.player_item, null);

        // Every field and the background are set on each call because a reused convertView still
        // holds the previous player's values.
        TextView txtLogin = convertView.findViewById(R.id.player_item_login);
        txtLogin.setText(player.getLogin());

        TextView txtPoints = convertView.findViewById(R.id.player_item_points);
        txtPoints.setText(player.getPoints() + "");

        TextView txtPosition = convertView.findViewById(R.id.player_item_position);
        // A stored position of 0 means no rank was supplied, so the list order is shown instead;
        // the third item with position 0 shows "3".
        if (player.getPosition() != 0)
            txtPosition.setText(player.getPosition() + "");
        else
            txtPosition.setText((position + 1) + "");

        ImageView imageView = convertView.findViewById(R.id.player_item_image);

        Images.loadProfileImage(imageView, player.getGravatarMail(), player.getLogin());

        // highlight the current user's row
        if (player.getLogin().toUpperCase().equals(application.login.toUpperCase()))
            convertView.setBackgroundColor(Color.argb(50, 255, 0, 0));
        else
            convertView.setBackgroundColor(Color.TRANSPARENT);
        return convertView;
    }

    /**
     * Scans from the start and returns the first matching index, or -1 when the signed-in user is
     * not in the list.
     */
    public int getCurrentPlayerPosition() {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).getLogin().toUpperCase().equals(application.login.toUpperCase()))
                return i;
        return -1;
    }
}

/*
 * Shows and edits the signed-in player's profile over the server connection. Opening the view
 * sends a player-info request for the current login and shows a progress dialog; the reply arrives
 * in onPlayerInfo, which fills the fields and closes the dialog. save, called from the activity's
 * Save action, sends the edited name, city and avatar e-mail, and a successful update triggers a
 * fresh info request so the screen shows the stored values. isLoaded and canEdit are set only from
 * server replies and decide whether save sends anything.
 */
package com.callevik.quizonline;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.callevik.quizonline.model.Player;
import com.callevik.quizonline.model.Protocol;
import com.callevik.quizonline.utils.Images;

import java.text.DateFormat;

public class MyProfile extends BaseFragment implements View.OnClickListener {
	/**
	 * isLoaded becomes true only after a non-demo profile reply; canEdit follows the demo flag of
	 * the latest reply.
	 */
	boolean isLoaded = false;
	boolean canEdit = false;
	
	private ImageView profileImageView;
	
    private View avatarTipView;
	
	private TextView login;
	private TextView city;
	private TextView name;
	private TextView gravatarmail;
	private TextView lastDate;
	private TextView regdate;
	private ProgressDialog progress;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.my_profile, null);
		profileImageView = view.findViewById(R.id.profile_image);
		avatarTipView = view.findViewById(R.id.profile_avatar_expl_layout);
        avatarTipView.setOnClickListener(this);
        
		login = view.findViewById(R.id.profile_login);
		city = view.findViewById(R.id.my_profile_city);
		gravatarmail = view.findViewById(R.id.my_profile_gravatar_mail);
		name = view.findViewById(R.id.my_profile_name);
		lastDate  = view.findViewById(R.id.my_profile_lastdate);
		regdate  = view.findViewById(R.id.my_profile_register_date);
		// The reply comes back asynchronously through onPlayerInfo, which closes the progress
		// dialog shown below.
		if (application.clientHandler != null)
			application.clientHandler.sendPLAYER_INFO(application.login);
		progress = new ProgressDialog(getActivity());
		progress.setMessage(getString(R.string.waitPlease));
		progress.show();
		return view;
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.profile_avatar_expl_layout:
            showAvatarTip();
            break;
        default:
            break;
        }
    }

    /**
     * Both listeners dismiss the dialog and fade the tip out; the second one also opens the
     * Gravatar site in a browser.
     */
    private void showAvatarTip() {
        DialogFactory.makeTwoButtonDialog(getActivity(), getString(R.string.ava_expl_description), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                hideAvatarTipView();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                hideAvatarTipView();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
                        Uri.parse("http://www.gravatar.com"));
                startActivity(browserIntent);
            }
            
        }, "OK", getString(R.string.register));
        
    }

    /**
     * Sets the tip INVISIBLE only when the fade-out ends, so the animation plays first and the
     * view keeps its layout space afterwards.
     */
    private void hideAvatarTipView() {
        Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.tip_out);
        a.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                avatarTipView.setVisibility(View.INVISIBLE);
            }
        });
        avatarTipView.startAnimation(a);
    }
	
	/**
	 * Posts its work to the UI thread because it touches views, and does nothing when the fragment
	 * has no activity.
	 */
	@Override
	public void onPlayerInfo(final Player player) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A demo account (isDemo 1) gets a notice and read-only fields; isLoaded is
					// not changed here, so save does nothing unless an earlier reply loaded a real
					// profile.
					if (player.getIsDemo() == 1) {
						DialogFactory.makeOneButtonDialog(getActivity(), getString(R.string.cant_my_profile), null);
						city.setEnabled(false);
						gravatarmail.setEnabled(false);
						name.setEnabled(false);
						canEdit = false;
					}
					else {
						canEdit = true;
						city.setEnabled(true);
						gravatarmail.setEnabled(true);
						name.setEnabled(true);
						
						login.setText(player.getLogin());
						DateFormat df = android.text.format.DateFormat.getDateFormat(getActivity());
						lastDate.setText(df.format(player.getLastDate()));
						regdate.setText(df.format(player.getRegDate()));
						// A null field leaves the existing text; the avatar is loaded only when an
						// e-mail is present.
						if (player.getGravatarMail() != null) {
						    gravatarmail.setText(player.getGravatarMail());
						    Images.loadProfileImage(profileImageView, player.getGravatarMail(), player.getLogin());
						}
						if (player.getCity() != null)
						    city.setText(player.getCity());
						if (player.getName() != null)
						    name.setText(player.getName());
						isLoaded = true;
					}
					// Runs in both branches, ending the wait started in onCreateView or in save.
					if (progress != null && progress.isShowing()) 
						progress.dismiss();
					
				}
			});
		} 
	}
	
	/**
	 * On success it requests the player info again, and that reply dismisses the progress dialog;
	 * on failure it shows an error and dismisses the dialog here.
	 */
	@Override
	public void onUpdatePlayer(final int result) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (result == Protocol.UPDATE_PLAYER_OK) {
						application.clientHandler.sendPLAYER_INFO(application.login);
						Toast.makeText(getActivity(), getString(R.string.success_update_profile), Toast.LENGTH_LONG).show(); 
					} else {
						DialogFactory.makeOneButtonDialog(getActivity(), getString(R.string.error_update_profile), null);
						if (progress != null && progress.isShowing()) 
							progress.dismiss();
					}
				}
			});
		} 
	}
	
	/**
	 * Does nothing until a profile has loaded. Builds a Player from the shown login and the edited
	 * fields, sends it as an update, and clears the avatar image; the info reply after a
	 * successful update loads it again when an e-mail is set.
	 */
	public void save() {
		if (isLoaded) {
			hideKeyboard();
			if (!canEdit) 
				DialogFactory.makeOneButtonDialog(getActivity(), getString(R.string.cant_my_profile), null);
			else {
				if (progress != null && !progress.isShowing()) 
					progress.show();
				
				Player player = new Player(login.getText().toString(), 0, 0);
				player.setName(name.getText().toString());
				player.setCity(city.getText().toString());
				player.setGravatarMail(gravatarmail.getText().toString());
				application.clientHandler.sendUPDATE_PLAYER(player);
				profileImageView.setImageDrawable(null);
			}
		}
	}
}

/*
 * Fragment for local preferences: sound, vibration and image check boxes stored in the
 * "QUIZ_PREFS" shared preferences, plus buttons for the ignore list and a password change.
 * loadSettings restores the boxes and builds the ignore list from stored keys before the change
 * listeners are attached. After that, any box change, whether from the box itself or from its row,
 * rewrites all three values through saveSettings. A password-change acknowledgement from the
 * server ends in a toast.
 */
package com.callevik.quizonline;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.callevik.quizonline.model.ClientEvent;
import com.callevik.quizonline.model.Ignore;

import java.util.ArrayList;
import java.util.Map;

public class Settings extends BaseFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    CheckBox checkSound;
    CheckBox checkVibrate;
    CheckBox checkImages;
    Button btnChangePassword;
    String newPassword;
    ArrayList<Ignore> ignoreList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings, null);

        checkVibrate = v.findViewById(R.id.cb_settings_vibrate);
        checkSound = v.findViewById(R.id.cb_settings_sound);
        checkImages = v.findViewById(R.id.cb_settings_images);

        v.findViewById(R.id.layout_settings_images).setOnClickListener(this);
        v.findViewById(R.id.layout_settings_sound).setOnClickListener(this);
        v.findViewById(R.id.layout_settings_vibrate).setOnClickListener(this);
        v.findViewById(R.id.btnIgnoreList).setOnClickListener(this);
        btnChangePassword = v.findViewById(R.id.btnChangePassword);
        btnChangePassword.setOnClickListener(this);

        loadSettings();

        // Attaching the listeners only after loadSettings keeps the restore step from triggering
        // saveSettings.
        checkVibrate.setOnCheckedChangeListener(this);
        checkImages.setOnCheckedChangeListener(this);
        checkSound.setOnCheckedChangeListener(this);


        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_settings_images:
                // Toggling through setChecked fires onCheckedChanged, so a row tap is saved just
                // like a tap on the box.
                checkImages.setChecked(!checkImages.isChecked());
                break;
            case R.id.layout_settings_sound:
                checkSound.setChecked(!checkSound.isChecked());
                break;
            case R.id.layout_settings_vibrate:
                checkVibrate.setChecked(!checkVibrate.isChecked());
                break;
            case R.id.btnIgnoreList:
                // ignoreList is filled in loadSettings, which always runs from onCreateView
                // before any click can arrive.
                if (ignoreList.size() == 0) {
                    DialogFactory.makeOneButtonDialog(getActivity(), getActivity().getString(R.string.ignore_empty), null);
                } else {
                    showIgnoreList();
                }

                break;
            case R.id.btnChangePassword:
                newPassword = DialogFactory.makeChangePasswordDialog(getActivity(), application.clientHandler);
                break;
            default:
                break;

        }

    }

    private void showIgnoreList() {
        DialogFactory.makeIgnoreDialog(getActivity(), ignoreList);
    }

    public void saveSettings() {
        SharedPreferences settings = getActivity().getSharedPreferences(
                "QUIZ_PREFS", 0);
        // All three values are written on every change, and commit blocks until the write
        // finishes.
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("sound", checkSound.isChecked());
        editor.putBoolean("vibrate", checkVibrate.isChecked());
        editor.putBoolean("images", checkImages.isChecked());
        editor.commit();
        // The images box state is copied as is into dontLoadUserImages, so a checked box sets it
        // to true.
        QuizConfig.dontLoadUserImages = checkImages.isChecked();
    }

    public void loadSettings() {
        SharedPreferences settings = getActivity().getSharedPreferences(
                "QUIZ_PREFS", 0);
        // Defaults when nothing is stored: sound on, vibration and images off.
        checkSound.setChecked(settings.getBoolean("sound", true));
        checkVibrate.setChecked(settings.getBoolean("vibrate", false));
        checkImages.setChecked(settings.getBoolean("images", false));

        // A fresh list on each load, so entries are not duplicated when the view is recreated.
        ignoreList = new ArrayList<Ignore>();
        Map<String, ?> allSettings = settings.getAll();
        for (String key : allSettings.keySet()) {
            if (key.startsWith("BLOCK_")) {
                // Only keys starting with BLOCK_ whose int value is 1 count; example: "BLOCK_nick"
                // stored as 1 adds an Ignore for "nick", while stored as 0 it is skipped.
                if (settings.getInt(key, 0) == 1) {
                    ignoreList.add(new Ignore(key.replace("BLOCK_", ""), 1));

                }
            }
        }
    }

    @Override
    public void onChangePasswordACK(ClientEvent e) {
        // The acknowledgement may arrive off the UI thread, so the toast is posted to it, and only
        // while the fragment has an activity.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), getString(R.string.passChanged),
                            Toast.LENGTH_LONG).show();
                }
            });
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Whichever box changed, all three are saved.
        saveSettings();
    }
}

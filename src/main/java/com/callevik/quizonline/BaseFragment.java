/*
 * Gives fragments do-nothing implementations of the ClientListener callbacks, so subclasses
 * override only the events they handle. Each instance subscribes to the application's client
 * handler on create and removes itself from the handler's listener list on destroy; both steps are
 * skipped when no handler exists. A helper hides the soft keyboard for the fragment's view.
 */
package com.callevik.quizonline;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.inputmethod.InputMethodManager;

import com.callevik.quizonline.model.ClientEvent;
import com.callevik.quizonline.model.ClientListener;
import com.callevik.quizonline.model.Player;
import com.callevik.quizonline.model.Room;

import java.util.List;

public class BaseFragment extends Fragment implements ClientListener {

    public QuizApp application;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.application = (QuizApp) getActivity().getApplicationContext();
        // With no handler at create time the fragment is never subscribed and receives no events.
        if (application.clientHandler != null) application.clientHandler.addClientListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (application.clientHandler != null) application.clientHandler.listenerList.remove(this);
    }

    public void hideKeyboard() {
        // Does nothing when detached; getView must still be non-null, so call this only between
        // onCreateView and the view's destruction.
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
        }
    }


    public void onMessage(ClientEvent event) {
    }

    public void OnPlayersList(ClientEvent event) {

    }

    public void onLoginAck(ClientEvent event) {

    }

    public void onRegisterAck(ClientEvent event) {

    }

    public void onRequestAck(ClientEvent event) {

    }

    public void onMessageQuestion(ClientEvent event) {

    }

    public void onMessageTip(ClientEvent event) {

    }

    public void onLeaderBoard(List<Player> playersList) {

    }

    public void onSuggestQuestionACK(ClientEvent event) {

    }

    public void onChangePasswordACK(ClientEvent event) {

    }

    public void onScores(List<Player> playersList) {

    }

    public void onRegisterFastAck(ClientEvent event) {

    }


	@Override
	public void onHOF(List<Player> players) {
	}

    @Override
    public void onRoomList(List<Room> roomList) {

    }

    @Override
    public void onEnterRoom(int result) {

    }

    @Override
    public void onRoomInfo(List<Player> playersList) {

    }

    @Override
    public void onPlayerInfo(Player player) {

    }

    @Override
    public void onUpdatePlayer(int result) {

    }

}

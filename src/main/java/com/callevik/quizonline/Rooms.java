/*
 * Fragment that lists quiz rooms from the server and lets the user join one. Creating the view
 * sends a room-list request, and onRoomList refills the list the adapter shows. Tapping a room
 * sends a room-info request and remembers the room id; the reply opens a players dialog whose join
 * button sends an enter-room request, with isEnteringRoomNow allowing only one request in flight.
 * A successful onEnterRoom starts GameActivity with a voice-search language taken from the
 * remembered room.
 */
package com.callevik.quizonline;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.callevik.quizonline.adapters.RoomsAdapter;
import com.callevik.quizonline.model.Player;
import com.callevik.quizonline.model.Protocol;
import com.callevik.quizonline.model.Room;

import java.util.ArrayList;
import java.util.List;

public class Rooms extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * The adapter keeps this same list instance, so updates change it in place and call
     * notifyDataSetChanged instead of assigning a new list.
     */
    private List<Room> roomsList;
    private ListView roomsListView;
    private ProgressBar progress;
    private RoomsAdapter roomsAdapter;
    /**
     * -1 means no room has been tapped yet; the join button and the language lookup in onEnterRoom
     * both skip their work while it is -1.
     */
    private int lastSelectedRoomId = -1;
    /**
     * True from the moment an enter-room request is sent until it fails or the fragment resumes,
     * so repeated join clicks send only one request.
     */
    private boolean isEnteringRoomNow = false;
    private Dialog scoresDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rooms, null);

        roomsList = new ArrayList<Room>();
        roomsAdapter = new RoomsAdapter(getActivity(), roomsList);
        roomsListView = v.findViewById(R.id.rooms_list);
        roomsListView.setAdapter(roomsAdapter);
        roomsListView.setOnItemClickListener(this);
        progress = v.findViewById(R.id.roomsListProgress);

        queryRoomsList();
        return v;
    }

    public void queryRoomsList() {
        // Only onRoomList hides the spinner, so without a client handler it stays visible because
        // no request goes out.
        progress.setVisibility(View.VISIBLE);

        if (application.clientHandler != null)
            application.clientHandler.sendROOMS_LIST();
    }

    @Override
    public void onRoomList(final List<Room> rooms) {
        // Server callbacks may arrive off the UI thread, so list and view changes are posted to
        // it; a fragment with no activity drops the reply.
        if (getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    roomsList.clear();
                    roomsList.addAll(rooms);
                    roomsAdapter.notifyDataSetChanged();
                    progress.setVisibility(View.INVISIBLE);

                }
            });
        }
    }

    @Override
    public void onEnterRoom(final int result) {
        if (getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // ENTER_ROOM_OK is the only result treated as a successful entry; any other
                    // value shows a toast and allows another attempt.
                    if (result == Protocol.ENTER_ROOM_OK) {
                        if (scoresDialog != null && scoresDialog.isShowing()) {
                            scoresDialog.dismiss();
                        }

                        Intent intent = new Intent(getActivity(), GameActivity.class);
                        String lang = "en-US";
                        // Looks up the remembered room in the current list; example: a room with
                        // LANGUAGE_RU gives "ru-RU", while any other language or a room no longer
                        // listed keeps "en-US".
                        if (lastSelectedRoomId != -1) {
                            for (Room room : roomsList) {
                                if (room.getId() == lastSelectedRoomId && room.getLanguage() == Protocol.LANGUAGE_RU) {
                                    lang = "ru-RU";
                                    break;
                                }
                            }
                        }
                        intent.putExtra("VOICE_SEARCH_LANGUAGE", lang);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.room_fool), Toast.LENGTH_LONG).show();
                        isEnteringRoomNow = false;
                    }
                }
            });
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag on resume lets the user join again after coming back from a game.
        isEnteringRoomNow = false;
    }

    @Override
    public void onRoomInfo(final List<Player> playersList) {
        if (getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Copying the players keeps the Bot placeholder out of the caller's list.
                    ArrayList<Player> list = new ArrayList<Player>();
                    list.addAll(playersList);

                    // if users list is empty show Bot
                    if (list.size() == 0) {
                        list.add(new Player("Bot", 0, 0));
                    }

                    try {
                        // Dismissing the previous dialog keeps a single players dialog on screen
                        // when rooms are tapped in quick succession.
                        if (scoresDialog != null && scoresDialog.isShowing()) {
                            scoresDialog.dismiss();
                        }

                        scoresDialog = DialogFactory.getScoresDialog(getActivity(), list, getString(R.string.playersList),
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // The room id is read when the button is clicked, so the
                                        // request goes to the most recently tapped room.
                                        if ((lastSelectedRoomId != -1) && !isEnteringRoomNow) {
                                            application.clientHandler.sendENTER_ROOM(lastSelectedRoomId);
                                            isEnteringRoomNow = true;
                                        }
                                    }
                                }, null, getString(R.string.join), getString(R.string.close));
                        scoresDialog.show();

                    } catch (Exception e) {
                        // failures while showing the dialog are ignored
                    }

                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Room room = roomsList.get(position);

        application.clientHandler.sendROOM_INFO(room.getId());
        lastSelectedRoomId = room.getId();

    }
}

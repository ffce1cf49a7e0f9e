/*
 * Fragment with a form that sends a suggested question and answer in a chosen language to the
 * server. Pressing send shows a progress dialog, starts a SendWatchdog thread tagged with the
 * current sentID, and sends the text through the client handler. The fragment registers itself as
 * a client listener, so onSuggestQuestionACK runs when the server confirms; it increments sentID,
 * closes the progress dialog and offers a success dialog. The watchdog wakes after 30 seconds and
 * reports failure only if sentID still equals its tag, meaning no acknowledgement came in between.
 */
package com.callevik.quizonline;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.callevik.quizonline.model.ClientEvent;
import com.callevik.quizonline.model.ClientListener;

public class SuggestQuestion extends BaseFragment implements View.OnClickListener,
        ClientListener {
    EditText txtQuestion;
    EditText txtAnswer;
    Spinner spinnerLang;
    String[] languages;
    ProgressDialog progressDialog;
    int sentID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.suggestquestion, null);

        // add client listener
        if (application.clientHandler != null)
            application.clientHandler.addClientListener(this);
        // Counter shared with the watchdog threads; example: a send tagged 1 followed by an ack
        // moves it to 2, so that watchdog finds 1 != 2 and stays silent.
        sentID = 1;

        Button btnSend = v.findViewById(R.id.btnSendSuggest);
        btnSend.setOnClickListener(this);
        txtQuestion = v.findViewById(R.id.txtQuestionSuggest);
        txtAnswer = v.findViewById(R.id.txtAnswerSuggest);

        // The spinner position also indexes QuizConfig.languages when sending, so the order of
        // these labels has to match that array.
        languages = new String[]{getString(R.string.english),
                getString(R.string.russian)};
        spinnerLang = v.findViewById(R.id.spinnerLang);
        ArrayAdapter<String> langAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, languages);
        langAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLang.setAdapter(langAdapter);

        setTypeFaces(v);

        return v;
    }

    private void setTypeFaces(View v) {
        // One typeface loaded from assets is applied to the labels, both fields and the send
        // button.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/cgothic.TTF");

        ((TextView) v.findViewById(R.id.lblAnswer)).setTypeface(tf);
        ((TextView) v.findViewById(R.id.lblQuestion)).setTypeface(tf);
        ((TextView) v.findViewById(R.id.lblQuestionLang)).setTypeface(tf);
        txtAnswer.setTypeface(tf);
        txtQuestion.setTypeface(tf);
        ((Button) v.findViewById(R.id.btnSendSuggest)).setTypeface(tf);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSendSuggest:
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.waiting));
                progressDialog.show();

                // reports a failure if no acknowledgement arrives within 30 seconds
                Thread thread = new Thread(new SendWatchdog(sentID, progressDialog));
                thread.start();

                // Without a client handler nothing is sent, and the watchdog reports it as not sent.
                if (application.clientHandler == null) break;
                application.clientHandler
                        .sendSUGGEST_QUESTION(
                                txtQuestion.getText()
                                        .toString()
                                        .replaceAll("\\r\\n|\\r|\\n",
                                                " "),
                                txtAnswer.getText().toString()
                                        .replaceAll("\\r\\n|\\r|\\n", " "),
                                QuizConfig.languages[spinnerLang
                                        .getSelectedItemPosition()]);
                break;
            default:
                break;
        }

    }

    @Override
    public void onSuggestQuestionACK(ClientEvent e) {
        if (getActivity() != null) {
            // Incrementing sentID is what tells the pending watchdog that the send succeeded; it
            // happens only while the fragment has an activity.
            sentID++;
            progressDialog.dismiss();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogFactory.makeOneButtonDialog(getActivity(), getString(R.string.questionSent), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The form is cleared only after the user confirms the success dialog.
                            txtAnswer.setText("");
                            txtQuestion.setText("");
                        }
                    });

                }
            });
        }
    }

    /**
     * Waits off the UI thread for one send; id holds the value sentID had when that send started.
     */
    class SendWatchdog implements Runnable {

        private int id;
        private ProgressDialog dlg;

        public SendWatchdog(int id, ProgressDialog dlg) {

            this.id = id;
            this.dlg = dlg;
        }

        @Override
        public void run() {
            try {
                // An interrupt cuts the wait short, but the check below still runs.
                Thread.sleep(30 * 1000);
            } catch (InterruptedException e) {

            }
            if (id == sentID) {
                // The progress dialog is dismissed from this background thread, while the failure
                // dialog is posted to the UI thread.
                dlg.dismiss();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            DialogFactory.makeOneButtonDialog(getActivity(), getString(R.string.questionNotSent), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            });

                        }
                    });
                }

            }
        }

    }
}

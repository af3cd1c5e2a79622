/*
 * Shows the quiz-mode radio group and the shuffle checkbox and forwards each choice to the hosting
 * SessionCreationActivity: learning mode turns on showing the user's answers, and the checkbox
 * sets shuffling. The two choices are kept in fields, saved with the fragment state and replayed
 * through the views when onCreateView runs. updateSelection sends both current values to the
 * activity again on demand.
 */
package com.ixrivan.library.qevlar.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.ixrivan.library.qevlar.R;
import com.ixrivan.library.qevlar.SessionCreationActivity;

/**
 * A fragment to select the mode of a session.
 */
public class SessionCreationConfigModeFragment extends Fragment implements SessionCreationInterfaceFragment {

    private RadioGroup quizModeRadio;
    private CheckBox selectShuffleCheckBox;
    /**
     * Holds a view id, not an index; only the learning-mode radio id counts as showing answers,
     * any other id sends false.
     */
    private int quizModeSelected = R.id.learningModeRadio;
    private boolean isShuffled = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if ( savedInstanceState != null ) {
            quizModeSelected = savedInstanceState.getInt("quizModeSelected");
            isShuffled = savedInstanceState.getBoolean("isShuffled");
        }
        else {
            // Without saved state the fields go back to learning mode and shuffled, even if this
            // fragment object held other values before.
            quizModeSelected = R.id.learningModeRadio;
            isShuffled = true;
        }

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_session_creation_config_mode, container, false);

        final SessionCreationActivity sessionCreationActivity =
                getActivity() instanceof SessionCreationActivity ? (SessionCreationActivity) getActivity() : null;

        quizModeRadio = (RadioGroup) rootView.findViewById(R.id.quizModeRadio);
        quizModeRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if ( sessionCreationActivity != null ) {
                    quizModeSelected = checkedId;
                    // Example: checking the learning radio sends true; checking any other radio in
                    // the group sends false.
                    sessionCreationActivity.setShowUserAnswer( quizModeSelected == R.id.learningModeRadio );
                }
            }
        });
        // Called after the listener is attached, so when this changes the checked radio the
        // listener forwards the mode to the activity.
        quizModeRadio.check( quizModeSelected );

        // When user checks box, questions are shuffled
        selectShuffleCheckBox = (CheckBox) rootView.findViewById(R.id.selectShuffleCheckBox);
        selectShuffleCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if ( sessionCreationActivity != null ) {
                    isShuffled = isChecked;
                    sessionCreationActivity.setShuffled( isShuffled );
                }
            }
        } );
        // Likewise, the listener forwards the value only when this changes the box's state.
        selectShuffleCheckBox.setChecked(isShuffled);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("quizModeSelected", quizModeSelected);
        outState.putBoolean("isShuffled", isShuffled);
    }

    /**
     * Sends both values from the fields, so it works even when the views are not built.
     */
    public void updateSelection(SessionCreationActivity sessionCreationActivity) {
        sessionCreationActivity.setShowUserAnswer( quizModeSelected == R.id.learningModeRadio );
        sessionCreationActivity.setShuffled( isShuffled );
    }
}

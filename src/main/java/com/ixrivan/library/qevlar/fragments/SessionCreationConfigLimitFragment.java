/*
 * Builds the limits page of session creation: a button that opens a question-count picker, a
 * button that opens an hours and minutes picker, a no-time-limit checkbox and a session name
 * field, each writing its value into the hosting SessionCreationActivity. Both pickers are the
 * nested PopupFragment, set up through one init method, shown with getFragmentManager and
 * reporting back through the activity's setters only when OK is pressed. The checkbox, typed name
 * and hint survive recreation through onSaveInstanceState and are replayed into the activity when
 * onCreateView rebuilds the views. The hint from initCustomSession is read when onCreateView runs,
 * and the two update*Text methods only act once onCreateView has assigned the buttons.
 */
package com.ixrivan.library.qevlar.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.ixrivan.library.qevlar.R;
import com.ixrivan.library.qevlar.SessionCreationActivity;

/**
 * A fragment to select limits for a quiz session.
 */
public class SessionCreationConfigLimitFragment extends Fragment implements SessionCreationInterfaceFragment {

    /**
     * One dialog class serves both pickers, chosen by type. Call initNbQuestionsPopup or
     * initTimeLimitPopup before show, because onCreateDialog switches on type and a switch on a
     * null enum throws; the saved state keeps type for a restored dialog.
     */
    public static class PopupFragment extends DialogFragment{

        /**
         * Upper end of the question wheel; the lower end is fixed at 0.
         */
        private int maxNumberOfQuestions;
        /**
         * Starts as the activity's current limit and follows every wheel move, so OK sends the
         * last value shown.
         */
        int numberOfQuestionsSelected;
        /**
         * Defaults of 1 h 30 min, the same pair the checkbox sends when the no-limit box is
         * cleared; initTimeLimitPopup overwrites both.
         */
        int hoursLimit = 1;
        int minutesLimit = 30;

        /**
         * Written to the saved state with putSerializable, and Java serializes an enum constant by
         * its name, so renaming a constant stops a saved popup from restoring.
         */
        enum PopupType{
            selectNbQuestions,
            selectTimeLimit
        }
        PopupType type;

        @Override
        public void onCreate( Bundle savedInstanceState ) {
            // The fragment is retained on rotation, and then onCreate does not run again. After the
            // process was killed it comes back new, with type and the picker values read from the
            // saved state.
            setRetainInstance( true );
            super.onCreate(savedInstanceState);
            // Reads back the keys written by onSaveInstanceState; with no bundle the fields keep
            // what the init call set.
            if ( savedInstanceState != null ) {
                type = (PopupType) savedInstanceState.getSerializable("type");
                maxNumberOfQuestions = savedInstanceState.getInt("maxNumberOfQuestions");
                numberOfQuestionsSelected = savedInstanceState.getInt("numberOfQuestionsSelected");
                hoursLimit = savedInstanceState.getInt("hoursLimit");
                minutesLimit = savedInstanceState.getInt("minutesLimit");
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putSerializable("type", type);
            outState.putInt("maxNumberOfQuestions", maxNumberOfQuestions);
            outState.putInt("numberOfQuestionsSelected", numberOfQuestionsSelected);
            outState.putInt("hoursLimit", hoursLimit);
            outState.putInt("minutesLimit", minutesLimit);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A null parent is passed because the view is handed to the builder with setView below
            // rather than attached here.
            View dialogView = inflater.inflate(R.layout.session_creation_popup_config_limit, null);

            NumberPicker nbOfQuestionsPicker = (NumberPicker) dialogView.findViewById(R.id.nbOfQuestionsPicker);
            LinearLayout timeLimitLayout = (LinearLayout) dialogView.findViewById(R.id.timeLimitLayout);

            switch ( type ) {
                case selectNbQuestions:
                    dialog.setTitle(R.string.nb_questions_limit_popup_title);
                    nbOfQuestionsPicker.setVisibility( View.VISIBLE );
                    timeLimitLayout.setVisibility( View.GONE );
                    // Example: a maximum of 20 and a current limit of 5 give a wheel from 0 to 20
                    // resting on 5; NumberPicker moves a value outside the range back into it.
                    nbOfQuestionsPicker.setMinValue(0);
                    nbOfQuestionsPicker.setMaxValue( maxNumberOfQuestions );
                    nbOfQuestionsPicker.setValue( numberOfQuestionsSelected );
                    nbOfQuestionsPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
                            numberOfQuestionsSelected = newValue;
                        }
                    });
                    break;
                case selectTimeLimit:
                    dialog.setTitle(R.string.time_limit_popup_title);
                    nbOfQuestionsPicker.setVisibility(View.GONE);
                    timeLimitLayout.setVisibility(View.VISIBLE);
                    // The hour and minute wheels sit inside timeLimitLayout, so they are looked up
                    // and set up only in this branch.
                    NumberPicker hoursLimitPicker = (NumberPicker) dialogView.findViewById(R.id.hoursLimit);
                    hoursLimitPicker.setMinValue(0);
                    hoursLimitPicker.setMaxValue(12);
                    // Wrapping is off, so scrolling stops at 0 and 12 instead of cycling round. It
                    // is set after the range, which turns wrapping back on.
                    hoursLimitPicker.setWrapSelectorWheel(false);
                    hoursLimitPicker.setValue(hoursLimit);
                    hoursLimitPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
                            hoursLimit = newValue;
                        }
                    });
                    NumberPicker minutesLimitPicker = (NumberPicker) dialogView.findViewById(R.id.minutesLimit);
                    minutesLimitPicker.setMinValue(0);
                    minutesLimitPicker.setMaxValue(59);
                    // Same order as the hours wheel: wrapping is switched off only after the range
                    // is set.
                    minutesLimitPicker.setWrapSelectorWheel(false);
                    minutesLimitPicker.setValue(minutesLimit);
                    minutesLimitPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
                            minutesLimit = newValue;
                        }
                    });
                    break;
                default:
                    break;
            }

            dialog.setView(dialogView);
            // Only OK reports back; no negative button is set, so closing the dialog any other way
            // leaves the activity's values unchanged.
            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Activity parentActivity = getActivity();
                    // The picked value is dropped when the popup is no longer attached or its host
                    // is another kind of activity.
                    if (parentActivity != null && parentActivity instanceof SessionCreationActivity) {
                        switch (type) {
                            case selectNbQuestions:
                                ((SessionCreationActivity) parentActivity).setQuestionsLimit(numberOfQuestionsSelected);
                                break;
                            case selectTimeLimit:
                                ((SessionCreationActivity) parentActivity).setTimeLimit(hoursLimit, minutesLimit);
                                break;
                        }
                    }
                }
            });
            return dialog.create();
        }

        @Override
        public void onDestroyView() {
            // Clearing the dismiss message keeps the view teardown on a configuration change from
            // dismissing the retained dialog, so the popup shows again with its values after
            // rotation.
            final Dialog d = getDialog();
            if ( d != null && getRetainInstance() )
                d.setDismissMessage(null);
            super.onDestroyView();
        }

        /**
         * Must run before show; a selected count outside 0..max is adjusted by the picker.
         */
        public void initNbQuestionsPopup( int maxNbOfQuestions, int nbOfQuestionsSelected ) {
            type = PopupType.selectNbQuestions;
            maxNumberOfQuestions = maxNbOfQuestions;
            numberOfQuestionsSelected = nbOfQuestionsSelected;
        }

        /**
         * Sets the values the two wheels open on; the parameters shadow the fields, hence the this
         * prefix.
         */
        public void initTimeLimitPopup( int hoursLimit, int minutesLimit ) {
            type = PopupType.selectTimeLimit;
            this.hoursLimit = hoursLimit;
            this.minutesLimit = minutesLimit;
        }
    }

    private Button numberOfQuestionsButton;
    private Button timeLimitButton;
    private CheckBox selectNoTimeLimitCheckBox;
    /**
     * Mirrors the checkbox so it can be saved, and is replayed through setChecked when the view is
     * rebuilt.
     */
    private boolean noTimeLimitSelected = false;
    private EditText sessionNameEditText;
    /**
     * An empty or null name means the hint is used as the session name; see
     * updateCustomSessionName.
     */
    private String customSessionName = "";
    private String customSessionHint = "";

    /**
     * Used by calling activity to initialize hint
     *
     * @param hint    The custom session hint displayed in session name field
     */
    public void initCustomSession(String hint) {
        // Clears any typed name so the session falls back to the new hint.
        customSessionName = "";
        customSessionHint = hint;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Fields are restored before the views are built, so the setChecked and setText calls
        // below replay the saved values into the activity.
        if ( savedInstanceState != null ) {
            noTimeLimitSelected = savedInstanceState.getBoolean("noTimeLimitSelected");
            customSessionName = savedInstanceState.getString("customSessionName");
            customSessionHint = savedInstanceState.getString("customSessionHint");
        }

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_session_creation_config_limit, container, false);

        // Final so the anonymous listeners can capture it; null when the host is not a
        // SessionCreationActivity.
        final SessionCreationActivity sessionCreationActivity;
        if ( getActivity() instanceof SessionCreationActivity )
            sessionCreationActivity = (SessionCreationActivity) getActivity();
        else
            sessionCreationActivity = null;

        // When user clicks on button, allow to edit nb selected questions
        numberOfQuestionsButton = (Button) rootView.findViewById(R.id.nbQuestionsLimitButton);
        numberOfQuestionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int maxNbOfQuestions = sessionCreationActivity.getMaxNbOfQuestions();

                // A negative maximum only shows a short toast; zero or more opens the picker
                // starting on the activity's current limit.
                if ( maxNbOfQuestions < 0 )
                    Toast.makeText( sessionCreationActivity, R.string.wait_end_task_filtered_questions, Toast.LENGTH_SHORT).show();
                else {
                    int nbOfQuestionsSelected = sessionCreationActivity.getQuestionsLimit();
                    PopupFragment alert = new PopupFragment();
                    alert.initNbQuestionsPopup( maxNbOfQuestions, nbOfQuestionsSelected );
                    // Both popups are shown under this same tag.
                    alert.show(getFragmentManager(), "POPUP_FRAGMENT_TAG");
                }
            }
        });
        // Fills the button label from the activity's current limit as soon as the button exists.
        updateNbQuestionsText( sessionCreationActivity.getQuestionsLimit() );

        // When user clicks on button, allow to edit session time limit
        timeLimitButton = (Button) rootView.findViewById( R.id.selectTimeLimitButton );
        timeLimitButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupFragment alert = new PopupFragment();
                int hoursLimit = sessionCreationActivity.getHoursLimit();
                int minutesLimit = sessionCreationActivity.getMinutesLimit();
                alert.initTimeLimitPopup( hoursLimit, minutesLimit );
                alert.show(getFragmentManager(), "POPUP_FRAGMENT_TAG");
            }
        } );
        // Example: a limit of 1 h 30 min passes 1 and 30 as the two format arguments of the label.
        updateTimeLimitText( sessionCreationActivity.getHoursLimit(), sessionCreationActivity.getMinutesLimit() );

        // When user checks box, no time limit is applied to the session
        selectNoTimeLimitCheckBox = (CheckBox) rootView.findViewById(R.id.selectNoTimeLimitCheckBox);
        selectNoTimeLimitCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Both the stored flag and the activity are updated only when the host is a
                // SessionCreationActivity.
                if ( sessionCreationActivity != null ) {
                    noTimeLimitSelected = isChecked;
                    if (noTimeLimitSelected) {
                        // A time limit of zero means no limit
                        sessionCreationActivity.setTimeLimit( 0, 0 );
                        timeLimitButton.setVisibility( View.GONE );
                    }
                    else {
                        // Set default time limit to 1h30
                        sessionCreationActivity.setTimeLimit( 1, 30 );
                        timeLimitButton.setVisibility( View.VISIBLE );
                    }
                }
            }
        });
        // Runs after the listener is set, so a restored true value fires it, zeroing the limit and
        // hiding the time button; an unchanged false value fires nothing and leaves the activity's
        // limit as it was.
        selectNoTimeLimitCheckBox.setChecked( noTimeLimitSelected );


        // Allow user to edit custom session name directly
        sessionNameEditText = (EditText) rootView.findViewById(R.id.sessionNameEditText);
        sessionNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Nothing to do here
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing to do here
            }

            @Override
            public void afterTextChanged(Editable s) {
                // If user edit custom session name, then update data in SessionCreationActivity
                customSessionName = s.toString();
                // Every edit, including one that empties the field, is sent to the activity at
                // once.
                updateCustomSessionName(sessionCreationActivity);
            }
        });

        // Restore data
        sessionNameEditText.setText(customSessionName);
        sessionNameEditText.setHint(customSessionHint);

        // Sends the name or, when it is empty, the hint to the activity once more after the field
        // is filled.
        updateCustomSessionName( sessionCreationActivity );

        return rootView;
    }

    @Override
    public void  onSaveInstanceState (Bundle outState) {
        // Saved from the fields, not the views; the watcher and the checkbox listener keep the
        // fields in step.
        super.onSaveInstanceState( outState );
        outState.putBoolean( "noTimeLimitSelected", noTimeLimitSelected );
        outState.putString( "customSessionName", customSessionName);
        outState.putString( "customSessionHint", customSessionHint );
    }

    /**
     * The interface hook only resends the session name; the question and time limits reach the
     * activity directly from the popups and the checkbox.
     */
    public void updateSelection(SessionCreationActivity sessionCreationActivity) {
        updateCustomSessionName( sessionCreationActivity );
    }

    /**
     * Refresh button related to number of questions selected
     *
     */
    public void updateNbQuestionsText( int numberOfQuestionsSelected ) {

        // Does nothing until onCreateView has built the button, which then fills the label itself
        // from the activity.
        if ( numberOfQuestionsButton != null )
            numberOfQuestionsButton.setText(String.format(getString(R.string.nb_questions_limit_text),
                    numberOfQuestionsSelected));
    }

    /**
     * Refresh button related to time limit selected
     *
     */
    public void updateTimeLimitText( int hoursLimit, int minutesLimit ) {

        // Example: hours 1 and minutes 30 become the two format arguments of the time label.
        if ( timeLimitButton != null )
            timeLimitButton.setText(String.format(getString( R.string.time_limit_text ),
                    hoursLimit, minutesLimit ));
    }

    private void updateCustomSessionName(SessionCreationActivity sessionCreationActivity) {
        // A null or empty name falls back to the hint, so an empty field sends the hint; nothing
        // is sent without an activity.
        if (customSessionName == null || customSessionName.equals("")) {
            // If field is empty, then use hint to identify session
            if ( sessionCreationActivity != null )
                sessionCreationActivity.setCustomSessionName(customSessionHint);
        }
        else if ( sessionCreationActivity != null )
            // Validate custom session name
            sessionCreationActivity.setCustomSessionName(customSessionName);
    }
}

/*
 * Shows the question bundles as a single-choice radio list and reports the chosen bundle to
 * SessionCreationActivity. initListOfBundle must supply the list before the view is created unless
 * saved state holds it. The list and the selected position are written to the instance state and
 * read back in onCreate and onCreateView. The inner adapter reads both fragment fields directly. A
 * click unchecks the visible rows, stores the new position and calls updateSelection.
 */
package com.ixrivan.library.qevlar.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import com.ixrivan.library.qevlar.R;
import com.ixrivan.library.qevlar.SessionCreationActivity;
import com.ixrivan.library.qevlar.entities.QuestionBundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe associé au fragment pour la sélection du bundle
 */
public class SessionCreationBundleFragment extends Fragment implements SessionCreationInterfaceFragment {

    /**
     * Must be non-null by onCreateView, because both the adapter and updateSelection index into
     * it.
     */
    private ArrayList<QuestionBundle> listOfBundle;
    private ListView listViewBundle;
    /**
     * Index into listOfBundle; it defaults to 0, so the first bundle is preselected and
     * updateSelection works even without a click.
     */
    private int positionBundleSelected = 0;

    public void initListOfBundle(ArrayList<QuestionBundle> listOfBundle){
        this.listOfBundle = listOfBundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            positionBundleSelected = savedInstanceState.getInt("positionBundleSelected");
            // The unchecked cast relies on onSaveInstanceState having stored this exact ArrayList.
            listOfBundle = (ArrayList<QuestionBundle>)savedInstanceState.getSerializable("listOfBundle");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            positionBundleSelected = savedInstanceState.getInt("positionBundleSelected");
            // Reads the same saved values as onCreate, so the list is set before the adapter below
            // uses it.
            listOfBundle = (ArrayList<QuestionBundle>)savedInstanceState.getSerializable("listOfBundle");
        }

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_session_creation_bundle, container, false);

        listViewBundle = (ListView) rootView.findViewById(R.id.listViewBundle);
        // The adapter ignores its list argument's contents and reads the fragment's listOfBundle
        // field on every call.
        listViewBundle.setAdapter(new ListBundleAdapter(getActivity(), listOfBundle));

        return rootView;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putInt("positionBundleSelected", positionBundleSelected);

        // Restoring this works only because QuestionBundle objects go through putSerializable and
        // come back via the cast in onCreate.
        outState.putSerializable("listOfBundle",listOfBundle);

    }

    @Override
    public void updateSelection(SessionCreationActivity sessionCreationActivity) {
        // With an empty list, get(0) throws.
        sessionCreationActivity.setSelectedBundle(listOfBundle.get(positionBundleSelected));
    }

    /**
     * Classe permettant d'afficher une liste de bundle sous la forme d'une liste
     * avec une sélection unique à faire.
     *
     */
    private class ListBundleAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public ListBundleAdapter(Context context, List<QuestionBundle> listOfBundle) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Nombre d'éléments utiles afficher
         */
        @Override
        public int getCount() {
            return listOfBundle.size();
        }

        /**
         * Objet en fonction de la position
         */
        @Override
        public Object getItem(int i) {
            return listOfBundle.get(i);
        }

        /**
         * Identifiant du bundle à cette position
         */
        @Override
        public long getItemId(int i) {
            // Uses the bundle's own ID rather than its position.
            return listOfBundle.get(i).getId();
        }

        @Override
        public View getView(final int buttonPosition, View convertView, ViewGroup viewGroup) {

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.session_creation_item_bundle, viewGroup, false);
                RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.bundleRadioButton);

            }

            // Looked up on every bind because convertView may be a recycled row that was inflated
            // for another position.
            RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.bundleRadioButton);
            radioButton.setText(listOfBundle.get(buttonPosition).getName());

            // Listener pour la sélection des bundles
            final ListView finalListViewBundle = listViewBundle;
            // A new listener is set on every bind so that the captured buttonPosition matches the
            // row's current position.
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Si la sélection n'est pas la même qu'avant
                    if (buttonPosition != positionBundleSelected) {
                        // On reset tous les RadioButton de la listView
                        int count = finalListViewBundle.getChildCount();
                        // Only the rows on screen are reset here; rows off screen get their state
                        // from the check at the end of getView when they are bound again.
                        for (int i = 0; i < count; i++) {
                            View child = finalListViewBundle.getChildAt(i);
                            RadioButton radioButtonLocal = (RadioButton) child.findViewById(R.id.bundleRadioButton);
                            radioButtonLocal.setChecked(false);
                        }

                        // On passe la valeur de selection de la position du bundle à la position choisie
                        // On sélectionne consécutivement le bouton radio
                        positionBundleSelected = buttonPosition;
                        // The clicked view is the radio button itself, so this lookup finds that
                        // same button.
                        RadioButton selectedRadioButton = (RadioButton) view.findViewById(R.id.bundleRadioButton);
                        selectedRadioButton.setChecked(true);

                        // On modifie la sélection dans l'activité
                        SessionCreationActivity sessionCreationActivity;
                        if (getActivity() instanceof SessionCreationActivity) {
                            sessionCreationActivity = (SessionCreationActivity) getActivity();
                        } else {
                            sessionCreationActivity = null; // si ce cas arrive ....
                        }
                        // Sends the new bundle to the activity right away, so no separate confirm
                        // step is needed.
                        updateSelection(sessionCreationActivity);
                    }
                }
            });
            // Sets the state in both directions because a recycled row keeps the checked state it
            // last showed.
            if (buttonPosition == positionBundleSelected) {
                radioButton.setChecked(true);
            } else {
                radioButton.setChecked(false);
            }
            return convertView;
        }
    }
}

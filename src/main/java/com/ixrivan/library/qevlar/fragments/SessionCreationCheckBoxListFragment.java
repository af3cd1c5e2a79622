/*
 * Shows tags under one top-level tag as a checkbox list and reports the checked tags to
 * SessionCreationActivity. The selection is a set of list positions and starts with every tag
 * checked. Each click toggles a position and immediately reports the resulting Tag list together
 * with topLevelTagId through updateSelection. The indication text, the tags, the top-level ID and
 * the selection are saved to the instance state and restored in onCreateView.
 */
package com.ixrivan.library.qevlar.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrivan.library.qevlar.R;
import com.ixrivan.library.qevlar.SessionCreationActivity;
import com.ixrivan.library.qevlar.entities.Tag;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Classe associée à la sélection par case à cocher.
 */
public class SessionCreationCheckBoxListFragment extends Fragment implements SessionCreationInterfaceFragment {

    private ListView listView;

    // Cache the selection around rotation. See onSaveInstanceState.
    private HashSet<Integer> selection;
    /**
     * Positions in this list are the keys used in selection, so the list order must not change
     * while the fragment is alive.
     */
    private ArrayList<Tag> listOfTags;
    private String indicationText;
    /**
     * Passed back with every selection update so the activity knows which tag group the tags
     * belong to.
     */
    private int topLevelTagId;

    /**
     * Replaces any earlier selection with every position, so 3 tags give {0, 1, 2}.
     */
    public void initListOfTags(String indicationText, int topLevelTagId, ArrayList<Tag> listOfTags){
        this.indicationText = indicationText;
        this.topLevelTagId = topLevelTagId;
        this.listOfTags = listOfTags;
        // La selection initiale est full
        selection = new HashSet<>();
        int i;
        for (i = 0 ; i < listOfTags.size() ; i++) {
            selection.add(i);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Saved state takes priority over whatever initListOfTags set before.
        if (savedInstanceState != null) {
            indicationText = savedInstanceState.getString("indicationText");
            selection = (HashSet<Integer>) savedInstanceState.getSerializable("selection");
            listOfTags = (ArrayList<Tag>) savedInstanceState.getSerializable("listOfTags");
            topLevelTagId = savedInstanceState.getInt("topLevelTagId");
        }else if (selection==null){
            // La selection initiale est full
            selection = new HashSet<>();
            // Builds the full default selection when initListOfTags was not called; listOfTags
            // must already be set for this.
            int i;
            for (i = 0 ; i < listOfTags.size() ; i++) {
                selection.add(i);
            }
        }

        // Démarrage du fragment et récupération de layout
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_session_creation_checkbox, container, false);

        //Set dynamic text
        TextView selectTagText = (TextView) rootView.findViewById(R.id.selectTagsText);
        selectTagText.setText(indicationText);

        listView = (ListView) rootView.findViewById(R.id.listViewTags);
        listView.setAdapter(new ListTagAdapter(getActivity()));
        // Blocking descendant focus keeps the checkboxes from taking focus away from the list
        // rows.
        listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Sauvegarde les différentes informations (la sélection)
        outState.putString("indicationText", indicationText);
        // HashSet and ArrayList are Serializable, which lets the casts in onCreateView restore
        // them.
        outState.putSerializable("selection", selection);
        outState.putSerializable("listOfTags", listOfTags);
        outState.putInt("topLevelTagId", topLevelTagId);
    }

    @Override
    public void updateSelection(SessionCreationActivity sessionCreationActivity) {
        // On prépare les tags pour la sélection
        ArrayList<Tag> tagsSelection = new ArrayList<>();
        // HashSet iteration order is unspecified, so the tags may not arrive in list order.
        for (int selectedPos : selection){
            tagsSelection.add(listOfTags.get(selectedPos));
        }
        sessionCreationActivity.setSelectedTags(topLevelTagId, tagsSelection);
    }

    /**
     * Un adapteur a la liste qui sert à sélectionner les tags pour la création d'examens.
     */
    private class ListTagAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public ListTagAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return listOfTags.size();
        }

        @Override
        public Object getItem(int position) {
            return listOfTags.get(position);
        }

        @Override
        public long getItemId(int position) {
            // ici c'est la position dans la liste
            return position;
        }

        @Override
        public View getView(final int buttonPosition, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.session_creation_item_checkbox, parent, false);
            }

            CompoundButton item = (CompoundButton) convertView.findViewById(R.id.itemCheckBox);
            item.setText(listOfTags.get(buttonPosition).getName());

            // Replaced on every bind so that the captured buttonPosition matches the recycled
            // row's current position.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CompoundButton compoundButton = (CompoundButton) view.findViewById(R.id.itemCheckBox);
                    // Toggles membership: with {0, 1, 2}, clicking row 1 leaves {0, 2} and
                    // unchecks the box.
                    if (selection.contains(buttonPosition)) {
                        selection.remove(buttonPosition);
                        compoundButton.setChecked(false);
                    } else {
                        selection.add(buttonPosition);
                        compoundButton.setChecked(true);
                    }
                    SessionCreationActivity sessionCreationActivity;
                    if (getActivity() instanceof SessionCreationActivity){
                        sessionCreationActivity = (SessionCreationActivity)getActivity();
                    }else{
                        sessionCreationActivity = null; // si ce cas arrive ....
                    }
                    // Every click, including an uncheck, reports the full current selection rather
                    // than only the change.
                    updateSelection(sessionCreationActivity);

                }
            });

            // Sets the state both ways because a recycled row keeps its previous checked state.
            if (selection.contains(buttonPosition)){
                item.setChecked(true);
            }else{
                item.setChecked(false);
            }

            return convertView;

        }

    }
}

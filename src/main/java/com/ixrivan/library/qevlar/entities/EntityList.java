/*
 * Serves as the RESTDroid resources list itself: getResourcesList returns this list, and the two
 * mutators cast incoming representations to T without any runtime check.
 */
package com.ixrivan.library.qevlar.entities;

import fr.pcreations.labs.RESTDroid.core.ResourceRepresentation;
import fr.pcreations.labs.RESTDroid.core.ResourcesList;

import java.util.ArrayList;
import java.util.List;

public abstract class EntityList<T extends ResourceRepresentation<?>> extends ArrayList<T> implements ResourcesList {

    private static final long serialVersionUID = -1872995293476088351L;

    @Override
    public List<? extends ResourceRepresentation<?>> getResourcesList() {
        return this;
    }

    @Override
    public void setResourcesList( List<? extends ResourceRepresentation<?>> list ) {
        // Replaces the contents; the cast requires an ArrayList, and any other List type throws
        // ClassCastException.
        this.clear();

        @SuppressWarnings("unchecked")
        ArrayList<T> resourceRepList = (ArrayList<T>) list;
        addAll(resourceRepList);
    }


    @Override
    public boolean addInList( ResourceRepresentation<?> resourceRepresentation ) {

        // Because of erasure this cast is not checked, so an element of the wrong type fails only
        // when it is later read as T.
        @SuppressWarnings("unchecked")
        T t = (T) resourceRepresentation;

        return this.add( t );
    }
}

/*
 * Same RESTDroid list contract as EntityList, but the list sits under one map key, so in JSON it
 * appears as an object such as {"data":[...]}. Subclasses may change rootKey to match a different
 * envelope.
 */
package com.ixrivan.library.qevlar.entities;

import fr.pcreations.labs.RESTDroid.core.ResourceRepresentation;
import fr.pcreations.labs.RESTDroid.core.ResourcesList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class EntityListWithRoot<T extends ResourceRepresentation<?>> extends HashMap<String, ArrayList<T>> implements ResourcesList {

    private static final long serialVersionUID = -1872995293476088351L;

    protected String rootKey = "data";
    
    @Override
    public List<? extends ResourceRepresentation<?>> getResourcesList() {
        // Returns null until setResourcesList has stored a list under rootKey.
        return (List<? extends ResourceRepresentation<?>>) get(rootKey);
    }

    @Override
    public void setResourcesList( List<? extends ResourceRepresentation<?>> list ) {
        this.clear();

        @SuppressWarnings("unchecked")
        ArrayList<T> resourceRepList = (ArrayList<T>) list;
        // Stores the caller's list object itself, so later changes to it show through this map.
        put(rootKey, resourceRepList);
    }


    @Override
    public boolean addInList( ResourceRepresentation<?> resourceRepresentation ) {

        // Requires setResourcesList to have run first; with no list stored under rootKey, value is
        // null and the add throws NullPointerException.
        @SuppressWarnings("unchecked")
        ArrayList<T> value = (ArrayList<T>) get(rootKey);

        @SuppressWarnings("unchecked")
        T t = (T) resourceRepresentation;

        return value.add(t);
    }
}

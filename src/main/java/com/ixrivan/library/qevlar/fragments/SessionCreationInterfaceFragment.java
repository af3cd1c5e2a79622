package com.ixrivan.library.qevlar.fragments;

import com.ixrivan.library.qevlar.SessionCreationActivity;

/**
 * All subfragments for session configuration should implement this interface
 *
 */
public interface SessionCreationInterfaceFragment {
    /**
     * Pushes this fragment's current choices into the given activity.
     */
    public void updateSelection(SessionCreationActivity sessionCreationActivity);
}

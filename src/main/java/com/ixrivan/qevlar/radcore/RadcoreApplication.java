/*
 * Registers the Radcore quiz configuration first, then runs the base application's onCreate.
 */
package com.ixrivan.qevlar.radcore;

import com.ixrivan.library.qevlar.QEVLARApplication;

public class RadcoreApplication extends QEVLARApplication {

    @Override
    public void onCreate() {
        setQuizConfig(new RadcoreQuizConfig());
        super.onCreate();
    }
}

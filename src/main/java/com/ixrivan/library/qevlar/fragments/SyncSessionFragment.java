/*
 * Shows a non-cancelable spinner dialog while a session is synced with the server. initSync checks
 * for a connected network, holds a wake lock and, on WiFi, a WiFi lock, then sends a sync request
 * built from the current user and the given quiz, with the SessionListActivity handling the
 * response; without a network it shows a toast and dismisses itself. The fragment is retained, so
 * the locks and dialog message outlive a rotation, and only when it is finally destroyed does
 * releaseFragment free the locks and make the list activity restart its loader.
 */
package com.ixrivan.library.qevlar.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.widget.Toast;

import com.ixrivan.library.qevlar.QEVLARApplication;
import com.ixrivan.library.qevlar.R;
import com.ixrivan.library.qevlar.RestClient;
import com.ixrivan.library.qevlar.SessionListActivity;
import com.ixrivan.library.qevlar.entities.Quiz;
import com.ixrivan.library.qevlar.entities.QuizPackage;
import com.ixrivan.library.qevlar.entities.User;

import fr.pcreations.labs.RESTDroid.core.RESTRequest;

public class SyncSessionFragment extends DialogFragment{

    /**
     * A null lock means it is not held; initSync checks for null so a second call does not acquire
     * a second lock.
     */
    private WifiManager.WifiLock wifiLock = null;
    private PowerManager.WakeLock wakeLock = null;
    private String dialogMsg = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setRetainInstance( true );
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // As a retained fragment this runs when the fragment is removed, not on a configuration
        // change, so the locks are held across rotation.
        releaseFragment();
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ProgressDialog dialog = new ProgressDialog(getActivity());

        dialog.setTitle("");
        // The message is looked up once and then kept with the retained instance.
        if ( dialogMsg == null )
            dialogMsg = getString(R.string.please_wait);
        dialog.setMessage(dialogMsg);
        dialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
        dialog.setIndeterminate(true);
        // Back presses and taps outside do not close the dialog; only a dismiss call ends it.
        this.setCancelable(false);

        return dialog;
    }

    @Override
    public void onDestroyView() {
        final Dialog d = getDialog();
        // Clearing the dismiss message stops the view teardown on a configuration change from
        // dismissing the retained dialog.
        if ( d != null && getRetainInstance() )
            d.setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * Method to call before executing REST request.
     * Checks for network connectivity. If there is no connexion then a message is shown
     * and the dialog is dismissed. Else, launch network request.
     *
     * @param activity  The parent SessionListActivity activity to use for RequestListeners
     * @param quiz Instance of Quiz class which contains session data to sync
     */
    public void initSync(SessionListActivity activity, Quiz quiz) {

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnected()) {
            // Check that wakelock and wifilock are not already acquired
            if ( wakeLock == null) {
                // Keep phone awake
                PowerManager pm  = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                // Keeps the screen on but dimmed, turns it on when the lock is taken, and on
                // release resets the user activity timer so the screen stays on a little longer.
                wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE, "WakeLockTag");
                wakeLock.acquire();
            }

            // If network is a WiFi one, then keep it on during data sync
            if (wifiLock == null && ConnectivityManager.TYPE_WIFI == netInfo.getType()) {
                WifiManager wm = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "WifiLockTag");
                // Not reference counted, so the single release in releaseFragment frees it however
                // many times it was acquired.
                wifiLock.setReferenceCounted(false);
                wifiLock.acquire();
            }

            RestClient client = QEVLARApplication.getClient();
            User user = User.currentUser( QEVLARApplication.getDatabase().getUserDao() );

            QuizPackage quizPackage = new QuizPackage( user, quiz );
            RESTRequest<Quiz> syncSessionRequest = client.getSyncSessionRequest( quizPackage );
            syncSessionRequest.setExtraParams(System.currentTimeMillis());
            syncSessionRequest.setRequestListeners(activity, SessionListActivity.SyncSessionRequestListeners.class);
            client.executeRequest(syncSessionRequest);
        }
        else {
            Toast.makeText( activity, R.string.no_internet_connexion, Toast.LENGTH_SHORT).show();
            // Dismissing removes the fragment, so its onDestroy runs releaseFragment; the
            // state-loss variant also works after the activity has saved its state.
            this.dismissAllowingStateLoss();
        }
    }

    /**
     * Sets each lock to null after release so a repeated call does nothing to it; the loader
     * restart happens only while attached to a SessionListActivity.
     */
    private void releaseFragment() {
        // Release wakelock and wifilock
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }

        // Restart loader to refresh list
        Activity parentActivity = getActivity();
        if (parentActivity != null && parentActivity instanceof SessionListActivity ) {
            SessionListActivity listActivity = (SessionListActivity) parentActivity;
            listActivity.restartLoader();
        }
    }
}

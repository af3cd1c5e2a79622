/*
 * Shows a progress dialog that cannot be cancelled while a background task copies the demo
 * bundle's zip asset into the bundle's images file on disk. The task reports progress as a
 * percentage and marks the demo as installed in the default shared preferences. It then closes the
 * dialog. The fragment is retained, so the task and the last progress value carry over when the
 * activity is recreated. The task holds the fragment only through a weak reference and calls
 * updateProgress and the dismissal on the UI thread.
 */
package com.ixrivan.library.qevlar.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.ixrivan.library.qevlar.QEVLARApplication;
import com.ixrivan.library.qevlar.R;
import com.ixrivan.library.qevlar.daos.BundleDao;
import com.ixrivan.library.qevlar.entities.QuestionBundle;
import com.ixrivan.library.qevlar.entities.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public class InstallDemoBundleFragment extends DialogFragment {

    /**
     * Created once in onStart and kept through recreation because the instance is retained; null
     * means the copy has not been started yet.
     */
    private InstallDemoBundleTask installDemoBundleTask = null;

    /**
     * Last percentage received, from 0 to 100, so a dialog rebuilt after recreation resumes at
     * this value instead of 0.
     */
    private int currentProgress = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Keeps this instance, its running task and its progress alive across activity recreation;
        // onDestroyView checks this flag.
        setRetainInstance(true);

        super.onCreate(savedInstanceState);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ProgressDialog d = new ProgressDialog(getActivity());
        d.setTitle(null);
        d.setMessage(getString(R.string.please_wait));
        d.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        d.setIndeterminate(false);
        d.setMax(100);

        d.setProgress(currentProgress);

        // With cancel disabled, back presses and outside touches leave the dialog open, so only
        // onPostExecute closes it.
        this.setCancelable(false);

        return d;

    }

    @Override
    public void onDestroyView() {
        // Clears the dismiss message so the retained dialog survives the view being destroyed
        Dialog dialog = getDialog();

        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onStart() {

        super.onStart();

        // Pushes the stored progress into the dialog built for this start, which matters after a
        // rotation.
        updateProgress(currentProgress);

        // onStart runs again after every recreation, but this null check starts the copy at most
        // once per fragment instance.
        if (installDemoBundleTask == null) {
            installDemoBundleTask = new InstallDemoBundleTask(this);
            installDemoBundleTask.execute();
        }

    }

    /**
     * Stores the value before touching the dialog, so progress that arrives while no dialog is
     * attached still shows up later.
     */
    public void updateProgress(int newProgress) {
        currentProgress = newProgress;

        Dialog dialog = getDialog();
        if (dialog != null) {

            if (dialog instanceof ProgressDialog) {
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setProgress(currentProgress);
            }

        }
    }

    private static class InstallDemoBundleTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Conserve la référence à un {@link InstallDemoBundleFragment}
         * <p>
         * Permet de se charger à la fin de la tâche.
         */
        protected WeakReference<InstallDemoBundleFragment> fragmentRef = null;

        /**
         * Constructeur
         */
        public InstallDemoBundleTask(InstallDemoBundleFragment fragment) {
            // A weak reference lets a detached fragment be collected; when get() returns null,
            // progress updates and dismissal are skipped.
            this.fragmentRef = new WeakReference<InstallDemoBundleFragment>(fragment);
        }

        @Override
        protected Void doInBackground(Void... params) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(QEVLARApplication.getContext());
            boolean demoBundleInstalled = sp.getBoolean("demoBundleInstalled", false);
            // Copies only when the preference flag is unset and no user is logged in; otherwise
            // the task returns at once and onPostExecute still closes the dialog.
            if (!demoBundleInstalled && !User.isLoggedIn(QEVLARApplication.getDatabase())) {
                InputStream fis = null;
                OutputStream out = null;
                try {
                    Integer demoBundleID = QEVLARApplication.getQuizConfig().getDemoBundleID();
                    if (demoBundleID != null) {
                        // The asset is named after the bundle ID, so ID 7 reads "7.zip".
                        fis = QEVLARApplication.getContext().getAssets().open(demoBundleID + ".zip");
                        // Creating any necessary directories
                        QuestionBundle bundle = new QuestionBundle();
                        // This bundle object only carries the ID so that getImagesFileOnDisk can
                        // compute the destination path.
                        bundle.setId(demoBundleID);

                        File bundleFileOnDisk = bundle.getImagesFileOnDisk();
                        File parent = bundleFileOnDisk.getParentFile();
                        if (!parent.exists()) {
                            parent.mkdirs();
                        }
                        out = new FileOutputStream(bundleFileOnDisk);
                        // The input stream does not give the asset's length, so a separate
                        // descriptor is opened just to read the total size.
                        AssetFileDescriptor totalFd = QEVLARApplication.getContext().getAssets().openFd(demoBundleID + ".zip");
                        Long total = totalFd.getLength();
                        totalFd.close();
                        long progressCount = 0;
                        int currentProgress = 0;

                        byte[] buffer = new byte[1024];
                        int read;

                        while ((read = fis.read(buffer)) > 0) {
                            progressCount += read;
                            // The float division avoids integer truncation: 512 bytes read out of
                            // 2048 gives 0.25 × 100 = 25.
                            int tmpProgress = (int) (((float) progressCount / total) * 100);
                            // Publishes only when the integer percentage changes, so the UI gets
                            // at most about 101 updates however many 1024-byte reads occur.
                            if (currentProgress != tmpProgress) {
                                publishProgress(currentProgress = tmpProgress);
                            }
                            out.write(buffer, 0, read);
                        }
                    }

                    // On enregistre qu'on a maintenant les images de ce bundle...
                    BundleDao bundleDao = QEVLARApplication.getDatabase().getBundleDao();
                    // Sets the local images version to the server's so the bundle counts as having
                    // current images; a failure here is only logged.
                    try {
                        QuestionBundle bundleWithLatestData = bundleDao.findById(demoBundleID);
                        bundleWithLatestData.setLocalImagesVersion(bundleWithLatestData.getServerImagesVersion());
                        bundleDao.update(bundleWithLatestData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // On continue ici même si le update de la dernière ligne échoue...
                    SharedPreferences.Editor edit = sp.edit();
                    // This is also reached when no demo bundle ID is configured, so later starts
                    // skip the check; an IOException during the copy skips it instead, so the copy
                    // is retried next time.
                    edit.putBoolean("demoBundleInstalled", true);
                    edit.commit();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Flush and close each have their own try, so a flush failure still closes the
                    // output and an output failure still closes the input.
                    if (out != null) {
                        try {
                            out.flush();
                        } catch (Exception e) {

                        }
                        try {
                            out.close();
                        } catch (Exception e) {

                        }
                    }
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (Exception e) {

                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            // This runs on the UI thread, where touching the dialog is allowed.
            if (fragmentRef.get() != null) {
                fragmentRef.get().updateProgress(values[0]);
            }

        }

        @Override
        protected void onPostExecute(Void aVoid) {

            super.onPostExecute(aVoid);

            // dismissAllowingStateLoss is used because the task may finish after the state has
            // been saved, when a plain dismiss would throw.
            if (fragmentRef.get() != null) {

                // On ferme le dialogue
                fragmentRef.get().dismissAllowingStateLoss();

            }

        }
    }

}

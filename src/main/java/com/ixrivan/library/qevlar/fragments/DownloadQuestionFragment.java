/*
 * Runs a bundle download behind a non-cancelable progress dialog in two phases: question pages
 * fill progress 0 to 50, then media files fill 50 to 100. startDownload checks preconditions,
 * takes wake and Wi-Fi locks and calls tryDownloadPage. Each page request goes through RestClient
 * with listeners on QuestionBundleTableActivity, and the fragment learns the outcome only from two
 * local broadcasts, which advance the offset or retry the page. When no page remains, the pack
 * version is saved and DownloadImagesTask fetches the media list and files, reporting progress and
 * its result through a weak reference. Work arriving while detached waits in flags until onAttach.
 */
package com.ixrivan.library.qevlar.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.ixrivan.library.qevlar.QEVLARApplication;
import com.ixrivan.library.qevlar.QuestionBundleTableActivity;
import com.ixrivan.library.qevlar.R;
import com.ixrivan.library.qevlar.RestClient;
import com.ixrivan.library.qevlar.daos.BundleDao;
import com.ixrivan.library.qevlar.entities.QuestionBundle;
import com.ixrivan.library.qevlar.entities.QuestionList;
import com.ixrivan.library.qevlar.entities.User;

import fr.pcreations.labs.RESTDroid.core.RESTRequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment that manages download of QCM
 */
public class DownloadQuestionFragment extends DialogFragment
{
    /**
     * Local broadcast action meaning the current page was received; the receiver answers by moving
     * the offset one page forward and requesting the next page.
     */
    public final static String ACTION_CONTINUE_PAGED_DOWNLOAD = "com.ixrivan.library.qevlar.intent.CONTINUE_PAGED_DOWNLOAD";
    /**
     * Local broadcast action meaning the current page request failed; the receiver retries the
     * same offset or gives up after three retries.
     */
    public final static String ACTION_ERROR_PAGED_DOWNLOAD = "com.ixrivan.library.qevlar.intent.ERROR_PAGED_DOWNLOAD";

    /**
     * Both locks are held from startDownload until releaseFragment, so the device stays awake and
     * Wi-Fi stays up for the whole download; null means not held.
     */
    private WifiManager.WifiLock wifiLock = null;
    private PowerManager.WakeLock wakeLock = null;

    private QuestionBundle bundle;

    /**
     * Last progress value from 0 to 100, kept even without a dialog so onCreateDialog and onStart
     * can restore it on a recreated dialog.
     */
    private int currentProgress = 0;
    /**
     * Index of the first question of the page being requested; reset to 0 by startDownload.
     */
    private int currentOffset;
    /**
     * Retries already spent on the current page; reset to 0 whenever a page succeeds.
     */
    private int retryCount = 0;
    /**
     * Set by startDownload and used only to time the question phase for the tracker.
     */
    private long startTime = 0;
    /**
     * Set when a page download or an error display was due while no activity was attached;
     * onAttach replays the pending action and clears the flag.
     */
    private boolean downloadWaitingForAttach = false;
    private boolean downloadErrorWaitingForAttach = false;

    /**
     * Text shown by the dialog; stored in fields so a dialog recreated after rotation still shows
     * an error state set earlier by displayErrorMessage.
     */
    private String dialogMsg = null;
    private String dialogButtonText = null;

    /**
     * Non-null only during the media phase, which lets the dialog button cancel that phase.
     */
    private DownloadImagesTask downloadImagesTask = null;

    private BroadcastReceiver updateDownloadReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // With three retries and a fourth error giving up, a page is requested at most four
            // times before the error message appears.
            if (intent.getAction().equals(DownloadQuestionFragment.ACTION_CONTINUE_PAGED_DOWNLOAD))
            {
                retryCount = 0;
                // The step must equal the page size passed to getQuestionsPage, or pages would
                // overlap or be skipped.
                currentOffset += RestClient.MAX_QUESTIONS_CONTENT;
                tryDownloadPage();
            }
            else if (intent.getAction().equals(DownloadQuestionFragment.ACTION_ERROR_PAGED_DOWNLOAD))
            {
                if (retryCount < 3)
                {
                    retryCount += 1;
                    tryDownloadPage();
                }
                else
                {
                    tryDownloadNextPageError();
                }
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Retaining the instance keeps the offset, retry count, locks and running task alive when
        // the activity is recreated, and the receiver is registered on the application context for
        // the same reason.
        setRetainInstance(true);

        IntentFilter udateDownloadFilter = new IntentFilter(DownloadQuestionFragment.ACTION_CONTINUE_PAGED_DOWNLOAD);
        udateDownloadFilter.addAction(DownloadQuestionFragment.ACTION_ERROR_PAGED_DOWNLOAD);
        LocalBroadcastManager.getInstance(QEVLARApplication.getContext()).registerReceiver(updateDownloadReceiver, udateDownloadFilter);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        // Pairs with the registration in onCreate, which runs once per retained instance.
        LocalBroadcastManager.getInstance(QEVLARApplication.getContext()).unregisterReceiver(updateDownloadReceiver);

        // releaseFragment nulls each lock after releasing it, so this second call after
        // displayErrorMessage releases nothing twice.
        releaseFragment();

        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // A pending error wins over a pending page download, because the error case has already
        // used up its retries.
        if (downloadErrorWaitingForAttach)
        {
            tryDownloadNextPageError();
        }
        else if (downloadWaitingForAttach)
        {
            tryDownloadPage();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The dialog is rebuilt from the stored message, button text and progress, so recreation
        // after a configuration change shows the same state.
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(getString(R.string.bundle_downloading));

        if (dialogMsg == null)
        {
            dialogMsg = getString(R.string.please_wait);
        }
        if (dialogButtonText == null)
        {
            dialogButtonText = getString(R.string.cancel);
        }

        dialog.setMessage(dialogMsg);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setIndeterminate(false);
        dialog.setMax(100);
        dialog.setProgress(currentProgress);

        // A negative button on an alert-style dialog also dismisses it after the listener runs.
        // Before the media phase downloadImagesTask is null, so the button then only closes the
        // dialog.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, dialogButtonText, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (downloadImagesTask != null)
                {
                    downloadImagesTask.cancel(true);
                    downloadImagesTask = null;
                }
            }
        });

        // Back key and outside touches are ignored, leaving the button as the only way for the
        // user to close the dialog.
        setCancelable(false);

        return (dialog);
    }

    @Override
    public void onDestroyView()
    {
        Dialog dialog = getDialog();
        // clear the dismiss message of the retained dialog
        if ((dialog != null) && getRetainInstance())
        {
            // Tearing down the view during a configuration change would otherwise deliver the
            // dismiss message and close the retained fragment.
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    protected void displayErrorMessage(String errorMsg)
    {
        // Locks are released and the list loader restarted before the dialog switches to the error
        // text and an OK button.
        releaseFragment();

        dialogMsg = errorMsg;
        dialogButtonText = getString(R.string.ok);

        ProgressDialog dialog = (ProgressDialog)getDialog();
        if (dialog != null)
        {
            dialog.setMessage(dialogMsg);
            // When no dialog exists, the stored fields are used by onCreateDialog the next time it
            // runs.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(dialogButtonText);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Pushes the stored progress into the dialog, which exists by the time onStart runs.
        updateProgress(currentProgress);
    }

    public void startDownload(QuestionBundleTableActivity activity, QuestionBundle bundle)
    {
        this.bundle = bundle;
        currentOffset = 0;
        startTime = System.currentTimeMillis();

        // Without both server versions the local versions could not be recorded after the
        // download, so the dialog is closed at once with a toast.
        if ((bundle.getServerPackVersion() == null) || (bundle.getServerImagesVersion() == null))
        {
            Toast.makeText(activity, R.string.bundle_from_server_invalid, Toast.LENGTH_SHORT).show();
            dismissAllowingStateLoss();
            return;
        }

        ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // No network at start closes the dialog directly; a lost network in a later page shows an
        // error in the dialog instead.
        if ((netInfo == null) || (!netInfo.isConnected()))
        {
            Toast.makeText(activity, R.string.no_internet_connexion, Toast.LENGTH_SHORT).show();
            dismissAllowingStateLoss();
            return;
        }

        // The null check stops a second startDownload from acquiring a second wake lock that
        // releaseFragment would never release.
        if (wakeLock == null)
        {
            PowerManager pm = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
            // The flags keep the screen dimmed but on, turn it on when acquired, and keep it on
            // briefly after release.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "WakeLockTag");
            wakeLock.acquire();
        }

        if (wifiLock == null)
        {
            // The Wi-Fi lock is taken only when the active network is Wi-Fi; on other networks
            // wifiLock stays null.
            if (ConnectivityManager.TYPE_WIFI == netInfo.getType())
            {
                WifiManager wm = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "WifiLockTag");
                // Without reference counting a single release frees the lock whatever number of
                // acquires happened.
                wifiLock.setReferenceCounted(false);
                wifiLock.acquire();
            }
        }

        tryDownloadPage();
    }

    private void downloadCurrentPage(QuestionBundleTableActivity activity)
    {
        Integer nbQuestions = bundle.getNbQuestions();
        if (nbQuestions == null)
        {
            // The page count drives both the loop end and progress, so without it the download
            // cannot proceed.
            displayErrorMessage(getString(R.string.msg_bundle_download_error, bundle.getName()));
            return;
        }

        // An up-to-date pack skips straight to the media phase, as does an offset past the
        // question count.
        if ((!bundle.checkIfPackIsUpToDate()) && (currentOffset < nbQuestions.intValue()))
        {
            // Maps the offset into the first half of the bar; with 200 questions and offset 100,
            // 50/200*100 gives 25.
            int newProgress = (int) ((50.0f / nbQuestions.intValue()) * currentOffset);
            if (currentProgress != newProgress)
            {
                updateProgress(newProgress);
            }

            // The network is checked again for every page, since it can drop between pages.
            ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();

            if ((netInfo != null) && (netInfo.isConnected()))
            {
                // Check that storage is available
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                {
                    displayErrorMessage(getString(R.string.missing_external_storage));
                }
                else
                {
                    // Download Question page
                    User user = User.currentUser(QEVLARApplication.getDatabase().getUserDao());
                    // The request is authenticated with the current user's id and token.
                    String userID = String.valueOf(user.getId());
                    String token = user.getToken();

                    RestClient client = QEVLARApplication.getClient();
                    // Requests MAX_QUESTIONS_CONTENT questions starting at currentOffset; the call
                    // returns at once and the outcome later reaches this fragment as one of the
                    // two broadcasts.
                    RESTRequest<QuestionList> getPackContentRequest = client.getQuestionsPage(bundle, userID, token, currentOffset, RestClient.MAX_QUESTIONS_CONTENT);
                    getPackContentRequest.setRequestListeners(activity, QuestionBundleTableActivity.GetPackContentRequestListeners.class);
                    client.executeRequest(getPackContentRequest);
                    // The response is handled by QuestionBundleTableActivity.GetPackContentRequestListeners
                }
            }
            else
            {
                displayErrorMessage(getString(R.string.no_internet_connexion));
            }
        }
        else
        // download finished
        {
            // Measures from startDownload, so the time covers every page including retries.
            long downloadQuestionsTiming = System.currentTimeMillis() - startTime;
            QEVLARApplication.getTracker().reportDownloadQuestions(bundle.getId(), downloadQuestionsTiming);

            BundleDao bundleDao = QEVLARApplication.getDatabase().getBundleDao();
            try
            {
                // Reloading the row first means the update writes the stored fields plus the new
                // pack version, not stale values held by this object.
                bundleDao.refresh(bundle);
                bundle.setLocalPackVersion(bundle.getServerPackVersion());
                bundleDao.update(bundle);
            }
            catch (SQLException e)
            {
                // A failed save is only printed and the media phase still starts.
                e.printStackTrace();
            }

            // Launch the images download async task
            updateProgress(50);

            // The task holds the fragment weakly and reports back through onProgressUpdate and
            // onPostExecute.
            downloadImagesTask = new DownloadImagesTask(this);
            downloadImagesTask.execute(bundle);
        }
    }

    public void updateProgress(int newProgress)
    {
        // The value is stored even without a dialog so it can be restored later.
        currentProgress = newProgress;

        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // The type check covers a dialog that is not a ProgressDialog, which is then left
            // unchanged.
            if (dialog instanceof ProgressDialog)
            {
                ProgressDialog progressDialog = (ProgressDialog)dialog;
                progressDialog.setProgress(currentProgress);
            }
        }
    }

    public void tryDownloadPage()
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            if (activity instanceof QuestionBundleTableActivity)
            {
                // Clearing the flag first means a page request started here is not repeated by a
                // later onAttach.
                QuestionBundleTableActivity bundleActivity = (QuestionBundleTableActivity)activity;
                downloadWaitingForAttach = false;
                downloadCurrentPage(bundleActivity);
            }
            else
            {
                // Page requests register their listeners on QuestionBundleTableActivity, so any
                // other host activity is rejected with an exception.
                throw new RuntimeException("Invalid class attached to fragment " + activity.getClass().getName());
            }
        }
        else
        {
            // Detached; onAttach will call this again with the new activity.
            downloadWaitingForAttach = true;
        }
    }

    public void tryDownloadNextPageError()
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            downloadErrorWaitingForAttach = false;
            // Shows the download error for the bundle and releases the locks through
            // displayErrorMessage.
            displayErrorMessage(getString(R.string.msg_bundle_download_error, bundle.getName()));
        }
        else
        {
            downloadErrorWaitingForAttach = true;
        }
    }

    private void releaseFragment()
    {
        // Each lock is set to null after release, which makes this method safe to call more than
        // once.
        if (wakeLock != null)
        {
            wakeLock.release();
            wakeLock = null;
        }

        if (wifiLock != null)
        {
            wifiLock.release();
            wifiLock = null;
        }

        // restart the loader to update the UI
        Activity activity = getActivity();
        if ((activity != null) && (activity instanceof QuestionBundleTableActivity))
        {
            // Restarting the list loader lets the activity show the bundle's new local versions or
            // its unchanged state.
            activity.getLoaderManager().restartLoader(QuestionBundleTableActivity.LIST_LOADER_IDENTIFIER, null, (QuestionBundleTableActivity)activity);
        }
    }

    public void imagesDownloadFinished(Boolean success)
    {
        // Success closes the dialog; state loss is allowed because the task can finish after the
        // activity has saved its state.
        if (success)
        {
            dismissAllowingStateLoss();
        }
        else
        {
            displayErrorMessage(getString(R.string.msg_bundle_download_error, bundle.getName()));
        }
    }


    /**
     * Asynchronous task that handles medias download and progress
     */
    private static class DownloadImagesTask extends AsyncTask<QuestionBundle, Integer, Boolean>
    {
        /**
         * A weak reference, together with the static class, keeps the task from holding the
         * fragment; once it is gone, results and progress are dropped.
         */
        protected WeakReference<DownloadQuestionFragment> fragmentRef = null;
        /**
         * Sum of the declared sizes of all medias in the list, used as the denominator for
         * progress.
         */
        protected int mTotalDownloadSize = 0;

        public DownloadImagesTask(DownloadQuestionFragment fragment)
        {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Boolean doInBackground(QuestionBundle... bundles)
        {
            QuestionBundle bundle = bundles[0];

            long startTime = System.currentTimeMillis();

            // Up-to-date images return success at once, leaving progress at 50 before the dialog
            // closes.
            if (bundle.checkIfImagesAreUpToDate())
            {
                return true;
            }

            // The bundle folder is wiped and recreated, so every media in the list is downloaded
            // again from scratch.
            bundle.deleteFolderOnDisk();
            File folder = bundle.getFolder();
            folder.mkdirs();

            // Get the media list
            List<MediaInfo> listOfMediaInfo = null;
            User user = User.currentUser(QEVLARApplication.getDatabase().getUserDao());
            String userID = String.valueOf(user.getId());
            String token = user.getToken();

            // The list URL carries the same user id and token as the page requests.
            Uri uri = QEVLARApplication.getClient().downloadURLForQuestionBundle(bundle, userID, token);

            URL url;
            try
            {
                url = new URL(uri.toString());
            }
            catch (MalformedURLException e1)
            {
                e1.printStackTrace();
                return false;
            }
            HttpURLConnection conn = null;
            BufferedReader is = null;
            try
            {
                conn = (HttpURLConnection)url.openConnection();
                RestClient.addStandardHeaders(conn);
                conn.connect();
                int response = conn.getResponseCode();
                // Any status outside 200 to 299 is logged, reported to the tracker and fails the
                // task.
                if ((response < 200) || (response >= 300))
                {
                    // invalid response code
                    String responseMessage = conn.getResponseMessage();
                    Log.e("DownloadImagesTask", "Fail to connect: " + response + " => " + responseMessage);
                    QEVLARApplication.getTracker().reportException("DownloadMediaTask: Fail to connect: " + response + " => " + responseMessage, false);
                    return false;
                }
                String contentType = conn.getHeaderField("Content-Type");
                // The body must be JSON; a missing or other content type fails the task before
                // reading.
                if ((contentType == null) || (!contentType.contains("application/json")))
                {
                    Log.e("DownloadImagesTask", "Expecting json found other content type: " + contentType);
                    QEVLARApplication.getTracker().reportException("DownloadMediaTask: Invalid content type: " + contentType, false);
                    return false;
                }

                is = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder buffer = new StringBuilder();
                String line;
                // readLine drops line breaks, which JSON parsing does not need.
                while ((line = is.readLine()) != null)
                {
                    buffer.append(line);
                }
                String result = buffer.toString();

                mTotalDownloadSize = 0;
                JSONObject jsonObject = new JSONObject(result);
                // A missing medias array leaves listOfMediaInfo null, so no media is fetched but
                // the images version is still recorded.
                JSONArray mediaListJSON = jsonObject.optJSONArray("medias");
                if (mediaListJSON != null)
                {
                    listOfMediaInfo = new ArrayList<>(mediaListJSON.length());
                    for (int i = 0; i < mediaListJSON.length(); i += 1)
                    {
                        JSONObject mediaJSON = mediaListJSON.getJSONObject(i);

                        // id, url and size are required and a missing one throws JSONException,
                        // failing the whole task; thumb is optional and becomes null when absent.
                        String mediaID = mediaJSON.getString("id");
                        String mediaURL = mediaJSON.getString("url");
                        int mediaSize = mediaJSON.getInt("size");
                        String mediaThumb = mediaJSON.optString("thumb", null);

                        listOfMediaInfo.add(new MediaInfo(mediaID, mediaURL, mediaSize, mediaThumb));

                        mTotalDownloadSize += mediaSize;
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                QEVLARApplication.getTracker().reportException("DownloadMediaTask: IOException: " + e.getMessage(), false);
                return false;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                QEVLARApplication.getTracker().reportException("DownloadMediaTask: JSONException: " + e.getMessage(), false);
                return false;
            }
            finally
            {
                try
                {
                    // Each close sits in its own try so a failure or an unopened resource on one
                    // side does not stop the other from being released.
                    is.close();
                }
                catch (Exception e)
                {
                }
                try
                {
                    conn.disconnect();
                }
                catch (Exception e)
                {
                }
            }

            // downloads medias
            if (listOfMediaInfo != null)
            {
                int currentlyDownloadedSize = 0;
                for (MediaInfo mediaInfo : listOfMediaInfo)
                {
                    // Cancellation is checked between medias and the first failed media stops the
                    // whole list.
                    if ((isCancelled()) || (!downloadMedia(bundle, mediaInfo, currentlyDownloadedSize)))
                    {
                        return false;
                    }
                    // Advances by the declared size, not the bytes read, so each media's progress
                    // starts where the previous declared sizes end.
                    currentlyDownloadedSize += mediaInfo.size;
                }
            }

            // Reset the bundle zip
            QEVLARApplication.resetBundleZip();

            // validate images version
            BundleDao bundleDao = QEVLARApplication.getDatabase().getBundleDao();
            try
            {
                bundleDao.refresh(bundle);
                // The local images version is set only once all medias succeed, so a failed run is
                // retried in full next time.
                bundle.setLocalImagesVersion(bundle.getServerImagesVersion());
                bundleDao.update(bundle);
            }
            catch (SQLException e)
            {
                // A failed save is only printed and the task still reports success.
                e.printStackTrace();
            }

            long downloadMediaTiming = System.currentTimeMillis() - startTime;
            QEVLARApplication.getTracker().reportDownloadMedia(bundle.getId(), downloadMediaTiming);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // The task outcome runs on the main thread and is dropped if the fragment no longer
            // exists.
            if (fragmentRef.get() != null)
            {
                fragmentRef.get().imagesDownloadFinished(result);

                Activity activity = fragmentRef.get().getActivity();
                if ((activity != null) && (activity instanceof QuestionBundleTableActivity))
                {
                    QuestionBundleTableActivity bundleActivity = ((QuestionBundleTableActivity)activity);
                    // Refreshes the activity's bundle list after the dialog has been closed or
                    // switched to the error state.
                    bundleActivity.refreshBundleList(false);
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            if (fragmentRef.get() != null)
            {
                // Forwards values from 50 to 100 produced by downloadMedia.
                fragmentRef.get().updateProgress(progress[0]);
            }
        }

        /**
         * Saves one media to a temporary file and renames it to its final name, so a file only
         * gets the final name once fully downloaded; the optional thumb follows. Returns false on
         * cancellation or on a failure of the main file.
         */
        protected boolean downloadMedia(QuestionBundle bundle, MediaInfo mediaInfo, final int currentlyDownloadedSize)
        {
            {
                InputStream input = null;
                OutputStream output = null;
                HttpURLConnection connection = null;
                try
                {
                    File tempMediaFile = bundle.getTempFileOnDisk(mediaInfo.id);
                    // Clears any temporary file left by an earlier attempt before writing.
                    tempMediaFile.delete();

                    URL url = new URL(mediaInfo.url);
                    connection = (HttpURLConnection)url.openConnection();
                    connection.connect();

                    // input stream to read file - with 8k buffer
                    input = new BufferedInputStream(connection.getInputStream());

                    // Output stream to write file
                    output = new BufferedOutputStream(new FileOutputStream(tempMediaFile));

                    byte data[] = new byte[1024];
                    // Starts from the bytes counted for earlier medias so progress runs across the
                    // whole list.
                    long total = currentlyDownloadedSize;
                    int count, lastPublishedProgress = 0;
                    while ((count = input.read(data)) != -1)
                    {
                        if (isCancelled())
                        {
                            // stop downloading media file
                            return false;
                        }
                        total += count;

                        // publishing the progress....
                        // calc the current progress, if same progress don't publish
                        int tempProgress = (int)(((float)total / mTotalDownloadSize) * 50) + 50;
                        if (lastPublishedProgress != tempProgress)
                        {
                            lastPublishedProgress = tempProgress;
                            publishProgress(tempProgress);
                        }

                        // writing data to file
                        output.write(data, 0, count);
                    }

                    // download of the media is finished
                    File mediaFile = bundle.getFileOnDisk(mediaInfo.id);

                    if (mediaFile.exists())
                    {
                        // The old final file is removed first so the rename can take its name.
                        mediaFile.delete();    // first delete the older version
                    }

                    if (!tempMediaFile.renameTo(mediaFile))
                    {
                        String errorMessage = "Couldn't rename downloaded and finished file : " + tempMediaFile.getAbsolutePath() + " => " + mediaFile.getAbsolutePath();
                        Log.e("DownloadReceiver", errorMessage);
                        QEVLARApplication.getTracker().reportException(errorMessage, false);
                        return false;
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    QEVLARApplication.getTracker().reportException("DownloadMediaTask: Media: " + mediaInfo.id + ", IOException: " + e.getMessage(), false);
                    return false;
                }
                finally
                {
                    try
                    {
                        // Flushing before close pushes buffered bytes to the temporary file; each
                        // step has its own try so one failure does not skip the rest.
                        output.flush();
                    }
                    catch (Exception e)
                    {
                    }
                    try
                    {
                        output.close();
                    }
                    catch (Exception e)
                    {
                    }
                    try
                    {
                        input.close();
                    }
                    catch (Exception e)
                    {
                    }
                    try
                    {
                        connection.disconnect();
                    }
                    catch (Exception e)
                    {
                    }
                }

                // A failed thumb download is ignored.
                if (mediaInfo.thumb != null)
                {
                    connection = null;
                    input = null;
                    output = null;
                    try
                    {
                        // Download thumb
                        String mediaThumbName = String.valueOf(mediaInfo.id) + "_";

                        File mediaThumbFile = bundle.getFileOnDisk(mediaThumbName);
                        if (mediaThumbFile.exists())
                        {
                            // The old thumb is deleted before downloading, so a failed thumb
                            // leaves no stale thumb behind.
                            mediaThumbFile.delete();
                        }

                        File tempMediaThumbFile = bundle.getTempFileOnDisk(mediaThumbName);
                        tempMediaThumbFile.delete();

                        URL url = new URL(mediaInfo.thumb);
                        connection = (HttpURLConnection)url.openConnection();
                        connection.connect();

                        // input stream to read file - with 8k buffer
                        input = new BufferedInputStream(connection.getInputStream());

                        // Output stream to write file
                        output = new BufferedOutputStream(new FileOutputStream(tempMediaThumbFile));

                        byte data[] = new byte[1024];
                        int count;
                        while ((count = input.read(data)) != -1)
                        {
                            // Cancellation during the thumb still returns false, so the task fails
                            // even though the main file was saved.
                            if (isCancelled())
                            {
                                // stop downloading media file
                                return false;
                            }

                            // writing data to file
                            output.write(data, 0, count);
                        }

                        // download of the media is finished
                        tempMediaThumbFile.renameTo(mediaThumbFile);
                    }
                    catch (IOException e)
                    {
                        // a failed thumb download is ignored
                    }
                    finally
                    {
                        try
                        {
                            output.flush();
                            output.close();
                        }
                        catch (Exception e)
                        {
                        }
                        try
                        {
                            input.close();
                        }
                        catch (Exception e)
                        {
                        }
                        try
                        {
                            connection.disconnect();
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
                // This is reached only when the main media file was saved.
                return true;
            }
        }
    }

    /**
     * Holder for one media entry from the list: id names the saved file, size is the declared byte
     * count used for progress, and thumb is null when the entry had none.
     */
    protected static class MediaInfo
    {
        public String id, url, thumb;
        public int size;

        MediaInfo(String id, String url, int size, String thumb)
        {
            this.id = id;
            this.url = url;
            this.size = size;
            this.thumb = thumb;
        }
    }
}

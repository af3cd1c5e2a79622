/*
 * Builds URLs and RESTDroid requests for the QEVLAR quiz web service. Each address is the base
 * host, then the configured site access segment, then "/mobile/", then an endpoint path and its
 * query. The constructor fills two static fields, the user agent and the device identifier. Both
 * addStandardHeaders variants copy these onto every request, so a RestClient must be constructed
 * before any request is built or the static URLConnection variant is used; until then those header
 * values are still null. Request methods return unexecuted requests for the caller to run, except
 * the bundle download, which returns a Uri.
 */
package com.ixrivan.library.qevlar;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.ixrivan.library.qevlar.entities.QuestionBundle;
import com.ixrivan.library.qevlar.entities.QuestionBundleList;
import com.ixrivan.library.qevlar.entities.QuestionList;
import com.ixrivan.library.qevlar.entities.Quiz;
import com.ixrivan.library.qevlar.entities.QuizPackage;
import com.ixrivan.library.qevlar.entities.QuizStubList;
import com.ixrivan.library.qevlar.entities.User;

import fr.pcreations.labs.RESTDroid.core.HTTPVerb;
import fr.pcreations.labs.RESTDroid.core.RESTRequest;
import fr.pcreations.labs.RESTDroid.core.Resource;
import fr.pcreations.labs.RESTDroid.core.WebService;
import fr.pcreations.labs.RESTDroid.modules.ORMLiteJacksonModule.QEVLARFailBehavior;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Locale;

/**
 * Entry-point to the QEVLAR Web Service. It creates requests using <b>RESTRequest</b> objects.
 */
public class RestClient extends WebService {

    /** Maximum number of questions content */
    public static final int MAX_QUESTIONS_CONTENT = 500;

    /** The userAgent. */
    private static String userAgent = null;

    /** Secure base URI of the QEVLAR Web Service host. */
    private static final String BASE_URI_SECURE = "https://www.quiz-service.example/";

    /** The Constant MOBILE_EXTENSION. */
    private static final String MOBILE_EXTENSION = "/mobile/";

    /** System property that points the client at another host, BASE_URI_SECURE by default. */
    public static final String BASE_URI_PROPERTY = "qevlar.baseUri";

    /**
     * Used to get the base URI of the QEVLAR Web Service
     */
    private static String getBaseURI() {
        return System.getProperty(BASE_URI_PROPERTY, BASE_URI_SECURE) + QEVLARApplication.getQuizConfig().getSiteAccess() + MOBILE_EXTENSION;
    }

    /** Line to get the list of available PACKS from QEVLAR Web Service */
    private static final String PACK_LIST = "quiz/2/getPacksList";

    /** Line to get the list of exams already taken from QEVLAR Web Service */
    private static final String CURRENT_SESSIONS_LIST = "quiz/2/sessionsList";

    /** Line to get the questions in a specific PACK from QEVLAR Web Service */
    private static final String PACK_QUESTIONS = "quiz/2/getPackContent";

    /** Line to be used to download the content of a Bundle */
    private static final String PACK_CONTENTS = "quiz/2/downloadPack";

    /** Line to be used to sync with the QEVLAR Web Service */
    private static final String USER_SYNC = "quiz/2/sync";

    /** Line to get the authenticated user instance */
    private static final String USER_OBJECT = "login";

    /** Unique identifier */
    private static String uniqueIdentifier = null;

    /** Key for the remaining questions content */
    public static final String KEY_REMAINING_QUESTIONS_CONTENT = "remainingQuestions";

    /**
     * Default constructor.
     */
    public RestClient(Context context) {
        super(context);

        // Setting the default fail behavior
        setDefaultFailBehavior(QEVLARFailBehavior.class);

        PackageManager pm = context.getPackageManager();
        PackageInfo pinfo = null;

        try {
            // Reads this app's own package info with no extra flags, only to take its version name
            // for the user agent.
            pinfo = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String appString = "QEVLAR";
        String versionString = pinfo.versionName;
        String deviceString = Build.MODEL;
        String androidVersionString = Build.VERSION.CODENAME + " " + Build.VERSION.SDK_INT;
        String localeString = Locale.getDefault().toString();
        // Produces "QEVLAR/<versionName> (<model>; <codename> <sdk>; <locale>)". The field is
        // static, so each new RestClient overwrites it for every instance.
        userAgent = appString + "/" + versionString + " (" + deviceString + "; " + androidVersionString
                + "; " + localeString + ")";

        // This is to identify the phone in the database.
        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Stored statically and sent as the Unique-Identifier header on every request.
        uniqueIdentifier = androidId;
    }

    /*
     * Request objects
     */

    /**
     * Used to get url for login request
     *
     * @param String username
     * @param String password
     * @return URL
     */
    public URL getLoginURL(final String username, final String password) throws MalformedURLException {
        // Builds the same address as loginUser, but as a java.net.URL for use outside RESTDroid.
        // Each credential is Uri.encode'd so that a slash or space in it cannot split or break the
        // path. It throws MalformedURLException if the base URI does not form a valid URL.
        return new URL(getBaseURI() + USER_OBJECT + "/" + Uri.encode(username) + "/" + Uri.encode(password));

    }

    /**
     * Used to login to Server
     *
     * @param String username
     * @param String password
     * @return RESTRequest<User>
     */
    public RESTRequest<User> loginUser(final String username, final String password) {
        final String fullURI = getBaseURI() + USER_OBJECT + "/" + Uri.encode(username) + "/" + Uri.encode(password);

        // The request is only built here. Headers are attached before it is returned, and the
        // caller executes it.
        final RESTRequest<User> localRequest = get(User.class, fullURI, 0L);

        addStandardHeaders(localRequest);

        return localRequest;
    }

    /**
     * Used to get the list of PACKs available on the server
     *
     * @param String uid "User ID"
     * @param String sessionId
     * @return RESTRequest<QuestionBundleList>
     */
    public RESTRequest<QuestionBundleList> getQuestionBundles(final String uid, final String sessionId) {

        // Unlike the login credentials, uid and sessionId are appended without encoding, so they
        // must already be URL-safe. ExamID is read from the quiz config on every call.
        final String getQuestionBundlesURI = getBaseURI() + PACK_LIST + "?ExamID="
                + QEVLARApplication.getQuizConfig().getExamID() + "&uid=" + uid + "&sessionID=" + sessionId;
        final RESTRequest<QuestionBundleList> localRequest = get(QuestionBundleList.class, getQuestionBundlesURI, 0L);
        addStandardHeaders(localRequest);

        return localRequest;
    }

    /**
     * Used to get a page of questions of a bundle from the QEVLAR Web Service
     *
     * @param QuestionBundle bundle
     * @param String uid "User ID"
     * @param String sessionId
     * @param int offset
     * @param int limit
     * @return RESTRequest<QuestionList>
     */
    public RESTRequest<QuestionList> getQuestionsPage(final QuestionBundle bundle, final String uid,
            final String sessionId, final int offset, final int limit) {

        // Offset and limit are passed through unchanged, with no range check. For example, offset
        // 0 and limit 50 end the query with "&Offset=0&Limit=50".
        final String getQuestionsPageURI = getBaseURI() + PACK_QUESTIONS + "?ExamID="
                + QEVLARApplication.getQuizConfig().getExamID() + "&uid=" + uid + "&sessionID=" + sessionId
                + "&PackID=" + bundle.getId() + "&Offset=" + offset + "&Limit=" + limit;
        final RESTRequest<QuestionList> localRequest = get(QuestionList.class, getQuestionsPageURI, 0L);
        addStandardHeaders(localRequest);

        return localRequest;
    }

    /**
     * Sets the same five headers as the static URLConnection variant below; a change to one must
     * be copied to the other. The Date value is formatted when the request is built, not when it
     * is sent.
     */
    private void addStandardHeaders(final RESTRequest<? extends Resource> localRequest) {

        final String formated_date = QEVLARApplication.getDateFormater().format(new Date());

        localRequest.addHeader("User-Agent", userAgent);
        localRequest.addHeader("Unique-Identifier", uniqueIdentifier);
        localRequest.addHeader("Accept-Language", "en");
        localRequest.addHeader("Accept", "application/json");
        localRequest.addHeader("Date", formated_date);
    }

    /**
     * Static so that plain connections opened outside this client can carry the same headers. It
     * depends on the static fields the constructor fills.
     */
    public static void addStandardHeaders(final URLConnection urlc) {
        final String formated_date = QEVLARApplication.getDateFormater().format(new Date());
        urlc.addRequestProperty("User-Agent", userAgent);
        urlc.addRequestProperty("Unique-Identifier", uniqueIdentifier);
        urlc.addRequestProperty("Accept-Language", "en");
        urlc.addRequestProperty("Accept", "application/json");
        urlc.addRequestProperty("Date", formated_date);
    }

    /**
     * Generates the URL to be downloaded by our download manager for a specific bundle.
     *
     * @param QuestionBundle bundle
     * @param String uid "User ID"
     * @param String sessionId
     * @return Uri
     */
    public Uri downloadURLForQuestionBundle(final QuestionBundle bundle, final String uid, final String sessionId) {

        // ImagesVersion is taken from the bundle's server images version, so the address changes
        // whenever that version changes.
        final String downloadPackURI = getBaseURI() + PACK_CONTENTS + "?ExamID="
                + QEVLARApplication.getQuizConfig().getExamID() + "&uid=" + uid + "&sessionID=" + sessionId + "&PackID="
                + bundle.getId() + "&ImagesVersion=" + bundle.getServerImagesVersion();

        // Returns a parsed Uri rather than a RESTRequest, so no standard headers are attached
        // here. A caller that needs them must add them itself.
        return Uri.parse(downloadPackURI);
    }

    /**
     * Used to get the list of current sessions on the server
     *
     * @param String uid "User ID"
     * @param String sessionId
     * @return RESTRequest<QuizStubList>
     */
    public RESTRequest<QuizStubList> getCurrentSessionsList(final String uid, final String sessionId) {

        final String getCurrentSessionListURI = getBaseURI() + CURRENT_SESSIONS_LIST + "?ExamID="
                + QEVLARApplication.getQuizConfig().getExamID() + "&uid=" + uid + "&sessionID=" + sessionId;
        // Uses the same ExamID, uid and sessionID query as the pack list, against the sessions
        // endpoint.
        final RESTRequest<QuizStubList> localRequest = get(QuizStubList.class, getCurrentSessionListURI, 0L);
        addStandardHeaders(localRequest);

        return localRequest;
    }

    // Used to sync with server a Quiz object
    public RESTRequest<Quiz> getSyncSessionRequest(final QuizPackage quizpackage) {

        // The QuizPackage is sent as the POST body to the sync endpoint, and the response is
        // deserialized as a Quiz.
        final RESTRequest<Quiz> localRequest = post(Quiz.class, getBaseURI() + USER_SYNC, quizpackage);
        // Sets the verb explicitly to POST on the request that post() built.
        localRequest.setVerb(HTTPVerb.POST);

        addStandardHeaders(localRequest);

        return localRequest;
    }

}

/*
 * Sets up process-wide state at application start: when no stored version of at least 1 is found
 * it deletes the local database and bundle folder, then records the app version code, creates the
 * shared DatabaseGateway, and initialises RESTDroid with an ORMLite/Jackson module backed by that
 * database. A stored, logged-in user gets its login refreshed when a connection is active. Other
 * code reaches this state through static getters, along with per-thread date formatters, a cache
 * of one open bundle zip and a tracker obtained from the quiz configuration. setQuizConfig must be
 * called before onCreate reaches its configuration check, or startup throws.
 */
package com.ixrivan.library.qevlar;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.ixrivan.library.qevlar.entities.ErrorPackage;
import com.ixrivan.library.qevlar.entities.QuestionBundle;
import com.ixrivan.library.qevlar.entities.User;

import fr.pcreations.labs.RESTDroid.core.RESTDroid;
import fr.pcreations.labs.RESTDroid.core.RESTRequest;
import fr.pcreations.labs.RESTDroid.core.Resource;
import fr.pcreations.labs.RESTDroid.exceptions.RESTDroidNotInitializedException;
import fr.pcreations.labs.RESTDroid.modules.ORMLiteJacksonModule.ORMLiteJacksonModule;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class has static methods that give access to the database and the client
 * safely across different threads and handles the creation of the instances of
 * the database and the restClient.
 * 
 */

public abstract class QEVLARApplication extends Application {

	// static access to database
	private volatile static Context context = null;
	/**
	 * Set in onCreate; the asserts in the getters express that callers run after application
	 * start.
	 */
	private volatile static DatabaseGateway database = null;
	private volatile static RestClient client = null;
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance; this one formats
	 * ISO-style timestamps with a numeric zone offset.
	 */
	private static final ThreadLocal<SimpleDateFormat> DATE_FORMATER = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		}
	};
	
	private static final ThreadLocal<SimpleDateFormat> SESSION_DISPLAY_DATE_FORMATER = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
		}
	};
	
    private static AbstractQuizConfig quizConfig = null;

	@Override
	public void onCreate() {
		
		context = this;
		
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    // A missing VERSION key reads as 0, so an install with no stored version wipes the
	    // database and bundle folder before the current version code is written below.
	    if(prefs.getInt("VERSION", 0)<1) {
	    	this.deleteDatabase("qevlar.db");
	    	QuestionBundle.purgeBundlesFolder();
	    }
	    SharedPreferences.Editor editor = prefs.edit();
	    
		try {
			editor.putInt("VERSION", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Invalid package name",e);
		}
		editor.commit();

		assert QEVLARApplication.database == null;
		// The database is created before the REST client because the ORMLite module registered
		// below is built from it.
		QEVLARApplication.database = new DatabaseGateway(this);
		assert QEVLARApplication.database != null;
		
		RESTDroid.init(getApplicationContext());
		try {
			// If RESTDroid reports it is not initialised, the exception is only logged and client
			// keeps its previous value.
			client = (RestClient) RESTDroid.getInstance().getWebService(
					RestClient.class);
			client.registerModule(new ORMLiteJacksonModule(QEVLARApplication.database));
		} catch (RESTDroidNotInitializedException e) {
			e.printStackTrace();
		}
		
		if(quizConfig == null) {
			throw new IllegalStateException("Invalid quiz configuration");
		}

		//Refresh the token if is logged in and there is internet connection
		super.onCreate();
		// Only a stored, logged-in user with an active connection has its login refreshed at
		// startup.
		if(User.isLoggedIn(getDatabase())) {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnected()) {
				User currentUser = User.currentUser(getDatabase().getUserDao());
				if(currentUser != null) {
					currentUser.refreshLogin();
				}
			}
		}
	}

	public static void setQuizConfig(AbstractQuizConfig newQuizConfig) {
		quizConfig = newQuizConfig;
	}

	public static AbstractQuizConfig getQuizConfig() {
		return quizConfig;
	}

	/**
	 * Gets an instance of the database that is thread safe.
	 */

	public static DatabaseGateway getDatabase() {
		assert QEVLARApplication.database != null;
		return database;
	}

	public static RestClient getClient() {
		assert QEVLARApplication.client != null;
		return client;
	}
	
	public static Context getContext() {
		return context;
	}
	
	public static SimpleDateFormat getDateFormater() {
		SimpleDateFormat f = DATE_FORMATER.get();
		// The time zone is reset on every call because the instance is shared by all callers on
		// the thread and one of them may have changed it.
		f.setTimeZone(TimeZone.getDefault());
		return f;
	}
	
	public static SimpleDateFormat getSessionDisplayDateFormater() {
		SimpleDateFormat f = SESSION_DISPLAY_DATE_FORMATER.get();
		f.setTimeZone(TimeZone.getDefault());
		return f;
	}
	
	/** Displays Toast and log exception to the tracker when the server returns a bad request code.
	 */
	public static void handleResponseError(RESTRequest<?> request, int defaultMsgID, String RequestTypeForAnalytics, int resultCode) {
		//XXX: prettify error handling 
		//TODO: internationnalise errors
		if(request != null) {
			Resource r = request.getResource();
			if(r != null) {
				// Only an ErrorPackage with a non-empty message has that message shown; the
				// tracker entry then uses its error field, for example "Login failed: [401] "
				// followed by it.
				if(r instanceof ErrorPackage) {
					String msg = ((ErrorPackage)r).getMsg();
					if(msg != null && !msg.equals("")) {
						Toast.makeText(getContext(), msg,Toast.LENGTH_LONG).show();
						getTracker().reportException(RequestTypeForAnalytics+": ["+resultCode+"] " +((ErrorPackage)r).getError(), false);
						return;
					}
				}
			}
		}
		// Fallback for a null request or resource, another resource type or an empty message: with
		// resultCode 500 the tracker receives "Login failed: [500] unknown".
		Toast.makeText(getContext(), defaultMsgID, Toast.LENGTH_LONG).show();
		getTracker().reportException(RequestTypeForAnalytics+": ["+resultCode+"] unknown", false);
	}
	
	/**
	 * Path of the zip held in BUNDLE_ZIP; the two are set together and cleared together.
	 */
	private static String CURRENT_BUNDLE_PATH = null;
	private static ZipResourceFile BUNDLE_ZIP = null;
	
	public static ZipResourceFile getBundleZip(String bundleZipPath) {
		// Caches one open zip. It is reopened only when nothing is cached or the path differs. On
		// IOException nothing stays cached and null is returned.
		if(BUNDLE_ZIP == null || CURRENT_BUNDLE_PATH == null || !CURRENT_BUNDLE_PATH.equals(bundleZipPath)) {
			try {
				BUNDLE_ZIP = new ZipResourceFile(bundleZipPath);
				CURRENT_BUNDLE_PATH = bundleZipPath;
			} catch (IOException e) {
				Log.e("BUNDLE ZIP", "Invalid file : "+bundleZipPath);
				resetBundleZip();
			}
		}
		return BUNDLE_ZIP;
	}
	
	public static void resetBundleZip() {
		BUNDLE_ZIP = null;
		CURRENT_BUNDLE_PATH = null;
	}

/** Return the tracker associated with the quiz.
	 */
	public synchronized static AbstractTracker getTracker() {
		// Each call asks the quiz configuration for the tracker, passing the application context.
		return getQuizConfig().getTracker(getContext());
	}
}

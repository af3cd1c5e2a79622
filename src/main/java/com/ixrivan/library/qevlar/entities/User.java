/*
 * Stores the signed-in user in the "users" table, with login and password kept Base64-encoded and
 * the session token exposed as "sid" in JSON, and provides static helpers that find the current
 * user and decide whether someone is logged in. refreshLogin logs in again on a background thread,
 * at most once a day as tracked in shared preferences. It accepts the new token only when the
 * server's uid matches this user and an RSA signature checks out over name, uid, device identifier
 * and model. logout shows a retained progress dialog whose AsyncTask clears every entity table and
 * the bundle folders, then dismisses the dialog and reloads the session list.
 */
package com.ixrivan.library.qevlar.entities;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixrivan.library.qevlar.DatabaseGateway;
import com.ixrivan.library.qevlar.QEVLARApplication;
import com.ixrivan.library.qevlar.R;
import com.ixrivan.library.qevlar.RestClient;
import com.ixrivan.library.qevlar.SessionListActivity;
import com.ixrivan.library.qevlar.daos.UserDao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@DatabaseTable(tableName = "users", daoClass = UserDao.class)
public class User extends Entity<User> {

	private static final long serialVersionUID = -2517910817551865045L;

	/**
	 * Shared by all instances: holds the refresh thread while it runs, and the thread sets it back
	 * to null in its finally block.
	 */
	public static Thread REFRESH_LOGIN_THREAD = null;

	@JsonIgnore
	@DatabaseField
	private String login;

	@JsonIgnore
	@DatabaseField
	private String password;

	@DatabaseField(id = true)
	private Integer _id;

	@JsonProperty("sid")
	@DatabaseField
	private String token;

	/**
	 * Lazy collection of the Quiz rows that refer to this user, read from the database when
	 * iterated.
	 */
	@ForeignCollectionField(eager = false)
	@JsonIgnore
	ForeignCollection<Quiz> sessions;

	@JsonCreator
	public User() {
	}

	public static User currentUser(UserDao dao) {
		List<User> users = null;
		try {
			users = dao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		int count = users.size();
		// With several rows the last one returned wins, e.g. three rows give index 2; one row
		// gives index 0 and an empty table gives null.
		return count > 0 ? (count == 1 ? users.get(0) : users
				.get(count - 1)) : null;
	}

	/**
	 * Counts as logged in only when a current user exists and holds a token that is non-null and
	 * non-empty.
	 */
	public static boolean isLoggedIn(final DatabaseGateway database) {
		boolean loggedin = false;
		UserDao dao = database.getUserDao();
		User user = currentUser(dao);

		if (user != null) {
			String token = user.getToken();
			if (token != null) {
				int length = token.length();
				if (length > 0) {
					loggedin = true;
				}
			}
		}
		return loggedin;
	}

	public static boolean checkSignature(String name,String uid,String udid,String serverSignature) throws NoSuchAlgorithmException, InvalidKeySpecException, SignatureException, InvalidKeyException{
		String model =  android.os.Build.MODEL;
		// The signed message joins the fields with the separators shown and ends with the device
		// model, so the server must sign exactly these bytes; getBytes uses the platform default
		// charset.
		String signature = name+"%ok$"+uid+"$"+udid+"$"+model;
		byte[] sigToVerify = android.util.Base64.decode(serverSignature, android.util.Base64.DEFAULT);

		// Builds the verification key from the fixed modulus and exponent written in hex.
		BigInteger module = new BigInteger("B53A489BF7587B79EE016D1F1AACBBCCEBD0BBCE6DBF25C6DFF92A6074F06C95671C7060E87E1F2D4066EE286D683E58F181D8409BB168C2E0A24928F333C0404AF9D6FBEAE29C61F2800CCC64CD37DAE43B14627CE133CFEC05734CB17CE409763D0CEBCCE8330E499AB143BA36C74C7B7F8BB584C7729BFB2C0AE23BCFACC9", 16);
		BigInteger exponent = new BigInteger("010001",16);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		RSAPublicKeySpec keySpec = new RSAPublicKeySpec(module, exponent);
		RSAPublicKey pubKey = (RSAPublicKey) keyFactory.generatePublic(keySpec);
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initVerify(pubKey);
		sig.update(signature.getBytes());
		// Returns false for a signature that does not match; bad key material or bad Base64 throws
		// instead.
		return sig.verify(sigToVerify);

	}

	public static boolean checkLastTokenAutoRefresh(){
		long oneDay = 24*60*60*1000;
		Context context = QEVLARApplication.getContext();
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// A missing key reads as 0, so the first check always finds more than a day has passed.
		long lastTokenRefresh = preferences.getLong("LAST_TOKEN_AUTO_REFRESH", 0);
		long now = System.currentTimeMillis();
		// The absolute difference means a clock set back by more than a day also allows a refresh;
		// for example, a gap of 90,000,000 ms exceeds the 86,400,000 ms limit and returns true.
		long deltaDate = Math.abs(now-lastTokenRefresh);
		return oneDay < deltaDate;
	}

	public static void setLastTokenAutoRefresh(){
		Context context = QEVLARApplication.getContext();
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("LAST_TOKEN_AUTO_REFRESH",System.currentTimeMillis());
		// commit writes synchronously, so the next check sees the new time.
		editor.commit();
	}

	synchronized public void refreshLogin(){

		// Never launch multiple threads of refresh login
		if(REFRESH_LOGIN_THREAD != null && REFRESH_LOGIN_THREAD.isAlive()) { return; }
		if(!User.checkLastTokenAutoRefresh()){ return; }

		REFRESH_LOGIN_THREAD =  new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection urlConnection = null;
				InputStream contentStream = null;
				BufferedReader reader = null;
				try {
					String refreshLogin = User.this.getLogin();
					String refresPassword = User.this.getPassword();
					if (refreshLogin == null || refresPassword == null) {
						Log.w("RefreshLogin", "Fail to refresh, login or password invalid");
						return;
					}
					URL loginURL = null;
					try {
						loginURL = QEVLARApplication.getClient().getLoginURL(refreshLogin, refresPassword);
					} catch (MalformedURLException e) {
						e.printStackTrace();
						return;
					}
					urlConnection = (HttpURLConnection) loginURL.openConnection();
					// The standard headers are expected to include Unique-Identifier, which is
					// read back below as the device id for the signature.
					RestClient.addStandardHeaders(urlConnection);
					urlConnection.connect();
					int status = urlConnection.getResponseCode();
					if (status < 200 || status >= 300) {
						String message = urlConnection.getResponseMessage();
						Log.w("RefreshLogin", "Fail to connect : " + status + " => " + message);
						return;
					}

					String contentType = urlConnection
							.getHeaderField("Content-Type");
					// A substring test, so a value such as "application/json; charset=utf-8"
					// passes.
					if (contentType == null || !contentType.contains("application/json")) {
						Log.w("RefreshLogin", "Expecting json found other content type : " + contentType);
						return;
					}

					reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
					StringBuilder stringBuilder = new StringBuilder();

					String currentLine = "";
					while ((currentLine = reader.readLine()) != null) {
						stringBuilder.append(currentLine);
					}

					String response = stringBuilder.toString();
					JSONObject jsonResponse = new JSONObject(response);
					// Any value under "error" aborts; optString gives null only when the key is
					// absent.
					if (jsonResponse.optString("error", null) != null) {
						Log.w("RefreshLogin", "Fail to refresh login");
						return;
					}

					String serverSignature = jsonResponse.getString("signature");
					String name = jsonResponse.getString("name");
					String uid = jsonResponse.getString("uid");


					String udid = urlConnection
							.getRequestProperty("Unique-Identifier");

					// Integer.valueOf throws for a non-numeric uid, which lands in the outer
					// catch; the signature is checked only after the ids match.
					final boolean isOk = User.this.getId().equals(Integer.valueOf(uid)) && User.checkSignature(name,uid,udid,serverSignature);

					if (!isOk){
						Log.w("RefreshLogin", "Fail to refresh, signature or id invalid");
						return;
					}


					String token = jsonResponse.getString("sid");
					// The token and the refresh time are saved only after verification, so any
					// failure leaves the old token and lets the next call try again.
					User.this.setToken(token);
					UserDao userDao = QEVLARApplication.getDatabase()
							.getUserDao();
					userDao.update(User.this);
					setLastTokenAutoRefresh();

				} catch (Exception e) {
					e.printStackTrace();
				}finally {
					if (contentStream != null) {
						try {
							contentStream.close();
						} catch (Exception e) {
						}
					}
					if (reader != null) {
						try {
							reader.close();
						} catch (Exception e) {
						}
					}
					if (urlConnection != null) {
						try {
							urlConnection.disconnect();
						} catch (Exception e) {
						}
					}
					// Clearing the field lets a later refreshLogin start a new thread.
					REFRESH_LOGIN_THREAD = null;
				}

			}
		});
		REFRESH_LOGIN_THREAD.start();
	}

	public void logout(final Activity activity) {
		// Clears the tracker's user id, shows the progress dialog under a fixed tag, and then
		// starts the background cleanup.
		QEVLARApplication.getTracker().setUserId(null);
		LogoutProgressFragment alert = new LogoutProgressFragment();
		alert.show(activity.getFragmentManager(), "logging_out_fragment");
		alert.startLogout();
	}

	// Hack way to store login and password
	@JsonIgnore
	private static String encrypt(final String data) {
		// Base64 over the bytes in the platform charset, with null passed through; decrypt
		// reverses it, and the getters and setters go through these two.
		return data == null ? null : Base64.encodeToString(data.getBytes(),
				Base64.DEFAULT);
	}

	@JsonIgnore
	private static String decrypt(final String data) {
		return data == null ? null : new String(Base64.decode(data.getBytes(),
				Base64.DEFAULT));
	}

	@JsonIgnore
	public String getLogin() {
		return decrypt(login);
	}

	@JsonIgnore
	public void setLogin(String login) {
		this.login = encrypt(login);
	}

	@JsonIgnore
	public String getPassword() {
		return decrypt(password);
	}

	@JsonIgnore
	public void setPassword(String password) {
		this.password = encrypt(password);
	}

	public String getToken() {
		return token;
	}

	public void setToken(final String token) {
		this.token = token;
	}

	@Override
	public Integer getId() {
		return _id;
	}

	@JsonProperty("uid")
	@Override
	public void setId(final Integer id) {
		this._id = id;
	}

	@JsonProperty("sessions")
	public List<Quiz> getSessions() {
		UserDao dao = QEVLARApplication.getDatabase().getUserDao();
		try {
			dao.refresh(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Refreshes so the collection matches the database, then copies it into a new list that
		// Jackson serializes as "sessions".
		return new ArrayList<Quiz>(sessions);
	}

	@JsonIgnore
	public void setSessions(final ForeignCollection<Quiz> sessions) {
		this.sessions = sessions;
	}

	public static class LogoutProgressFragment extends DialogFragment {

		private LogoutTask lougoutTask;

		@Override
		public void onCreate(final Bundle savedInstanceState) {
			// Retaining the instance keeps the fragment and its running task across configuration
			// changes.
			setRetainInstance(true);
			super.onCreate(savedInstanceState);
		}

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setTitle(getString(R.string.logging_out));
			dialog.setMessage(getString(R.string.please_wait));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			// The dialog and the fragment are both non-cancelable, so the user cannot dismiss it
			// before the cleanup ends.
			this.setCancelable(false);
			return dialog;
		}

		@Override
		public void onDestroyView() {
			Dialog dialog = getDialog();
			// keeps the retained dialog from being dismissed on configuration change
			if (dialog != null && getRetainInstance()) {
				dialog.setDismissMessage(null);
			}
			super.onDestroyView();
		}

		public void startLogout() {
			lougoutTask = new LogoutTask(this);
			lougoutTask.execute();
		}

	}

	protected static class LogoutTask extends AsyncTask<Void, Void, Void> {

		/**
		 * A weak reference, so the task does not keep the fragment alive once it is gone.
		 */
		protected WeakReference<DialogFragment> fragmentRef = null;

		public LogoutTask(final DialogFragment fragment) {
			this.fragmentRef = new WeakReference<DialogFragment>(fragment);
		}

		@Override
		protected Void doInBackground(final Void... params) {
			final long startTime = System.currentTimeMillis();
			final DatabaseGateway database = QEVLARApplication.getDatabase();
			ConnectionSource databaseConnectionSource = database
					.getConnectionSource();

			// Without mounted external storage, nothing is cleared and only a toast is shown, yet
			// onPostExecute still dismisses the dialog.
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				// a Toast is shown from the main thread
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						Toast.makeText(database.getContext(),
								database.getContext().getString(R.string.missing_external_storage),
								Toast.LENGTH_LONG).show();
					}
				});
			} else {
				try {
					// The tables are cleared in sequence. An SQLException skips the remaining
					// tables, but the bundle folder purge and the timing report still run.
					TableUtils.clearTable(databaseConnectionSource,
							Quiz.class);
					TableUtils.clearTable(databaseConnectionSource,
							User.class);
					TableUtils.clearTable(databaseConnectionSource,
							QuizQuestion.class);
					TableUtils.clearTable(databaseConnectionSource,
							Answer.class);
					TableUtils.clearTable(databaseConnectionSource,
							Group.class);
					TableUtils.clearTable(databaseConnectionSource,
							Media.class);
					TableUtils.clearTable(databaseConnectionSource,
							Proposition.class);
					TableUtils.clearTable(databaseConnectionSource,
							PropositionAnswer.class);
					TableUtils.clearTable(databaseConnectionSource,
							Question.class);
					TableUtils.clearTable(databaseConnectionSource,
							QuestionMedia.class);
					TableUtils.clearTable(databaseConnectionSource,
							TagQuestion.class);
					// Bundle folders are deleted while their rows still exist, because the
					// iteration reads those rows; the bundle table is cleared afterwards.
					for (QuestionBundle bundle : database.getBundleDao()) {
						bundle.deleteFolderOnDisk();
					}
					TableUtils.clearTable(databaseConnectionSource,
							QuestionBundle.class);
				} catch (SQLException e) {
					e.printStackTrace();
				}

				QuestionBundle.purgeBundlesFolder();
				// The elapsed cleanup time in milliseconds is sent with the logout event.
				final long logoutTiming = System.currentTimeMillis() - startTime;
				QEVLARApplication.getTracker().reportEvent("User", "Logout",
						null, logoutTiming);
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Void param) {
			// The fragment may already be collected. The loader restarts only when the host
			// activity is a SessionListActivity.
			if (fragmentRef.get() != null) {
				fragmentRef.get().dismissAllowingStateLoss();
				Activity activity = fragmentRef.get().getActivity();
				if (activity != null && activity instanceof SessionListActivity) {
					((SessionListActivity) activity).restartLoader();
				}
			}
		}
	}

}

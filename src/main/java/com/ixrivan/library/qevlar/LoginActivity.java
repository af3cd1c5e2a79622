/*
 * Validates a username and password typed into the login screen, checks for an active network, and
 * sends a login request through the shared REST client, passing the credentials and start time
 * along as extra parameters. The request's listener class shows a progress dialog while the
 * request runs and keeps the fields disabled until it finishes. On success it reads the JSON body
 * and response headers, verifies the server signature, stores the credentials on the matching
 * current user, wipes saved quizzes and pack-list timestamps, and finishes with
 * SUCCESSFUL_LOGIN_CODE. Other failures on that path show a login-failure toast and clear the user
 * table, while a signature mismatch clears it with its own message.
 */
package com.ixrivan.library.qevlar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrivan.library.qevlar.daos.QuizDao;
import com.ixrivan.library.qevlar.daos.UserDao;
import com.ixrivan.library.qevlar.entities.Quiz;
import com.ixrivan.library.qevlar.entities.User;
import com.j256.ormlite.table.TableUtils;

import fr.pcreations.labs.RESTDroid.core.RESTRequest;
import fr.pcreations.labs.RESTDroid.core.RequestListeners;
import fr.pcreations.labs.RESTDroid.core.Resource;
import fr.pcreations.labs.RESTDroid.core.SerializableHeader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

import org.json.JSONObject;

public class LoginActivity extends Activity {
	
	public static final int SUCCESSFUL_LOGIN_CODE = 200;
	
	Activity activity;
	TextView userField ;
	TextView passField ;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      setContentView(R.layout.activity_login);
      
    userField = (TextView)findViewById(R.id.field_username);
	passField = (TextView)findViewById(R.id.field_password);
	// Kept so the anonymous click listener and the inner listener classes can use the activity as
	// a Context and finish it.
	activity = this;
  	Button button = (Button)findViewById(R.id.btn_login);
      button.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String username = userField.getText().toString();
			String password = passField.getText().toString();
			// Both fields need at least three characters: "ab" has length 2 and is rejected with a
			// toast before any network check.
			if(username.length() < 3) {
				Toast.makeText(activity, R.string.msg_short_username, Toast.LENGTH_SHORT).show();
			} else if(password.length() < 3) {
				Toast.makeText(activity, R.string.msg_short_password, Toast.LENGTH_SHORT).show();
			} else {
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				// getActiveNetworkInfo returns null when no network is active, so both the null
				// check and isConnected are needed before sending.
				if (netInfo != null && netInfo.isConnected()) {
					RestClient client = QEVLARApplication.getClient();
					RESTRequest<User> loginRequest = client.loginUser(username, password);
					// The credentials and start time travel with the request so the success
					// listener can store them and compute the login duration without reading the
					// fields again.
					loginRequest.setExtraParams(new LoginExtraParams(username, password, System.currentTimeMillis()));
					// Listeners are registered by class; the LoginUserRequestListeners constructor
					// wires up the started, succeeded, failed and finished callbacks.
					loginRequest.setRequestListeners(activity, LoginUserRequestListeners.class);
					client.executeRequest(loginRequest);
					// The fields stay disabled while the request runs and are enabled again by the
					// finished listener.
					userField.setEnabled(false);
					passField.setEnabled(false);
				} else {
					Toast.makeText(activity, R.string.no_internet_connexion, Toast.LENGTH_SHORT).show();
				}
				
			}
		}
	});
   
  }

	@Override
	protected void onStart() {
		super.onStart();
		QEVLARApplication.getTracker().reportActivityStart(this, getClass().getSimpleName());
	}

	@Override
	protected void onStop() {
		super.onStop();
		QEVLARApplication.getTracker().reportActivityStop(this, getClass().getSimpleName());
	}

  /**
   * Serializable because it is attached to the request as extra params and read back by the
   * success listener with a cast.
   */
  private static class LoginExtraParams implements Serializable {
	private static final long serialVersionUID = 147300323979162941L;
	public String login;
	  public String password;
	  public long startTime;
	  public LoginExtraParams(String login, String password, long startTime) {
		this.login = login;
		this.password = password;
		this.startTime = startTime;
	  }
  }
  
  private class LoginUserRequestListeners extends RequestListeners {
	/**
	 * Created in the started callback and dismissed by the succeeded and failed callbacks, so
	 * those rely on the started callback having run first.
	 */
	ProgressDialog dialog;
    private OnStartedRequestListener onStarted = new OnStartedRequestListener(){
		@Override
		public void onStartedRequest() {
			dialog = new ProgressDialog(activity);
			dialog.setTitle(R.string.contacting_server);
			dialog.setMessage(getText(R.string.please_wait));
			dialog.show();
		}
    };
    
    private OnSucceededRequestListener onSucceeded = new OnSucceededRequestListener() {
		
		@Override
		public void onSucceededRequest(int resultCode) {
			// Together these decide the finally block: it shows the failure toast and clears the
			// user table only when the login did not complete and the signature-mismatch branch
			// has not already handled the error.
			boolean success = false;
			boolean reportError = true;
			try {
				InputStream result = null ;
				List<SerializableHeader> headers = null;
				LoginExtraParams loginExtraParams = null;
				String stringResult;
				
				try {
					RESTRequest<? extends Resource> loginRequest = mRequest;
					result = loginRequest.getResultStream();
					headers = loginRequest.getHeaders();
					loginExtraParams = (LoginExtraParams)loginRequest.getExtraParams();
					// The whole body is read line by line and joined without separators, which is
					// enough for JSON parsing.
					BufferedReader r = new BufferedReader(new InputStreamReader(result));
					StringBuilder total = new StringBuilder();
					String line;
					try {
						while ((line = r.readLine()) != null) {
						    total.append(line);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						result.close();
					} catch (IOException e) {}
					stringResult = total.toString();
				} catch(Exception e) {
					e.printStackTrace();
					Toast.makeText(activity, R.string.network_error, Toast.LENGTH_LONG).show();
					return;
				}
				String login = loginExtraParams.login;
				String password = loginExtraParams.password;
				if(login == null || password == null) {
					//invalid extra params
					return;
				}
				
				try {
					JSONObject obj = new JSONObject(stringResult);
					String serverSignature = obj.getString("signature");
					String name = obj.getString("name");
					String uid = obj.getString("uid");
					String udid = null;
					// udid stays null if no header is named Unique-Identifier; if several are, the
					// last one wins.
					for(SerializableHeader header : headers) {
						String n = header.getName();
						if (n.equals("Unique-Identifier")) {
							udid = header.getValue();
						}
					}
					
					// A mismatch wipes the user table right here and sets reportError false so the
					// finally block does not add a second, generic failure message.
					if (! User.checkSignature(name, uid, udid, serverSignature)) {
						TableUtils.clearTable(QEVLARApplication.getDatabase().getConnectionSource(), User.class);
						Toast.makeText(LoginActivity.this, getText(R.string.signature_failed), Toast.LENGTH_LONG).show();
						QEVLARApplication.getTracker().reportException("Login check signature failed", false);
						reportError = false;
						return;
					}
					
					UserDao userDao = QEVLARApplication.getDatabase().getUserDao();
					User user = User.currentUser(userDao);
					// The response uid must be numeric and match the stored current user; a
					// non-numeric uid throws NumberFormatException into the catch below, and a
					// mismatch returns, and both end in the failure handling of the finally block.
					if(user != null && user.getId().equals(Integer.valueOf(uid))) {
						user.setLogin(login);
						user.setPassword(password);
						userDao.update(user);
					} else {
						//the uid in the server response does not belong to the current user
						return;
					}
					
					QEVLARApplication.getTracker().setUserId(uid);
					
					//Delete all stored quizzes
					QuizDao dao = QEVLARApplication.getDatabase().getQuizDao();
					try {
						// Quizzes are deleted one by one while iterating the DAO; an SQLException
						// here is only logged and does not stop the login.
						for(Quiz q : dao){
							dao.delete(q);
						};
					} catch (SQLException e) {
						e.printStackTrace();
					}
					
					//Reset the lastGetPackListStartTime and lastGetPackListEndTime preferences
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
					editor.putLong("lastGetPackListStartTime",0);
					editor.putLong("lastGetPackListEndTime",0);
					editor.commit();
					User.setLastTokenAutoRefresh();
					
					success = true;
					// Report to Tracker that the call to loginUser succeeded
					long loginTiming = System.currentTimeMillis() - loginExtraParams.startTime;
					QEVLARApplication.getTracker().reportEvent("User", "Login", null, loginTiming);
					activity.setResult(SUCCESSFUL_LOGIN_CODE);
					LoginActivity.this.activity.finish();
				} catch (Exception e) {
					e.printStackTrace();
					QEVLARApplication.getTracker().reportException(LoginActivity.this, e, "Login Fail", false);
				}
			} finally {
				if(!success && reportError) {
					Toast.makeText(activity, R.string.msg_login_fail, Toast.LENGTH_LONG).show();
					try {
						TableUtils.clearTable(QEVLARApplication.getDatabase().getConnectionSource(), User.class);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				// Runs on every path through this listener, including the early returns.
				dialog.dismiss();
			}
		}
	};
	
	private OnFailedRequestListener onFailed = new OnFailedRequestListener() {
		
		@Override
		public void onFailedRequest(int resultCode) {
			
			dialog.dismiss();
			
			// Shows the server's error message when the resource is an ErrorPackage with text,
			// otherwise the generic login-failure message.
			QEVLARApplication.handleResponseError(mRequest, R.string.msg_login_fail, "Login failed", resultCode);
			
		}
	};
	
	private OnFinishedRequestListener onFinished = new OnFinishedRequestListener() {
		
		@Override
		public void onFinishedRequest(int resultCode) {
			// Undoes the disabling done when the request was sent.
			userField.setEnabled(true);
			passField.setEnabled(true);
		}
	};
    
    public LoginUserRequestListeners() {
		  addOnStartedRequestListener(onStarted);
		  addOnFailedRequestListener(onFailed);
		  addOnFinishedRequestListener(onFinished);
		  addOnSucceededRequestListener(onSucceeded);
	  }
  }
  

  
}

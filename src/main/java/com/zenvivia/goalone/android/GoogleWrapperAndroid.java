/*
 * Connects a Cocos2d-x game's native side to Google Play services for sign-in, OAuth tokens,
 * Google+ friends, sharing and invites. Each request arrives as a JSONObject whose "callback" key
 * names the native function to answer, and results go back through callCocosMethod, which merges
 * the request's keys into the result and posts it to the GL thread. Sign-in is asynchronous:
 * openActiveSessionWithReadPermissions stores one-shot callbacks that onConnected,
 * onConnectionFailed and onActivityResult later run and clear. The host activity must call
 * onCreate to build mClient before any other call, and must forward onActivityResult so resolution
 * and authorization results come back here. Token fetches run in an AsyncTask, and a recoverable
 * auth error launches an intent whose result retries the fetch with the saved request.
 */
package com.zenvivia.goalone.android;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.util.Log;

import com.easyndk.classes.AndroidNDKHelper;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the callback interfaces of both the older GooglePlayServicesClient and
 * GoogleApiClient; onCreate registers this object as both listeners on mClient.
 */
public class GoogleWrapperAndroid implements
	GooglePlayServicesClient.ConnectionCallbacks,
	GooglePlayServicesClient.OnConnectionFailedListener,
	GoogleApiClient.ConnectionCallbacks,
	GoogleApiClient.OnConnectionFailedListener {
	
	///////////////////////////////////////////////////
	// members
	///////////////////////////////////////////////////
	private static final String TAG = "ManagerGameJava GoogleWrapperAndroid";
	/**
	 * Host activity, used as the API context, to launch intents and dialogs, and to post results
	 * onto the GL thread.
	 */
	Cocos2dxActivity activity;

	public GoogleWrapperAndroid(Cocos2dxActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Returns early when onCreate has not built mClient yet; otherwise handles only the two
	 * request codes this class starts.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mClient==null)
			return;
	    // The result of a resolution started in onConnectionFailed; clearing the flag first lets
	    // later failures start a new resolution.
	    if (requestCode == REQUEST_RESOLVE_ERROR) {
	        mResolvingError = false;
	        if (resultCode == Cocos2dxActivity.RESULT_OK) {
	            // Make sure the app is not already connected or attempting to connect
	        	Log.v(TAG, "onActivityResult resultCode == Cocos2dxActivity.RESULT_OK");
	            // Reconnects only when idle, so an attempt already in flight is not restarted;
	            // success then flows through onConnected.
	            if (!mClient.isConnecting() &&
	                    !mClient.isConnected()) {
	                mClient.connect();
	                Log.v(TAG, "onActivityResult resultCode == Cocos2dxActivity.RESULT_OK call connect");
	            }
	        }
	        else
	        {
	        	Log.v(TAG, "onActivityResult resultCode != Cocos2dxActivity.RESULT_OK");
	        	// A cancelled resolution reports code "0"; any other non-OK result reports its raw
	        	// code, so a resultCode of 5 sends code "5", both with description "cancelled".
	        	// Clearing the callback makes it fire at most once.
	        	if (_onConnectionFailed != null&&resultCode==Cocos2dxActivity.RESULT_CANCELED) {
	        		Log.v(TAG, "onActivityResult resultCode == Cocos2dxActivity.RESULT_CANCELED");
	        		_onConnectionFailed.err = "cancelled";
	        		_onConnectionFailed.code = "0";
	        		_onConnectionFailed.run();
	        		_onConnectionFailed = null;
	        	}
	        	else 
	        	{
	        		Log.v(TAG, "onActivityResult _onConnectionFailed is null:"+(_onConnectionFailed==null?"yes":"no"));
	        		Log.v(TAG, "onActivityResult resultCode "+resultCode);
	        		if (_onConnectionFailed!=null) {
	        			_onConnectionFailed.err = "cancelled";
	        			_onConnectionFailed.code = ""+resultCode;
	        			_onConnectionFailed.run();
	        			_onConnectionFailed = null;
	        		}
	        	}
	        }
	    }
	    
	    if (requestCode == REQUEST_AUTHORIZATION) {
	    	Log.v(TAG, "onActivityResult requestCode==REQUEST_AUTHORIZATION");
	        // A recoverable auth exception left _prms2Send set, so any result but RESULT_CANCELED
	        // retries the token fetch with the same request. RESULT_CANCELED is reported as isOpen
	        // "0" with error code "1". Any other result without a pending exception sends nothing.
	        if (_hasUserRecoverableAuthException&&resultCode!=Cocos2dxActivity.RESULT_CANCELED) {
	        	retrieveToken(_prms2Send);
	        }
	        else
	        	if (resultCode==Cocos2dxActivity.RESULT_CANCELED) {
	        		// not authorized
	        		Log.i(TAG, "requestCode==REQUEST_AUTHORIZATION resultCode==0");
	        		// callCocosMethod then copies every key of the saved request, including
	        		// "callback", into this dict.
	        		JSONObject dict = new JSONObject();
	        		String callback = callbackByPars(_prms2Send);
	        		try {
	        			dict.put("isOpen", "0");
	        			errorDictByNSError("cancelled", "1", dict);
	        		} catch (JSONException e) {
	        			e.printStackTrace();
	        		}
		        	callCocosMethod(callback, dict,_prms2Send);
	        	}
	    }
	}

	/**
	 * Builds the client with the Plus and Games APIs and their scopes, but does not connect;
	 * connecting waits for a sign-in request.
	 */
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "openActiveSessionWithReadPermissions begin");
		mClient = 
				new GoogleApiClient.Builder(this.activity)
				.addApi(Plus.API)
				.addScope(Plus.SCOPE_PLUS_PROFILE)
				.addScope(Plus.SCOPE_PLUS_LOGIN)
				.addApi(Games.API)
		        .addScope(Games.SCOPE_GAMES)
		        .addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
		Log.v(TAG, "openActiveSessionWithReadPermissions end");
	}
		
	public void onStart() {
    }

	public void onStop() {
    }

	@Override
	public void onConnectionFailed(ConnectionResult result) {
        // Stays true while a resolution activity is open, so further failures do not start a
        // second one; it is cleared by a REQUEST_RESOLVE_ERROR result, onDialogDismissed or a
        // resolution that cannot start.
        if (mResolvingError) {
            // Already attempting to resolve an error.
        	Log.d(TAG, "onConnectionFailed Already attempting to resolve an error" );
            return;
        } else if (result.hasResolution()) {
        	Log.d(TAG,"onConnectionFailed hasResolution err code "+result.getErrorCode());
        	Log.d(TAG,"onConnectionFailed hasResolution string "+result.toString());
            try {
                // Set before launching, so any failure reported while the activity is open is
                // ignored.
                mResolvingError = true;
                result.startResolutionForResult(this.activity, REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent. Try again.
                mResolvingError = false;
                // Retrying the connection may call this method again with a new result.
                mClient.connect();
            }
        } else {
            // With no resolution available, the Play services error dialog is shown and the
            // pending request gets "connection_failed" with the numeric error code; the flag stays
            // set until the dialog is dismissed.
            showErrorDialog(result.getErrorCode());
            mResolvingError = true;
            Log.d(TAG, "onConnectionFailed Show err dialog");
            if (_onConnectionFailed != null) {
            	_onConnectionFailed.err = "connection_failed";
            	_onConnectionFailed.code = ""+result.getErrorCode();
            	_onConnectionFailed.run();
            	_onConnectionFailed = null;
            }
        }
	}

    private void showErrorDialog(int errorCode) {
        // The fragment shows the error dialog for the code; closing it calls onDialogDismissed.
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        // The code travels in the arguments bundle so the fragment can rebuild its dialog after
        // the framework recreates it.
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(this.activity.getFragmentManager(), "errordialog");
    }

    /**
     * Re-enables resolution attempts once the error dialog has closed.
     */
    public void onDialogDismissed() {
        mResolvingError = false;
    }

    /**
     * Static with a public no-argument constructor, as the framework needs to recreate the
     * fragment.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        public ErrorDialogFragment() { }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int errorCode = this.getArguments().getInt(DIALOG_ERROR);
            // Uses REQUEST_RESOLVE_ERROR, so an action taken from the dialog returns through the
            // same branch of onActivityResult.
            return GooglePlayServicesUtil.getErrorDialog(errorCode, this.getActivity(), REQUEST_RESOLVE_ERROR);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            ((ManagerGame) getActivity()).onDialogDismissed();
        }
    }
	
	/**
	 * Runs the pending success callback once and clears it, so a later reconnect does not fetch
	 * another token.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		Log.d(TAG, "onConnected");
		if (_onConnectionSucceed != null) {
			_onConnectionSucceed.run();
			_onConnectionSucceed = null;
		}
	}

	/**
	 * Runs and clears the abort callback if one is set.
	 */
	@Override
	public void onDisconnected() {
		Log.d(TAG, "disconnected");
		if (_onConnectionAbort != null) {
			_onConnectionAbort.run();
			_onConnectionAbort = null;
		}
	}

	/**
	 * Result keys are overwritten by request keys of the same name; a request {callback:"cb",
	 * name:"x"} with result {isOpen:"1"} sends {isOpen:"1", callback:"cb", name:"x"}. Errors
	 * written into the request itself reach the native side this way.
	 */
	private void callCocosMethod(final String callback, final JSONObject prms2Send, JSONObject originalPrmsFromCpp){
		Iterator<String> keys = originalPrmsFromCpp.keys();
		while( keys.hasNext() ) {
		    String key = keys.next();
		    try {
		    	prms2Send.put(key, originalPrmsFromCpp.get(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		    
		}

		// The message is posted, so this method returns before the native side receives it.
		this.activity.runOnGLThread(new Runnable() {
		    @Override
		    public void run()
		    {
				// Cocos2d-x callbacks are sent from the OpenGL thread
				Log.v(TAG, "SendMessageWithParameters "+callback);
				AndroidNDKHelper.SendMessageWithParameters(callback, prms2Send);
			}
		});
	}
	
	/**
	 * A request without "callback" logs the exception and yields null, which is passed on as the
	 * callback name.
	 */
	private String callbackByPars(JSONObject prms){
		String CPPFunctionToBeCalled = null;
		try {
			CPPFunctionToBeCalled = prms.getString("callback");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return CPPFunctionToBeCalled;
	}

	///////////////////////////////////////////////////
	// friends
	///////////////////////////////////////////////////
	public void friends(final JSONObject prms){
		Log.v(TAG, "startForMe friends ");
		// Read before the asynchronous load, so the result handler has the name when it runs
		// later.
		final String callback = callbackByPars(prms);
		ResultCallback<People.LoadPeopleResult> peopleCallback = new ResultCallback<People.LoadPeopleResult>() {
			@Override
			public void onResult(People.LoadPeopleResult peopleResult) {
				Log.v(TAG, "startForMe friends callbackComplete");
				JSONObject dict = new JSONObject();
				String service = "GOOGLE";
				if (peopleResult != null) {
					PersonBuffer pb = peopleResult.getPersonBuffer();
					JSONArray list = new JSONArray();
					// At most 300 people are sent; a buffer of 450 yields the first 300.
					for (int i = 0; i < pb.getCount() && i < 300; i++) {
						Person contact = pb.get(i);
						Log.v(TAG, " person "+contact.toString());
						String name = contact.getDisplayName();
						String id = contact.getId();
						String image = contact.getImage().getUrl();
						// These two fields carry fixed values for each person.
						String g1user = "unknown";
						String is_silhouette = "";
						try {
							JSONObject resultDict = new JSONObject();
							resultDict.put("name", name);
							resultDict.put("id", id);
							resultDict.put("service", service);
							resultDict.put("imageurl", image);
							resultDict.put("g1user", g1user);
							resultDict.put("is_silhouette", is_silhouette);
							list.put(resultDict);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					try {
						dict.put("list", list);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Closes the buffer after copying to release its data.
					pb.close();
				} else {
					// The error goes into prms rather than dict; callCocosMethod then copies it
					// into the result.
					errorDictByNSError("no result for person", "0", prms);
				}
				callCocosMethod(callback, dict,prms);
			}
		};
		// Without a connection the request is answered immediately with a "not_connected" error.
		if (mClient.isConnected()) {
			// The empty page token requests the first page of visible people.
			Plus.PeopleApi.loadVisible(mClient, "").setResultCallback(peopleCallback);
		} else {
			JSONObject dict = new JSONObject();
			errorDictByNSError("not_connected", "0", prms);
			callCocosMethod(callback, dict,prms);
		}
	}

	///////////////////////////////////////////////////
	// startForMe
	///////////////////////////////////////////////////
	public void startForMe(JSONObject prms){
		Log.v(TAG, "startForMe connected "+mClient.isConnected());
		final String callback = callbackByPars(prms);
		// Requires an existing connection; this method does not connect.
		if (mClient.isConnected()) {
			// gets the current user, without accesstoken
			Person mePerson = Plus.PeopleApi.getCurrentPerson(mClient);
			// A connected client without profile data is reported as "person_is_null".
			if (mePerson == null) {
				JSONObject dict = new JSONObject();
				errorDictByNSError("person_is_null", "0", prms);
				callCocosMethod(callback, dict,prms);
			}	
			else{
				Log.v(TAG, "mePerson is "+mePerson.getDisplayName());
				String userName = mePerson.getDisplayName();
				String userID = mePerson.getId();
				try {
					// Name and id go into the request, so callCocosMethod returns them together
					// with the token result.
					prms.put("name",userName);
					prms.put("id",userID);
				} catch (Exception e) {
					e.printStackTrace();
				}
				retrieveToken(prms);
			}
		} else {
			JSONObject dict = new JSONObject();
			errorDictByNSError("not_connected", "0", prms);
			callCocosMethod(callback, dict,prms);
		}
	}

	///////////////////////////////////////////////////
	// publish
	///////////////////////////////////////////////////
	public void publish(JSONObject prms) throws JSONException{
		// getString throws if any of the five keys is missing, so the exception reaches the caller
		// before any intent starts or any callback is sent.
		String deeplinkid = prms.getString("deeplinkid");
		String name = prms.getString("name");
		String caption = prms.getString("caption");
		String picture = prms.getString("picture");
		String description = prms.getString("description");
		// Construct a text ShareIntent for the Google+ app
		deeplinkid = "http://play.google.com/store/apps/details?id=com.zenvivia.goalone.android";
		deeplinkid = deeplinkid.replace("\\", "");
		picture = picture.replace("\\", "");
		
		try {
			// The intent is tied to the Google+ app package; if it cannot be started, the
			// exception is caught and "share_failed" is written into the request.
			Intent shareIntent = ShareCompat.IntentBuilder.from(activity)
		            .setType("text/plain")
		            .setText(description)
		            .getIntent()
		            .setPackage("com.google.android.apps.plus");
			
			Log.v(TAG,"publish "+deeplinkid);
			activity.startActivity(shareIntent);
		} catch (Exception e) {
			e.printStackTrace();
			errorDictByNSError("share_failed", "0", prms);
		}
		
		String callback = callbackByPars(prms);

		// Answers as soon as the share activity is launched, not after the user finishes sharing.
		callCocosMethod(callback, new JSONObject(),prms);
	}

	///////////////////////////////////////////////////
	// helper
	///////////////////////////////////////////////////
	private void errorDictByNSError(String error, String code, JSONObject dict){
		// A null error adds nothing; otherwise {code, description} is stored under "error",
		// replacing any earlier entry.
		if (error != null) {
			JSONObject errDict = new JSONObject();
			try {
				errDict.put("code",code);
				errDict.put("description",error);
				dict.put("error", errDict);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * These codes tell onActivityResult which result belongs to a resolution and which to a token
	 * authorization.
	 */
	private static final int REQUEST_RESOLVE_ERROR = 1001;
	private static final int REQUEST_AUTHORIZATION = 1002;
	 public static final int REQUEST_ACHIEVEMENTS = 1222;
	  public static final int REQUEST_LEADERBOARD = 1223;
	private static final String DIALOG_ERROR = "dialog_error";
	
	/**
	 * Stays null until onCreate; every request method except onActivityResult dereferences it
	 * without a check.
	 */
	public GoogleApiClient mClient = null;
	private ConnectionResult mConnectionResult;
	
	private boolean mResolvingError = false;
	
	/**
	 * One-shot hooks set for each sign-in request and cleared after they run; a new sign-in
	 * request replaces any that are still pending.
	 */
	private CallbackWithPar _onConnectionFailed = null;
	private CallbackWithPar _onConnectionSucceed = null;
	private CallbackWithPar _onConnectionAbort = null;
	
	/**
	 * The latest request given to retrieveToken, kept so an authorization result can retry it or
	 * answer it.
	 */
	private JSONObject _prms2Send;
	private Intent _onUserRecoverableIntent = null;
	/**
	 * Written on the background thread and read in onPostExecute and onActivityResult.
	 */
	private boolean _hasUserRecoverableAuthException = false;
	
	/**
	 * Prefixed with "oauth2:" to form the scope string passed to getToken.
	 */
	public static final String SCOPES =
		    "https://www.googleapis.com/auth/plus.login profile" + 
		      " https://www.googleapis.com/auth/plus.me"   ;

	/**
	 * Resets the recoverable flag and saves the request before each fetch, so onActivityResult
	 * always acts on the latest attempt.
	 */
	private void retrieveToken(final JSONObject prms) {
		Log.v(TAG, "retrieveToken");
		_hasUserRecoverableAuthException = false;
		this._prms2Send = prms;
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					String token = null;
					try {
						Log.v(TAG,"retrieveToken doInBackground");
						// getToken blocks on the network, which is why it runs in doInBackground
						// rather than on the UI thread.
						token = GoogleAuthUtil.getToken(
						          activity, // context
						          Plus.AccountApi.getAccountName(mClient), "oauth2:"+SCOPES);
					} catch (IOException e) {
						// IOException and GoogleAuthException leave the token null, which
						// onPostExecute reports as "login error" with code "1".
						Log.e(TAG, e.toString());
					} catch (UserRecoverableAuthException e) {
						Log.e(TAG, "UserRecoverableAuthException "+e.toString());
						_hasUserRecoverableAuthException = true;
						_onUserRecoverableIntent = e.getIntent();
					} catch (GoogleAuthException e) {
						Log.e(TAG, e.toString());
					}
					return token;
				}
	
				@Override
				protected void onPostExecute(String token) {
					// Sends nothing yet: the user is shown the consent intent, and
					// onActivityResult then retries or reports the cancellation.
					if (_hasUserRecoverableAuthException) {
						Log.i(TAG, "onPostExecute hasUserRecoverableAuthException");
						activity.startActivityForResult(_onUserRecoverableIntent, REQUEST_AUTHORIZATION);
					} 
					else 
					{
						Log.i(TAG, "onPostExecute Access token retrieved:" + (token != null));
						JSONObject dict = new JSONObject();
						String callback = callbackByPars(prms);
						
						try {
							if (token==null){
									dict.put("isOpen", "0");
									errorDictByNSError("login error", "1", dict);
							} else {
									dict.put("isOpen", "1");	
									dict.put("accesstoken", token);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					
						callCocosMethod(callback, dict,prms);
					}
				}
			};
		task.execute();
	}
	
	public void openActiveSessionWithReadPermissions(final JSONObject prms) {
		Log.v(TAG, "openActiveSessionWithReadPermissions");
		// the connection is asynchronous, so the result is reported through these callbacks
		final String callback = callbackByPars(prms);

		// define call backs
		_onConnectionFailed = new CallbackWithPar() {
			@Override
			public void run() {
				Log.v(TAG, "openActiveSessionWithReadPermissions _onConnectionFailed run");
				JSONObject dict = new JSONObject();
				errorDictByNSError(err,code,dict);
				callCocosMethod(callback, dict,prms);
			}
		};
		_onConnectionSucceed = new CallbackWithPar() {
			@Override
			public void run() {
				Log.v(TAG, "openActiveSessionWithReadPermissions _onConnectionSucceed run");
				retrieveToken(prms);
			}
		};

		// If already connected the token is fetched at once, and the hook is cleared so a later
		// onConnected does not fetch again.
		if (mClient.isConnected()) {
			Log.v(TAG, "openActiveSessionWithReadPermissions mClient.isConnected()");
			_onConnectionSucceed.run();
			_onConnectionSucceed = null;
		} else {
			// onConnected runs _onConnectionSucceed once connected
			mClient.connect();
		}
		
	}
	
	public void closeAndClearTokenInformation(JSONObject prms) {
		try {
			// The default account is cleared before disconnecting so the next connect asks for an
			// account again; both happen only while connected, and any exception is only logged.
			if (mClient.isConnected()) {
				Plus.AccountApi.clearDefaultAccount(mClient);
			    mClient.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		String completeCall = callbackByPars(prms);
		// The callback is always sent with an empty result, whether or not anything was cleared.
		callCocosMethod(completeCall,new JSONObject(),prms);
	}
	
	public void invite(JSONObject prms){
		String completeCall = callbackByPars(prms);
		String msg = null, to = null, name = null;
		// getString throws at the first missing key, leaving that value and the ones after it
		// null.
		try {
			msg = prms.getString("msg");
			to = prms.getString("to");
			name = prms.getString("name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ArrayList<Person> recipients = new ArrayList<Person>();
		recipients.add(PlusShare.createPerson(to, name));

		Intent sharePost =
			    new PlusShare.Builder(this.activity)
			        .setType("text/plain")
			        .setText(msg)
			        .setRecipients(recipients)
			        .setContentUrl(Uri.parse("http://www.google.com/"))
			        .getIntent();
		// Request code 0 is not handled in onActivityResult, so the outcome of the post is never
		// reported.
		this.activity.startActivityForResult(sharePost, 0);
		
		// Answers right after launching the share screen, before the user sends or cancels the
		// post.
		callCocosMethod(completeCall, new JSONObject(), prms);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// A suspension is only logged; no pending callback runs.
		Log.v(TAG, "onConnectionSuspended");
	}
	
}

/*
 * Bridges Facebook SDK work requested by native Cocos2d-x code. Each public entry point takes a
 * JSON parameter object naming a "callback", performs a session, Graph request or dialog action,
 * and reports back through callCocosMethod. That helper merges the caller's original parameters
 * into the result and posts it to the GL thread via AndroidNDKHelper. Shared state is the SDK's
 * active Session, the friend-loading flags and a pending publish_actions permission request. The
 * host activity must forward onActivityResult here so login and permission results reach the
 * session and the pending publish callback fires.
 */
package com.zenvivia.goalone.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.easyndk.classes.AndroidNDKHelper;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBWrapperAndroid {
    private static final String TAG = "ManagerGameJava FBWrapperAndroid";
    private UiLifecycleHelper uiHelper;
    static AppEventsLogger _fbAppEventsLogger = null;
    /**
     * Lazily creates one logger bound to this wrapper's activity; the field is static, so the
     * first wrapper's activity serves every later instance.
     */
    public AppEventsLogger getFBAppEventsLogger()
    {
        if(_fbAppEventsLogger == null)
            _fbAppEventsLogger = AppEventsLogger.newLogger(activity);

        return _fbAppEventsLogger;
    }

	/**
	 * Hosts the dialogs, receives session results and runs the native callbacks on its GL thread.
	 */
	Cocos2dxActivity activity;
	
	public FBWrapperAndroid(final Cocos2dxActivity activity) {
		this.activity = activity;		
	}
	
    /**
     * After handing the result to the active session, fires any stored publish-permission callback
     * with null state and exception, then clears it so it runs at most once; that callback
     * rechecks the permissions itself.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Session.getActiveSession() != null) {
        	Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
        }
        if (pendingPublishActionsPermission && publishActionsPermissionCallback != null) {
 		   	publishActionsPermissionCallback.call(Session.getActiveSession(), null, null);
 		   	pendingPublishActionsPermission = false;
 		   	publishActionsPermissionCallback = null;
        }
    }	
	    
    /**
     * Copies every key of the native request into the outgoing dict, overwriting same-named result
     * keys, so native code gets its own context back; {"callback":"onFriends","tag":3} plus
     * {"list":[...]} yields all three keys. Posting to the GL thread runs the native handler on
     * the Cocos2d-x rendering thread, not the UI or network thread.
     */
    private void callCocosMethod(String callback, final JSONObject prms2Send, final JSONObject originalPrmsFromCpp) {
    	@SuppressWarnings("unchecked")
		Iterator<String> keys = originalPrmsFromCpp.keys();
    	while( keys.hasNext() ){
    		String key = keys.next();
			try {
				prms2Send.put(key, originalPrmsFromCpp.get(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	
		activity.runOnGLThread(new Runnable() {
			public void run() {
				Log.v(TAG, "SendMessageWithParameters " + callback);
				AndroidNDKHelper.SendMessageWithParameters(callback, prms2Send);
			}
		});
    		
    }
    
    /**
     * Maps SDK session states to the names the native side expects; states not listed here become
     * "unknown state" followed by the enum name.
     */
    private String stringForFBState(SessionState state) {
    	String fbState;
        if (state == SessionState.CREATED) {
            fbState = "FBSessionStateCreated";
        } else if (state == SessionState.CREATED_TOKEN_LOADED) {
        	fbState = "FBSessionStateCreatedTokenLoaded";
        } else if (state == SessionState.OPENING) {
        	fbState = "FBSessionStateCreatedOpening";
        } else if (state == SessionState.OPENED) {
        	fbState = "FBSessionStateOpen";
        } else if (state == SessionState.CLOSED_LOGIN_FAILED) {
        	fbState = "FBSessionStateClosedLoginFailed";
        } else if (state == SessionState.CLOSED) {
        	fbState = "FBSessionStateClosed";
        } else {
        	fbState = "unknown state "+ state;
        }
        return fbState;
    }
	
    /**
     * Returns null when the "callback" key is missing; the stack trace is printed and callers go
     * on with the null name.
     */
    private String callbackByPars(JSONObject prms) {
    	String CPPFunctionToBeCalled = null;
		try {
			CPPFunctionToBeCalled = prms.getString("callback");
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		
		return CPPFunctionToBeCalled;		
    }
    
    /**
     * Completion flags for friends(): the list is sent only when both load flags are true, and
     * didLoadWithError keeps a second error from being reported.
     */
    boolean	didLoadInviteableFriends = false,
			didLoadFriends = false, 
			didLoadWithError = false;	
	/**
	 * Loads up to 150 Facebook friends and sends them to native code as a "list" array, or an
	 * "error" dict when the session is not open or the Graph request fails.
	 */
	public void friends(final JSONObject prms)
	{
		// Inviteable friends are marked loaded up front, so only the /me/friends request gates the
		// reply.
		didLoadInviteableFriends = true;
		didLoadFriends = false;
		didLoadWithError = false;
		final JSONArray completeList = new JSONArray();

		final String callbackCocos = callbackByPars(prms);
		
		Log.v(TAG, "friends callback " + callbackCocos);
		if (Session.getActiveSession() == null || Session.getActiveSession().getState() != SessionState.OPENED) {
			JSONObject resultDict = new JSONObject(); 
			JSONObject errorDict = new JSONObject();
			try {
				errorDict.put("description", "Session state not open");
				resultDict.put("error", errorDict);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			callCocosMethod(callbackCocos, resultDict, prms);
		} else {
		    final FBWrapperAndroid wrapper = this;
			
			// Runs after a loader finishes and posts the combined list once both flags are set.
			final Runnable checkFriendsLoading = new Runnable() {
				@Override
				public void run() {
					
					Log.v(TAG, "total fbfriends "+completeList.length()+", didLoadFriends="+didLoadFriends+",didLoadInviteableFriends="+didLoadInviteableFriends);
					if (didLoadFriends && didLoadInviteableFriends) {
	
						JSONObject dictWithList = new JSONObject();
						try {
							dictWithList.put("list", completeList);
							wrapper.callCocosMethod(callbackCocos, dictWithList, prms) ;
						} catch (JSONException e) {
							e.printStackTrace();
							
							didLoadWithError = true;
						}
						
					}
				}
			};
            Request.Callback callbackFriends = new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
			    	if (response.getError() != null) {
			    		// Reports only the first failure if another loader already failed.
			    		if (!didLoadWithError) {
				    		didLoadWithError = true;
				    		JSONObject dict = new JSONObject();
				    		wrapper.errorDictByResponse(response, dict);
							wrapper.callCocosMethod(callbackCocos, dict, prms);
			    		}
			    	} else {
			    		GraphObject usersGO = response.getGraphObject();
			    		JSONArray friendsJSONArray = null;
						try {
							friendsJSONArray = usersGO.getInnerJSONObject().getJSONArray("data");
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
			    		// Caps the list at 150 entries: a 200-friend page yields indices 0 to 149,
			    		// a 40-friend page yields all 40.
			    		for (int i=0;i<(friendsJSONArray.length() > 150 ? 150 : friendsJSONArray.length());i++) {
			    			try {
			    				JSONObject userJson = friendsJSONArray.getJSONObject(i);

			    				JSONObject resultDict = new JSONObject();
			    				
			    				// The picture URL is optional; entries without it still carry id
			    				// and name.
			    				if (userJson.has("picture"))
									resultDict.put("imageurl",  userJson.getJSONObject("picture").getJSONObject("data").getString("url"));
	
								// The same Facebook id fills both fbid and id; g1user and service
								// are fixed markers for the native side.
								resultDict.put("fbid", userJson.getString("id"));
								resultDict.put("id", userJson.getString("id"));
								resultDict.put("name", userJson.getString("name"));
								resultDict.put("g1user", "1");
								resultDict.put("service", "FACEBOOK");
								
								// An entry that throws before this put is skipped without stopping
								// the rest of the loop.
								completeList.put(resultDict);
							} catch (Exception e) {
								e.printStackTrace();
							}
			    		}
			    		didLoadFriends = true;
			    		checkFriendsLoading.run();
			    	}
				}
            };           
        	// Runs asynchronously; callbackFriends fires later with the Graph response.
        	Request request = Request.newGraphPathRequest(Session.getActiveSession(), "/me/friends", callbackFriends);
        	Request.executeBatchAsync(request);
		}
	}
	       
    /**
     * True only when an active session exists and already holds publish_actions.
     */
    private boolean checkPermissions() {    	
        Session s = Session.getActiveSession();
        if (s != null)
            return s.getPermissions().contains("publish_actions"); 
        else
            return false;
    }	  
    /**
     * Web feed dialog used when the native share dialog can't be presented. A missing key stops
     * filling the Bundle at that point, so the fields after it stay unset.
     */
    private void publishFeedDialog(final JSONObject prms) {
    	Bundle params = new Bundle();
		try {
	    	params.putString("caption", prms.getString("caption"));
	    	params.putString("description", prms.getString("description"));
	    	params.putString("link", prms.getString("link"));
	    	params.putString("picture", prms.getString("picture"));
	    	params.putString("name", prms.getString("name"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

    	WebDialog feedDialog = (
    	    new WebDialog.FeedDialogBuilder(activity,
    	        Session.getActiveSession(),
    	        params))
    	    .build();
    	feedDialog.show();    	
    }
    
	/**
	 * With publish_actions it shows the share dialog or, failing that, the web feed dialog, and
	 * replies to native code at once without waiting for the dialog result. Without the permission
	 * it requests it and re-enters itself once granted.
	 */
	public void publish(final JSONObject prms) throws JSONException	{
		final String callbackCocos = callbackByPars(prms);
		Log.v(TAG, "publish callback " + callbackCocos);
		    
		if (FBWrapperAndroid.this.checkPermissions()) {
			Log.v(TAG, "publish checkPermissions");
			
			// prms.getString throws JSONException out of publish if any of these five keys is
			// missing.
			FacebookDialog.ShareDialogBuilder builder = 
					new FacebookDialog.ShareDialogBuilder(activity)		            	
								.setLink(prms.getString("link"))
								.setName(prms.getString("name"))
								.setCaption(prms.getString("caption"))
								.setPicture(prms.getString("picture"))
								.setDescription(prms.getString("description"));
			
			if (builder.canPresent()) {
				Log.v(TAG, "publish can present");
				
				FacebookDialog dialog = builder.build();
				Session.StatusCallback callback = new Session.StatusCallback() {
		            @Override
		            public void call(Session session, SessionState state, Exception exception) {
		            	Log.v(TAG, "publish callback StatusCallback  state" + state);
		            }
				};
				
				// Tracks the presented dialog call so its outcome is routed to the status callback
				// above, which only logs it.
				uiHelper = new UiLifecycleHelper(activity, callback);
				uiHelper.trackPendingDialogCall(dialog.present());  				
				
				callCocosMethod(callbackCocos, new JSONObject(), prms) ;
			}	
			else {
				Log.v(TAG, "publish can not present");
				
		    	FBWrapperAndroid.this.publishFeedDialog(prms); 	
				callCocosMethod(callbackCocos, new JSONObject(),prms) ;
			}
		} else {

			Log.v(TAG, "publish no permissions. rest +"+(Session.getActiveSession() != null ? Session.getActiveSession().getPermissions().size() : 0));
			final FBWrapperAndroid wrapper = this;
			
			// Removes itself and clears the pending state before acting, so a later
			// onActivityResult does not run it a second time.
			Session.StatusCallback callback = new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState  state, Exception exception) {
					Log.v(TAG, "publish call permissions. state "+state);
					Session.getActiveSession().removeCallback(this);
					wrapper.pendingPublishActionsPermission = false;
					wrapper.publishActionsPermissionCallback = null;
					// Granted: calling publish again now passes checkPermissions and shows a
					// dialog.
					if (session.getPermissions().contains("publish_actions")) {
						Log.v(TAG, "publish call permissions ok");
						try {
							wrapper.publish(prms);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						Log.v(TAG, "publish call permissions error");
						JSONObject resultDict = new JSONObject(); 
						JSONObject errorDict = new JSONObject();
						try {
							errorDict.put("description", "no publish access");
							resultDict.put("error", errorDict);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						wrapper.callCocosMethod(callbackCocos, resultDict, prms);		                
					}
            	}
			};
			
            // The callback is stored as pending before the request so onActivityResult can run it
            // as well.
            Session s = Session.getActiveSession();
            if (s != null) {
				pendingPublishActionsPermission = true;
				publishActionsPermissionCallback = callback;
          	
				Session.NewPermissionsRequest r = new Session.NewPermissionsRequest(
						activity, "publish_actions");
				r.setCallback(callback);
				Log.v(TAG, "requestPermissions r.setCallbac");
				s.requestNewPublishPermissions(r);    					
            } else {
            	Log.v(TAG, "requestPermissions active session is null");
				JSONObject resultDict = new JSONObject();
				try {
					resultDict.put("error", new JSONObject().put("description", "Session state not open"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				callCocosMethod(callbackCocos, resultDict, prms);
            }    				
				
		}
	}

	/**
	 * Opens or reuses a Facebook session and reports isOpen, state name, access token and expiry
	 * to native code. An already open active session is reported at once; otherwise a cached
	 * session is tried, and only without one does the SDK show its login UI.
	 */
	public void openActiveSessionWithReadPermissions(final JSONObject prms) {
		
		final String callbackCocos = callbackByPars(prms);
		// Expiry goes out as year-month-day hour:minute:second plus numeric zone offset, with an
		// English locale so the text does not vary by device.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZ", Locale.ENGLISH);
		
		final FBWrapperAndroid wrapper = this;
        Session.StatusCallback callback = new Session.StatusCallback() {
    		public void call(final Session session, final SessionState state, final Exception exception) {
                
    			Log.v(TAG, "openActiveSessionWithReadPermissions Session.openActiveSession callback state:"+state+", is open:"+session.isOpened());
    			// Intermediate states such as OPENING are ignored; only an opened or closed state
    			// produces a reply, after which the callback detaches itself.
    			if (session.isOpened() || session.isClosed()) {
                    JSONObject dict = new JSONObject();
                    String stateStr = wrapper.stringForFBState(state);

                    // add login related params
                    try {
                        dict.put("isOpen", session.isOpened() ? "1" : "0");
                        dict.put("state", stateStr);
                        dict.put("accesstoken", session.getAccessToken());
                        dict.put("accessexpire", sdf.format(session.getExpirationDate()));
                        dict.put("accessrefresh", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    
                    // add eventual error related params
                    wrapper.errorDictByException(exception, dict);
                    wrapper.callCocosMethod(callbackCocos, dict, prms);
                    Session.getActiveSession().removeCallback(this);                    
                    session.removeCallback(this);                    
                }
            }
        };
        
        if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
        	Log.v(TAG, "openActiveSessionWithReadPermissions active session is open ");
    		// Called directly with a null exception, so the reply carries no error keys.
    		callback.call(Session.getActiveSession(), Session.getActiveSession().getState(), null);
        } else {
        	Log.v(TAG, "openActiveSessionWithReadPermissions active session not open");
            Session session;
            session = Session.openActiveSessionFromCache(activity);
            if (session == null) {
            	Log.v(TAG, "openActiveSessionWithReadPermissions no cached session ");
            	// Passing true allows the login UI; its outcome reaches callback once
            	// onActivityResult hands the result to the session.
            	Session.openActiveSession(activity, true, callback);
            } else {
                // Called directly with the cached session's current state; a reply goes out only
                // if that state is already opened or closed.
                callback.call(session, session.getState(), null);                
            }		        	
        }        		
	}
	

    /**
     * Shows a full-screen app-request dialog with the given title, recipient and message, and
     * replies with an empty result whenever it completes, whatever values or error it reports.
     */
    public void invite(final JSONObject prms) {

    	String callbackCocos = null, msg = null, title = null, to = null;
		// The first missing key leaves it and every later one null; without "title", for example,
		// "to" is never read.
		try {
			callbackCocos = prms.getString("callback");
			msg = prms.getString("msg");
			title = prms.getString("title");
			to = prms.getString("to");
		} catch (JSONException e) {
			e.printStackTrace();
	    }
    	
    	final String completeCall = callbackCocos;
        Bundle params = new Bundle();
		final FBWrapperAndroid wrapper = this;
		
        WebDialog dialog = (
        	    new WebDialog.RequestsDialogBuilder(activity,
        	    Session.getActiveSession(),
        	    params))
        	    .setTitle(title)
        	    .setTo(to)
        	    .setMessage(msg)
        	    .setOnCompleteListener(new WebDialog.OnCompleteListener() {
        				
        				@Override
        				public void onComplete(Bundle values, FacebookException error) {
        					wrapper.callCocosMethod(completeCall, new JSONObject(), prms);  
        	            }
        	        }
        	    )
        	    .build();
        
        Window dialog_window = dialog.getWindow();
        dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);                
        
        dialog.show();
	}						
	   
	/**
	 * Clears the cached token if a session exists, then always replies with an empty result.
	 */
	public void closeAndClearTokenInformation(JSONObject prms) {
		final String callbackCocos = callbackByPars(prms);
		
		Log.v(TAG, "closeAndClearTokenInformation callback " + callbackCocos);
        if (Session.getActiveSession() != null)
        	Session.getActiveSession().closeAndClearTokenInformation();
        callCocosMethod(callbackCocos, new JSONObject(), prms);	    	
	}
	
    /**
     * Writes code and description straight into dict, not under "error", and returns whether an
     * exception was given; the code is a fixed value, not taken from the exception.
     */
    private boolean errorDictByException(Exception exception, JSONObject dict) {
        boolean hasError;
        if (exception == null) {
            hasError = false;
        } else {
        	try {
				dict.put("code", 123456);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				dict.put("description", exception.getMessage());
			} catch (JSONException e) {
				e.printStackTrace();
			}
            hasError = true;
        }
        return hasError;
    }
    
    /**
     * Unlike errorDictByException, nests description and code under an "error" key; returns true
     * when the response carried an error.
     */
    private boolean errorDictByResponse(Response response, JSONObject dict) {
    	FacebookRequestError error = response.getError();
        boolean hasError;
        if (error == null) {
            hasError = false;
        } else {
            JSONObject errorDict = new JSONObject();
        	try {
				errorDict.put("description", error.getErrorMessage());
				errorDict.put("code", error.getErrorCode());
	            dict.put("error", errorDict);
			} catch (JSONException e) {
				e.printStackTrace();
			}
            hasError = true;
        }
        return hasError;
    }
    
    /**
     * A null user gives an empty object; otherwise name plus the same id under both id and fbid.
     */
    private JSONObject userDictByGraphUser(GraphUser user) {
    	JSONObject obj;
    	if (user == null) {
    		obj = new JSONObject();
    	} else {
            String name = user.getName();
            String id = user.getId();    	            
	    	obj = new JSONObject();
	        try {
	            obj.put("name", name);
	            obj.put("id", id);
	            obj.put("fbid", id);
	        } catch (Exception e) {
				e.printStackTrace();			
			}
        }
    	return obj;
    }

    /**
     * True while a publish_actions request is outstanding; publishActionsPermissionCallback holds
     * the callback onActivityResult then runs.
     */
    private boolean pendingPublishActionsPermission = false;
    private Session.StatusCallback publishActionsPermissionCallback;

    /**
     * Fetches the current user via a /me request and replies with name, id, fbid and accessToken,
     * or with an error dict plus accessToken; the token is also saved in default shared
     * preferences under "Token".
     */
    public void startForMe(final JSONObject prms)
    {
    	final String callbackCocos = callbackByPars(prms);
		Log.v(TAG, "startForMe callback " + callbackCocos);
		
    	final FBWrapperAndroid wrapper = this;
		Request.GraphUserCallback callback = new Request.GraphUserCallback(){
			@Override
			public void onCompleted(final GraphUser user, final Response response) {
			    Log.v(TAG, "CallbackStartForMe onCompleted");
		    	JSONObject dict = new JSONObject();
			    Session session = Session.getActiveSession();
			    Log.v(TAG, "CallbackStartForMe onCompleted state is opened:"+(session != null && session.isOpened()));
                // On error dict already holds the error and falls through; on success it is
                // replaced by the user's data.
                if (!wrapper.errorDictByResponse(response, dict)) {
                    // on success, use the user's data
    			    if (user == null) {
                        Log.v(TAG, "CallbackStartForMe onCompleted failed");
                        // No error but no user means no reply is sent to native code at all.
                        return;
                    } else {
                        dict = wrapper.userDictByGraphUser(user);
                    }
                }
    			
		    	try {
					// Any exception here, including a missing session, is caught so the reply
					// still goes out.
					dict.put("accessToken", session.getAccessToken());
				} catch (Exception e) {
					e.printStackTrace();
				}
		    	
     	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(wrapper.activity);
     	        if (session != null)
     	        	prefs.edit().putString("Token", session.getAccessToken()).commit();
                
                wrapper.callCocosMethod(callbackCocos, dict, prms);
	        }
		};
		
        Request request = Request.newMeRequest(Session.getActiveSession(), callback);
        Request.executeBatchAsync(request);        
    }
}

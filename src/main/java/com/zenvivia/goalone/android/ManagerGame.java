/*
 * Hosts the game as its Android activity and serves requests from the native side. onCreate builds
 * one Facebook and one Google wrapper, then registers the activity with AndroidNDKHelper. That
 * helper looks up a public method by the message's name, taking one JSONObject, and calls it on
 * the main thread. Each such method passes its params to the matching wrapper unchanged. Lifecycle
 * calls reach only the Google wrapper, while activity results reach both.
 */
package com.zenvivia.goalone.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.easyndk.classes.AndroidNDKHelper;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's activity and EasyNDK's receiver: each public method taking a JSONObject is a request
 * from the native side, handed to the Facebook or Google wrapper.
 */
public class ManagerGame extends Cocos2dxActivity {
	private static final String TAG = "ManagerGameJava";

	private FBWrapperAndroid fbWrapper;
	private GoogleWrapperAndroid googleWrapper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");
		// Both wrappers are built before SetNDKReciever runs, so a request delivered after
		// registration finds them in place.
		fbWrapper = new FBWrapperAndroid(this);
		googleWrapper = new GoogleWrapperAndroid(this);
		googleWrapper.onCreate(savedInstanceState);
		AndroidNDKHelper.SetNDKReciever(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		googleWrapper.onStart();
	}

	@Override
	protected void onStop() {
		googleWrapper.onStop();
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to both wrappers; nothing here picks one by request code.
		super.onActivityResult(requestCode, resultCode, data);
		fbWrapper.onActivityResult(requestCode, resultCode, data);
		googleWrapper.onActivityResult(requestCode, resultCode, data);
	}

	/** Called when the Google error dialog closes. */
	public void onDialogDismissed() {
		googleWrapper.onDialogDismissed();
	}

	/**
	 * These method names are the message names the native side sends. getMethod matches them
	 * exactly, with one JSONObject parameter, so a rename turns those requests into logged errors.
	 */
	public void fbOpenActiveSessionWithReadPermissions(JSONObject prms) {
		fbWrapper.openActiveSessionWithReadPermissions(prms);
	}

	public void fbStartForMe(JSONObject prms) {
		fbWrapper.startForMe(prms);
	}

	public void fbFriends(JSONObject prms) {
		fbWrapper.friends(prms);
	}

	public void fbPublish(JSONObject prms) throws JSONException {
		fbWrapper.publish(prms);
	}

	public void fbInvite(JSONObject prms) {
		fbWrapper.invite(prms);
	}

	public void fbCloseAndClearTokenInformation(JSONObject prms) {
		fbWrapper.closeAndClearTokenInformation(prms);
	}

	public void googleOpenActiveSessionWithReadPermissions(JSONObject prms) {
		googleWrapper.openActiveSessionWithReadPermissions(prms);
	}

	public void googleStartForMe(JSONObject prms) {
		googleWrapper.startForMe(prms);
	}

	public void googleFriends(JSONObject prms) {
		googleWrapper.friends(prms);
	}

	public void googlePublish(JSONObject prms) throws JSONException {
		googleWrapper.publish(prms);
	}

	public void googleInvite(JSONObject prms) {
		googleWrapper.invite(prms);
	}

	public void googleCloseAndClearTokenInformation(JSONObject prms) {
		googleWrapper.closeAndClearTokenInformation(prms);
	}
}

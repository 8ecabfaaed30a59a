/*
 * Stand-in for EasyNDK's AndroidNDKHelper, the bridge between the native game and Java. The native
 * side is not here: messages from it come in through RecieveCppMessage, and the messages for it go
 * to nativeHandler, which the example host (GameHost) and the tests set.
 */
package com.easyndk.classes;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidNDKHelper {
	private static final String TAG = "AndroidNDKHelper";
	private static final String METHOD_NAME = "calling_method_name";
	private static final String METHOD_PARAMS = "calling_method_params";

	/** The native game's side: gets each message for it, in the order they are sent. */
	public static Consumer<String> nativeHandler = message -> Log.v(TAG, "no native side for " + message);

	private static Object receiver = null;

	public static void SetNDKReciever(Object receiver) {
		AndroidNDKHelper.receiver = receiver;
	}

	/** Sends {"calling_method_name": method, "calling_method_params": prms} to the native side. */
	public static void SendMessageWithParameters(String method, JSONObject prms) {
		JSONObject message = new JSONObject();
		try {
			message.put(METHOD_NAME, method);
			message.put(METHOD_PARAMS, prms);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		nativeHandler.accept(message.toString());
	}

	/** Calls the receiver's public method named in the message with its parameters, on the main thread. */
	public static void RecieveCppMessage(final String json) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject message = new JSONObject(json);
					JSONObject prms = message.optJSONObject(METHOD_PARAMS);
					Method method = receiver.getClass().getMethod(message.getString(METHOD_NAME), JSONObject.class);
					method.invoke(receiver, prms != null ? prms : new JSONObject());
				} catch (Exception e) {
					Log.e(TAG, "RecieveCppMessage " + json, e);
				}
			}
		});
	}
}

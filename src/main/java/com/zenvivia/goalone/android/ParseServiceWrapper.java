/*
 * Keeps one Parse push-notification setup per process: onCreate records that the application has
 * started and tries to initialize Parse from an app-ID and client-key map saved earlier in
 * parsedata.ser under the app files directory. setupWithNewDataIfRequired saves a new map and
 * initializes on a worker thread. Subscribe, unsubscribe and delete edit the installation's
 * "channels" list, and each of them does nothing until both the didCreate and didStartParse flags
 * are true.
 */
package com.zenvivia.goalone.android;

import android.content.Context;
import android.util.Log;

import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.PushService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ParseServiceWrapper {

	private static final String TAG = "ParseServiceWrapper";

	/**
	 * Lazily created by getInstance; there is no locking around this field.
	 */
	private static ParseServiceWrapper _instance = null;

	/**
	 * Volatile because startParseInBackground sets it on a worker thread while other methods read
	 * it on the caller's thread.
	 */
	private volatile boolean didStartParse = false;
	/**
	 * Becomes true only in onCreate and is never reset, so it gates setup and channel edits for
	 * the rest of the process.
	 */
	private boolean didCreate = false;

	private ParseServiceWrapper() {

		Log.v(TAG, "ParseServiceWrapper");

		didStartParse = false;
		didCreate = false;
	}

	public static ParseServiceWrapper getInstance()
	{
		// Warning: Only to be used on main thread

		if(_instance == null)
		{

			_instance = new ParseServiceWrapper();
		}

		return _instance;
	}

	/**
	 * Runs Parse setup synchronously on the calling thread, using credentials saved by an earlier
	 * setupWithNewDataIfRequired. A missing file, a missing context or a missing key only logs and
	 * returns; any read or cast failure is printed and swallowed, which leaves didStartParse
	 * false.
	 */
	private void trySetupFromExistingData()
	{
		Log.v(TAG, "trySetupFromExistingData");

		if(didStartParse)
		{
			Log.v(TAG, "trySetupFromExistingData wont work, because parse already started");
			return;
		}

		try
		{
			Context appContext = Application.sharedInstance();
			if(appContext == null)
			{
				Log.v(TAG, "trySetupFromExistingData wont work, Application.sharedInstance not defined");

				return;
			}

			File filesDir = appContext.getFilesDir();
			File file = new File(filesDir + "/" + "parsedata.ser");
			if(!file.exists())
			{
				Log.v(TAG, "no parse file defined");
				return;
			}

			FileInputStream fis = new FileInputStream(file);
			ObjectInputStream ois = new ObjectInputStream(fis);

			// Use the read object
			Map<String, String> readObject = (Map<String, String>) ois.readObject();

			// close our readers
			ois.close();

			String parseAppID = null;
			String parseClientKey = null;

			// check for local values
			Iterator<String> myVeryOwnIterator = readObject.keySet().iterator();
			// Keys are matched ignoring case, so "PARSEAPPID" also counts; if two keys differ only
			// by case, the one iterated last wins.
			while(myVeryOwnIterator.hasNext()) {
				String key = myVeryOwnIterator.next();
				String value = readObject.get(key);

				if(key.equalsIgnoreCase("parseAppID"))
				{
					parseAppID = value;
				}


				if(key.equalsIgnoreCase("parseClientKey"))
				{
					parseClientKey = value;
				}
			}


			// Both values must be present; one missing key leaves Parse uninitialized, and a later
			// setupWithNewDataIfRequired can still start it.
			if (parseAppID != null && parseClientKey != null)
			{
				Parse.initialize(appContext, parseAppID, parseClientKey);
				Parse.setLogLevel(Parse.LOG_LEVEL_VERBOSE);
				PushService.setDefaultPushCallback(appContext, ManagerGame.class);
				didStartParse = true;
			}
			else {

				Log.v(TAG, "no parse key defined");
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}


	}

	/**
	 * Persists the credentials first, so the next onCreate can start Parse without them being
	 * passed in again, and then initializes on a worker thread. didStartParse only becomes true
	 * once that thread finishes, so channel calls made right after this one still return false.
	 */
	public void setupWithNewDataIfRequired(final String parseClientKey, final String parseAppID)
	{
		Log.v(TAG, "setupWithNewDataIfRequired parseClientKey=" + (parseClientKey != null ? "<set>" : null) + ", parseAppID=" + parseAppID);

		if(didStartParse)
		{
			Log.v(TAG, "setupWithNewDataIfRequired wont work, parse already started");


			return;
		}

		if(!didCreate)
		{
			Log.v(TAG, "setupWithNewDataIfRequired wont work, Application did not call onCreate");

			return;
		}

		Log.v(TAG, "setupWithNewDataIfRequired parseClientKey = " + (parseClientKey != null ? "<set>" : null) + ", parseAppID = " + parseAppID);


		final Context appContext = Application.sharedInstance();
		if(appContext == null)
		{
			Log.v(TAG, "setupWithNewDataIfRequired wont work, Application not defined");

			return;
		}

		try
		{
			Map<String, String> valuesMap = new HashMap<String, String>();
			valuesMap.put("parseAppID", parseAppID);
			valuesMap.put("parseClientKey", parseClientKey);

			File filesDir = appContext.getFilesDir();
			File file = new File(filesDir + "/" + "parsedata.ser");
			// Overwrites any previously saved file.
			FileOutputStream fos = new FileOutputStream(file);
			ObjectOutputStream oos = new ObjectOutputStream(fos);

			// Write object out to disk
			oos.writeObject(valuesMap);

			// close our writers
			oos.close();

			// start in extra thread
			startParseInBackground(parseAppID, parseClientKey);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.v(TAG, "setupWithNewDataIfRequired error " + e);
		}


	}

	/**
	 * The worker thread reads the application context itself; any failure inside it is only
	 * logged, and didStartParse stays false.
	 */
	private void startParseInBackground(final String parseAppID, final String parseClientKey)
	{
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Context appContext = Application.sharedInstance();

					if (parseAppID == null)
					{
						Parse.initialize(appContext, "YOUR_PARSE_APP_ID", "YOUR_PARSE_CLIENT_KEY");

					} else
					{
						Parse.initialize(appContext, parseAppID, parseClientKey);
					}

					Parse.setLogLevel(Parse.LOG_LEVEL_VERBOSE);


					PushService.setDefaultPushCallback(appContext, ManagerGame.class);

					didStartParse = true;
					Log.v(TAG, "startParseInBackground parse started");

				}
				catch (Exception e)
				{
					e.printStackTrace();
					Log.v(TAG, "startParseInBackground Thread error " + e);
				}
			}
		});
		t.start();
	}

	/**
	 * Must run before setupWithNewDataIfRequired, delete and the channel methods, because all of
	 * them check didCreate.
	 */
	public void onCreate()
	{
		Log.v(TAG, "onCreate ");

		didCreate = true;

		trySetupFromExistingData();
	}

	/**
	 * Clears every channel subscription, deletes the saved credentials and resets didStartParse,
	 * so a later setupWithNewDataIfRequired can initialize again. If the context is missing, the
	 * channels are already cleared but the file and flag are left as they were.
	 */
	public void delete()
	{
		Log.v(TAG, "delete started");

		if(!didStartParse)
		{
			Log.v(TAG, "delete wont work, parse not started");
			return;
		}

		if(!didCreate)
		{
			Log.v(TAG, "delete wont work, Application did not call onCreate");

			return;
		}

		ParseInstallation installation = ParseInstallation.getCurrentInstallation();


		if(installation != null)
		{
			try
			{
				installation.remove("channels");
				installation.saveInBackground();

				Context appContext = Application.sharedInstance();
				if(appContext == null)
				{
					Log.v(TAG, "delete wont work, Application.sharedInstance not defined");

					return;
				}

				File filesDir = appContext.getFilesDir();
				File file = new File(filesDir + "/" + "parsedata.ser");
				boolean deleted = file.delete();
				Log.v(TAG, "deleted "+deleted);

				didStartParse = false;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			Log.v(TAG, "requestPushNoteDevice wont work, installation does not exist");
		}
	}

	/**
	 * Returns the installation's "deviceToken" string, or null when there is no installation or no
	 * token; it does not check the flags.
	 */
	public String getDevice()
	{
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();

		if(installation != null)
		{
			 if(installation.has("deviceToken"))
			 {
				 return  installation.getString("deviceToken");
			 }
		}
		return null;
	}

	/**
	 * Adds only a logging step to subscribe, which repeats the same flag checks.
	 */
	public boolean requestPushNoteDevice(String channelName)
	{
		boolean success = false;

		Log.v(TAG, "requestPushNoteDevice " + channelName);

		if(!didStartParse)
		{
			Log.v(TAG, "requestPushNoteDevice wont work, parse did not start");
			return success;
		}

		if(!didCreate)
		{
			Log.v(TAG, "requestPushNoteDevice wont work, Application did not call onCreate");
			return success;
		}

		success = subscribe(channelName);
		return success;
	}

	/**
	 * Returns true whenever the context exists, even when no installation is found or no channel
	 * matched. It saves only if something was removed.
	 */
	public boolean unsubscribe(String channelName)
	{
		boolean success = false;

		Log.v(TAG, "unsubscribe " + channelName);

		if(!didStartParse)
		{
			Log.v(TAG, "unsubscribe wont work, parse did not start");
			return success;
		}

		if(!didCreate)
		{
			Log.v(TAG, "unsubscribe wont work, Application did not call onCreate");

			return success;
		}

		try
		{

			Context appContext = Application.sharedInstance();
			if(appContext != null) {

				ParseInstallation installation = ParseInstallation.getCurrentInstallation();
				if(installation != null) {

					List<String> prevChannelList = null;
					List<String> newChannelList = new ArrayList<String>();

					boolean didRemove = false;

					if(installation.has("channels")) {

						prevChannelList = installation.getList("channels");
						newChannelList.addAll(prevChannelList);


						// Matching ignores case, and remove(prevC) drops one matching entry per
						// hit. For example, ["News","news","Sports"] unsubscribed from "NEWS"
						// leaves ["Sports"].
						for (int i = 0; prevChannelList != null && i < prevChannelList.size(); ++i) {
							String prevC = prevChannelList.get(i);
							if (prevC.equalsIgnoreCase(channelName)) {
								newChannelList.remove(prevC);
								didRemove = true;
							}
						}
					}


					if(didRemove)
					{
						// An emptied list deletes the key instead of storing an empty array.
						if(newChannelList.size() == 0)
						{
							installation.remove("channels");
						}
						else
						{
							// replace the stored channels with the remaining ones
							installation.put("channels", newChannelList);
						}
						installation.saveInBackground();
					}

				}else {


					Log.v(TAG, "unsubscribe may wont work, no parse installation found");
				}
				success = true;
			}
			else
				Log.v(TAG, "unsubscribe wont work, Application does not exist");

		}
		catch (Exception e)
		{
			e.printStackTrace();

			Log.v(TAG, "unsubscribe " + e);
		}

		return success;
	}

	/**
	 * Adds channelName unless a channel equal to it ignoring case already exists; in that case
	 * nothing is saved, and it still returns true.
	 */
	public boolean subscribe(String channelName)
	{
		boolean success = false;

		Log.v(TAG, "subscribe start " + channelName );


		if(!didStartParse)
		{
			Log.v(TAG, "subscribe wont work, parse did not start");
			return success;
		}

		if(!didCreate)
		{
			Log.v(TAG, "subscribe wont work, Application did not call onCreate");
			return success;
		}

		ParseInstallation installation = ParseInstallation.getCurrentInstallation();

		if(installation == null)
		{
			Log.v(TAG, "subscribe wont work, no installation found.");
			return success;
		}


		try
		{
			List<String> newChannelList = new ArrayList<String>();
			newChannelList.add(channelName);

			List<String> prevChannelList = null;

			boolean channelAlreadyExists = false;

			if(installation.has("channels")) {
				prevChannelList = installation.getList("channels");

				for (int i = 0; prevChannelList != null && i < prevChannelList.size(); ++i) {
					String prevC = prevChannelList.get(i);
					if (prevC.equalsIgnoreCase(channelName)) {
						channelAlreadyExists = true;
					}

				}
			}

			if(!channelAlreadyExists) {

				if (prevChannelList != null) {
					Log.v(TAG, "subscribe prevChannelList " + prevChannelList.size());
					// The new name goes first, followed by the old list. For example, previous
					// ["a"] plus "b" sends ["b","a"]; addAllUnique then adds only the values not
					// already stored.
					newChannelList.addAll(prevChannelList);
				}

				Log.v(TAG, "subscribe newChannels " + newChannelList.size());
				installation.addAllUnique("channels", newChannelList);
				installation.saveInBackground();
			}

			Log.v(TAG, "subscribe end1 " + channelName + ", channelAlreadyExists=" + channelAlreadyExists);
			success = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.v(TAG, "subscribe end2 " + channelName);
		}

		return success;
	}
}

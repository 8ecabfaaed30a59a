/*
 * Runs the Parse JNI calls as parse steps on GameHost and checks the current installation's
 * channels and device token. It also checks parsedata.ser, the serialized key map in the app's
 * files directory. Parse counts as started only after setup, or after a restart that finds both
 * keys saved; before that the calls return false or null.
 */
package com.zenvivia.goalone.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.parse.ParseInstallation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ParseJobsTest extends AppTestBase {
	private final File keys = new File(RuntimeEnvironment.getApplication().getFilesDir(), "parsedata.ser");

	/**
	 * The client key comes before the app id. Subscribe is polled, up to 500 tries 10 ms apart,
	 * until it returns true, which marks Parse as started. The channel it added is then removed so
	 * each test begins with none.
	 */
	private void startParse() throws Exception {
		host.step("parse setupWithNewDataIfRequired client-key app-id");
		waitFor(() -> ParseServiceWrapper.getInstance().subscribe("started"));
		host.step("parse unsubscribe started");
	}

	private void saveKeys(Map<String, String> values) throws Exception {
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(keys));
		out.writeObject(new HashMap<String, String>(values));
		out.close();
	}

	@Test
	public void appStartRestoresParseFromBothSavedKeys() throws Exception {
		// With both keys saved, a restart starts Parse with no setup step; with the client key
		// gone, Parse stays unstarted.
		saveKeys(Map.of("parseAppID", "app-id", "PARSECLIENTKEY", "client-key"));
		restart();
		assertNotNull(host.step("parse getDevice"));
		assertEquals(true, host.step("parse requestPushNoteDevice news"));

		saveKeys(Map.of("parseAppID", "app-id"));
		restart();
		assertNull(host.step("parse getDevice"));
		assertEquals(false, host.step("parse requestPushNoteDevice news"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void setupSavesBothKeysStartsParseAndRefusesOnceStarted() throws Exception {
		startParse();
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(keys));
		Map<String, String> saved = (Map<String, String>) in.readObject();
		in.close();
		assertEquals(Map.of("parseAppID", "app-id", "parseClientKey", "client-key"), saved);

		// Once Parse has started, setup with other keys leaves the saved file as it was.
		host.step("parse setupWithNewDataIfRequired other-key other-app");
		in = new ObjectInputStream(new FileInputStream(keys));
		assertEquals(saved, in.readObject());
		in.close();
	}

	@Test
	public void subscribeAddsAChannelOnceIgnoringCaseOnlyAfterParseStarted() throws Exception {
		assertEquals(false, host.step("parse requestPushNoteDevice News"));
		assertEquals(false, host.step("parse subscribe News"));
		startParse();
		// Subscribing news after News adds nothing, since matching ignores case and the first
		// spelling stays.
		assertEquals(true, host.step("parse requestPushNoteDevice News"));
		assertEquals(true, host.step("parse subscribe news"));
		assertEquals(true, host.step("parse subscribe Sports"));
		assertEquals(Arrays.asList("News", "Sports"), ParseInstallation.getCurrentInstallation().getList("channels"));
	}

	@Test
	public void unsubscribeDropsEveryCaseVariantAndTheEmptyField() throws Exception {
		startParse();
		ParseInstallation.getCurrentInstallation().put("channels", Arrays.asList("News", "sports", "NEWS"));
		// Unsubscribe removes every case variant of the name, and an emptied list removes the
		// channels field entirely.
		assertEquals(true, host.step("parse unsubscribe news"));
		assertEquals(Arrays.asList("sports"), ParseInstallation.getCurrentInstallation().getList("channels"));
		assertEquals(true, host.step("parse unsubscribe Sports"));
		assertFalse(ParseInstallation.getCurrentInstallation().has("channels"));
	}

	@Test
	public void deleteRemovesChannelsAndKeysAndParseCountsAsNotStarted() throws Exception {
		startParse();
		host.step("parse subscribe News");
		// Delete clears the channels and removes the key file, after which subscribe returns false
		// as before setup.
		host.step("parse delete");
		assertFalse(ParseInstallation.getCurrentInstallation().has("channels"));
		assertFalse(keys.exists());
		assertEquals(false, host.step("parse subscribe News"));
	}

	@Test
	public void getDeviceGivesTheInstallationsTokenOnlyAfterParseStarted() throws Exception {
		assertNull(host.step("parse getDevice"));
		startParse();
		Object token = host.step("parse getDevice");
		// Once Parse has started, getDevice returns the installation's non-empty deviceToken.
		assertEquals(ParseInstallation.getCurrentInstallation().getString("deviceToken"), token);
		assertTrue(((String) token).length() > 0);
	}
}

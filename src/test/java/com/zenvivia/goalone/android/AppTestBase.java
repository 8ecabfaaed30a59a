package com.zenvivia.goalone.android;

import com.facebook.Session;
import com.parse.ParseInstallation;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app afresh for each test and drives it through GameHost, as the native game does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	GameHost host = new GameHost();

	@Before
	public void startApp() throws Exception {
		services("{}");
		restart();
	}

	/** A new process: the singletons are dropped, the Application starts, then ManagerGame. */
	void restart() throws Exception {
		for (Field field : new Field[] {ParseServiceWrapper.class.getDeclaredField("_instance"),
				Session.class.getDeclaredField("activeSession"), ParseInstallation.class.getDeclaredField("current")}) {
			field.setAccessible(true);
			field.set(null, null);
		}
		RuntimeEnvironment.getApplication().onCreate();
		host = new GameHost();
		host.start();
	}

	/** Writes the services file that the stand-ins read. */
	static void services(String json) throws Exception {
		File file = File.createTempFile("services", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), json.getBytes("UTF-8"));
		System.setProperty("services", file.getPath());
	}

	/** Sends a request from the native game; returns the params of its reply, or null when none came. */
	JSONObject send(String method, String prms) throws Exception {
		return replyTo("{\"calling_method_name\":\"" + method + "\",\"calling_method_params\":" + prms + "}");
	}

	/** Plays a step; returns the params of the reply it gave, or null when none came. */
	JSONObject replyTo(String step) throws Exception {
		int before = host.replies.size();
		host.step(step);
		return host.replies.size() == before ? null : lastReply();
	}

	/** The params of the last reply to the native game. */
	JSONObject lastReply() throws Exception {
		return new JSONObject(host.replies.get(host.replies.size() - 1)).getJSONObject("calling_method_params");
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
	}
}

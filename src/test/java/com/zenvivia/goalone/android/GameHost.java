package com.zenvivia.goalone.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.easyndk.classes.AndroidNDKHelper;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The example host: it plays the native game's part and no more. Robolectric starts the app as
 * Android does (the Application from the manifest), then ManagerGame goes through its lifecycle,
 * and the steps of the file named by -Dsteps are played, one a line:
 * a JSON message from the native game; "parse METHOD ARGS..." (a JNI call on ParseServiceWrapper);
 * "result ok" or "result cancel" (the user finishes the screen last started for result);
 * "dismiss" (the user closes the dialog on screen). Each reply and each returned value is printed.
 * mvn -q test -Dtest=GameHost -Dsteps=src/test/resources/sample-steps.txt -Dservices=src/test/resources/sample-services.json
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {
	/** The messages that the Java side sent to the native game, in order. */
	final List<String> replies = new ArrayList<String>();
	ManagerGame game;

	void start() {
		AndroidNDKHelper.nativeHandler = message -> {
			replies.add(message);
			System.out.println("reply " + message);
		};
		game = Robolectric.buildActivity(ManagerGame.class).setup().get();
	}

	/** Plays one step and waits until the app is quiet; returns what a parse step returned. */
	Object step(String line) throws Exception {
		String[] words = line.trim().split("\\s+");
		Object value = null;
		if (words[0].startsWith("{")) {
			AndroidNDKHelper.RecieveCppMessage(line);
		} else if (words[0].equals("parse")) {
			Object[] args = Arrays.copyOfRange(words, 2, words.length);
			for (Method method : ParseServiceWrapper.class.getMethods()) {
				if (method.getName().equals(words[1]) && method.getParameterCount() == args.length) {
					value = method.invoke(ParseServiceWrapper.getInstance(), args);
					System.out.println("returned " + value);
				}
			}
		} else if (words[0].equals("result")) {
			ShadowActivity screens = shadowOf(game);
			ShadowActivity.IntentForResult last = null;
			for (ShadowActivity.IntentForResult next; (next = screens.getNextStartedActivityForResult()) != null; ) {
				last = next;
			}
			game.onActivityResult(last.requestCode, words[1].equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
		} else if (words[0].equals("dismiss")) {
			ShadowDialog.getLatestDialog().dismiss();
		} else {
			throw new IllegalArgumentException("unknown step: " + line);
		}
		settle();
		return value;
	}

	/** Runs the main thread until the background work has answered and nothing is left to run. */
	void settle() throws InterruptedException {
		for (int quiet = 0; quiet < 25; quiet++) {
			Thread.sleep(10);
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).idle();
				quiet = 0;
			}
		}
	}

	@Test
	public void play() throws Exception {
		start();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				System.out.println("step " + line);
				step(line);
			}
		}
	}
}

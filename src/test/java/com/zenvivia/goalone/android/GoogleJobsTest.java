/*
 * Sends the Google requests as the native game does and checks each reply. It covers whether the
 * reply comes at once or after a screen started for result, and the error text and code on
 * failure. The services file supplies an account, a token, the person and 310 visible people;
 * adding consent or removing the account changes which screens appear. google is one shared
 * object, so a put holds for every later services write in the same test.
 */
package com.zenvivia.goalone.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class GoogleJobsTest extends AppTestBase {
	private static final String LOGIN = "googleOpenActiveSessionWithReadPermissions";
	private JSONObject google;

	@Before
	public void googleService() throws Exception {
		JSONArray visible = new JSONArray();
		for (int i = 0; i < 310; i++) {
			visible.put(new JSONObject().put("id", "p" + i).put("displayName", "Person " + i)
					.put("image", new JSONObject().put("url", "https://example.com/p" + i + ".png")));
		}
		google = new JSONObject().put("account", "sam@example.com").put("token", "g-token")
				.put("person", new JSONObject("{\"id\":\"7\",\"displayName\":\"Sam\"}")).put("visible", visible);
		services(new JSONObject().put("google", google).toString());
	}

	/**
	 * Joins description and code so a failure compares as one string, such as cancelled/1.
	 */
	private String error(JSONObject reply) throws Exception {
		JSONObject error = reply.getJSONObject("error");
		return error.getString("description") + "/" + error.getString("code");
	}

	/**
	 * Peeks without taking, so the screen stays queued for a later result step.
	 */
	private ShadowActivity.IntentForResult lastScreen() {
		return shadowOf(host.game).peekNextStartedActivityForResult();
	}

	@Test
	public void loginConnectsAndGivesTheTokenAskingForConsentWhenNeeded() throws Exception {
		JSONObject reply = send(LOGIN, "{\"callback\":\"onLogin\"}");
		assertEquals("1", reply.getString("isOpen"));
		assertEquals("g-token", reply.getString("accesstoken"));

		restart();
		services(new JSONObject().put("google", google.put("consent", true)).toString());
		assertNull(send(LOGIN, "{\"callback\":\"onLogin\"}"));
		// With consent required, login waits on the screen with request code 1002 and replies with
		// the token once accepted.
		assertEquals(1002, lastScreen().requestCode);
		assertEquals("g-token", replyTo("result ok").getString("accesstoken"));
	}

	@Test
	public void cancelledConsentGivesNoLogin() throws Exception {
		services(new JSONObject().put("google", google.put("consent", true)).toString());
		assertNull(send(LOGIN, "{\"callback\":\"onLogin\"}"));
		JSONObject reply = replyTo("result cancel");
		assertEquals("0", reply.getString("isOpen"));
		assertEquals("cancelled/1", error(reply));
	}

	@Test
	public void meGivesThePersonAndTokenOnceConnected() throws Exception {
		// Before any login, me and friends both answer not_connected with code 0.
		assertEquals("not_connected/0", error(send("googleStartForMe", "{\"callback\":\"onMe\"}")));
		send(LOGIN, "{\"callback\":\"onLogin\"}");
		JSONObject me = send("googleStartForMe", "{\"callback\":\"onMe\"}");
		assertEquals("Sam", me.getString("name"));
		assertEquals("7", me.getString("id"));
		assertEquals("g-token", me.getString("accesstoken"));
	}

	@Test
	public void friendsGivesAtMost300VisiblePeopleOnceConnected() throws Exception {
		assertEquals("not_connected/0", error(send("googleFriends", "{\"callback\":\"onFriends\"}")));
		send(LOGIN, "{\"callback\":\"onLogin\"}");
		JSONArray list = send("googleFriends", "{\"callback\":\"onFriends\"}").getJSONArray("list");
		// With 310 people visible the list stops at 300, and the first entry shows g1user set to
		// unknown.
		assertEquals(300, list.length());
		JSONObject first = list.getJSONObject(0);
		assertEquals("Person 0", first.getString("name"));
		assertEquals("p0", first.getString("id"));
		assertEquals("https://example.com/p0.png", first.getString("imageurl"));
		assertEquals("GOOGLE", first.getString("service"));
		assertEquals("unknown", first.getString("g1user"));
	}

	@Test
	public void publishStartsTheGooglePlusShareOrGivesNoReplyWhenAKeyIsMissing() throws Exception {
		JSONObject reply = send("googlePublish", "{\"callback\":\"onPublish\",\"deeplinkid\":\"d\",\"name\":\"n\","
				+ "\"caption\":\"c\",\"picture\":\"p\",\"description\":\"I won\"}");
		// The share is started with startActivity rather than for result, so the reply comes at
		// once and the intent sits in the plain started queue.
		assertEquals("onPublish", reply.getString("callback"));
		Intent share = shadowOf(host.game).getNextStartedActivity();
		assertEquals("com.google.android.apps.plus", share.getPackage());
		assertEquals("I won", share.getStringExtra(Intent.EXTRA_TEXT));

		// Without deeplinkid, name, caption and picture, no reply comes; any exception the call
		// throws is caught and logged by RecieveCppMessage.
		assertNull(send("googlePublish", "{\"callback\":\"onPublish\",\"description\":\"I won\"}"));
	}

	@Test
	public void inviteStartsTheShareToTheRecipientAndRepliesAtOnce() throws Exception {
		assertEquals("onInvite", send("googleInvite", "{\"callback\":\"onInvite\",\"msg\":\"Play\",\"to\":\"p9\",\"name\":\"Kim\"}").getString("callback"));
		ShadowActivity.IntentForResult share = lastScreen();
		// The invite share is started for result with request code 0, the reply does not wait for
		// it, and the recipient id travels in the extras.
		assertEquals(0, share.requestCode);
		assertEquals("Play", share.intent.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(share.intent.getExtras().toString().contains("p9"));
	}

	@Test
	public void logoutClearsTheAccountAndDisconnectsThenAlwaysReplies() throws Exception {
		assertEquals("onLogout", send("googleCloseAndClearTokenInformation", "{\"callback\":\"onLogout\"}").getString("callback"));
		send(LOGIN, "{\"callback\":\"onLogin\"}");
		assertEquals("onLogout", send("googleCloseAndClearTokenInformation", "{\"callback\":\"onLogout\"}").getString("callback"));
		assertEquals("not_connected/0", error(send("googleStartForMe", "{\"callback\":\"onMe\"}")));

		// Logout left no account, so the next login waits on the 1001 screen instead of replying.
		assertNull(send(LOGIN, "{\"callback\":\"onLogin\"}"));
		assertEquals(1001, lastScreen().requestCode);
		assertEquals("g-token", replyTo("result ok").getString("accesstoken"));
	}

	@Test
	public void connectionFailureResolvesOrAnswersAndShowsTheErrorDialogUntilItCloses() throws Exception {
		// org.json's put with a null value removes the account key, so login waits on the 1001
		// screen.
		services(new JSONObject().put("google", google.put("account", null)).toString());
		assertNull(send(LOGIN, "{\"callback\":\"onLogin\"}"));
		assertEquals(1001, lastScreen().requestCode);
		// A cancel reports the result code as its code: RESULT_CANCELED gives cancelled/0, and the
		// direct result 5 below gives cancelled/5.
		assertEquals("cancelled/0", error(replyTo("result cancel")));
		send(LOGIN, "{\"callback\":\"onLogin\"}");
		// The result step only sends ok or cancel, so code 5 goes straight to the activity, and
		// settle runs the main thread until the reply is sent.
		host.game.onActivityResult(1001, 5, null);
		host.settle();
		assertEquals("cancelled/5", error(lastReply()));
		send(LOGIN, "{\"callback\":\"onLogin\"}");
		// An ok result with still no account gives no reply and starts the 1001 screen again.
		assertNull(replyTo("result ok"));
		assertEquals(1001, lastScreen().requestCode);

		// With no google part at all, login replies connection_failed/1 at once and shows an error
		// dialog. While that dialog shows, another failed login opens no second one; after
		// dismissal, the next failure shows a new dialog.
		services("{}");
		restart();
		assertEquals("connection_failed/1", error(send(LOGIN, "{\"callback\":\"onLogin\"}")));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		send(LOGIN, "{\"callback\":\"onLogin\"}");
		assertEquals(dialog, ShadowDialog.getLatestDialog());
		host.step("dismiss");
		send(LOGIN, "{\"callback\":\"onLogin\"}");
		assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
	}
}

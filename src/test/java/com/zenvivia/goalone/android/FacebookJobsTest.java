/*
 * Sends the Facebook requests along the native game's message path and checks each reply's fields.
 * It also checks whether a reply comes at once or only after a login, permission or share screen
 * is finished, and what stays stored afterwards. The services file built before each test supplies
 * the token, its expiry, the permissions and the Graph answers for me and me/friends.
 */
package com.zenvivia.goalone.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.facebook.Session;
import com.facebook.widget.WebDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class FacebookJobsTest extends AppTestBase {
	private static final String PUBLISH = "{\"callback\":\"onPublish\",\"link\":\"https://example.com/game\","
			+ "\"name\":\"Go Alone\",\"caption\":\"A caption\",\"picture\":\"https://example.com/p.png\",\"description\":\"Won\"}";

	private JSONObject facebook;

	@Before
	public void facebookService() throws Exception {
		// The list holds 161 entries: f0 with a picture, one with no name, then f1 to f159.
		JSONArray friends = new JSONArray("[{\"id\":\"f0\",\"name\":\"Ann\",\"picture\":{\"data\":{\"url\":\"https://example.com/ann.png\"}}},{\"id\":\"nameless\"}]");
		for (int i = 1; i < 160; i++) {
			friends.put(new JSONObject().put("id", "f" + i).put("name", "Friend " + i));
		}
		facebook = new JSONObject().put("token", "fb-token").put("expires_in", 3600)
				.put("permissions", new JSONArray().put("public_profile"))
				.put("graph", new JSONObject().put("me", new JSONObject("{\"id\":\"42\",\"name\":\"Sam\"}"))
						.put("me/friends", new JSONObject().put("data", friends)));
		services(new JSONObject().put("facebook", facebook).toString());
	}

	/**
	 * The open request starts the login screen and replies only when that screen finishes, so send
	 * gives null and the ok result carries the reply.
	 */
	private JSONObject login() throws Exception {
		assertNull(send("fbOpenActiveSessionWithReadPermissions", "{\"callback\":\"onLogin\"}"));
		return replyTo("result ok");
	}

	@Test
	public void loginOpensTheSessionFromTheScreenThenWithoutIt() throws Exception {
		JSONObject reply = login();
		assertEquals("1", reply.getString("isOpen"));
		assertEquals("FBSessionStateOpen", reply.getString("state"));
		assertEquals("fb-token", reply.getString("accesstoken"));
		assertTrue(reply.getString("accessexpire").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d [+-]\\d{4}"));
		assertEquals("onLogin", reply.getString("callback"));

		// With the session already open, a second request replies at once. After restart drops the
		// active session, the reply still carries the token and no login screen is started for
		// result.
		assertEquals("1", send("fbOpenActiveSessionWithReadPermissions", "{\"callback\":\"again\"}").getString("isOpen"));
		restart();
		assertEquals("fb-token", send("fbOpenActiveSessionWithReadPermissions", "{\"callback\":\"cached\"}").getString("accesstoken"));
		assertNull(shadowOf(host.game).getNextStartedActivityForResult());
	}

	@Test
	public void cancelledLoginGivesTheFailedStateAndTheError() throws Exception {
		send("fbOpenActiveSessionWithReadPermissions", "{\"callback\":\"onLogin\"}");
		JSONObject reply = replyTo("result cancel");
		assertEquals("0", reply.getString("isOpen"));
		assertEquals("FBSessionStateClosedLoginFailed", reply.getString("state"));
		assertEquals(123456, reply.getInt("code"));
		assertTrue(reply.has("description"));
	}

	@Test
	public void meGivesTheUserAndStoresTheTokenOrGivesTheError() throws Exception {
		// Before login, Request.execute finds no open session and answers code 2500.
		assertEquals(2500, send("fbStartForMe", "{\"callback\":\"onMe\"}").getJSONObject("error").getInt("code"));
		login();
		JSONObject me = send("fbStartForMe", "{\"callback\":\"onMe\"}");
		assertEquals("Sam", me.getString("name"));
		assertEquals("42", me.getString("id"));
		assertEquals("42", me.getString("fbid"));
		assertEquals("fb-token", me.getString("accessToken"));
		// A successful me request also stores the token in the default shared preferences under
		// Token.
		assertEquals("fb-token", PreferenceManager.getDefaultSharedPreferences(host.game).getString("Token", null));

		// The put changes facebook itself, and the new service token no longer matches the
		// session's, which Request.execute answers with code 190.
		services(new JSONObject().put("facebook", facebook.put("token", "other-token")).toString());
		assertEquals(190, send("fbStartForMe", "{\"callback\":\"onMe\"}").getJSONObject("error").getInt("code"));
	}

	@Test
	public void friendsGivesAtMost150NamedFriendsAfterLogin() throws Exception {
		JSONObject reply = send("fbFriends", "{\"callback\":\"onFriends\"}");
		// This text differs from Request's 2500 message, so it comes from a session check made
		// before any Graph request; the callback is still echoed.
		assertEquals("Session state not open", reply.getJSONObject("error").getString("description"));
		assertEquals("onFriends", reply.getString("callback"));

		login();
		JSONArray list = send("fbFriends", "{\"callback\":\"onFriends\"}").getJSONArray("list");
		// Worked through: the first 150 entries are f0, the nameless one and f1 to f148. Dropping
		// the nameless one leaves 149, and index 1 is f1.
		assertEquals(149, list.length());
		JSONObject ann = list.getJSONObject(0);
		assertEquals("https://example.com/ann.png", ann.getString("imageurl"));
		assertEquals("f0", ann.getString("fbid"));
		assertEquals("FACEBOOK", ann.getString("service"));
		assertEquals("f1", list.getJSONObject(1).getString("id"));
	}

	@Test
	public void publishAsksForPublishAccessThenShowsTheFeedOrShareDialog() throws Exception {
		login();
		// The first publish waits on a permission screen, and cancelling it gives the no publish
		// access error.
		assertNull(send("fbPublish", PUBLISH));
		JSONObject refused = replyTo("result cancel");
		assertEquals("no publish access", refused.getJSONObject("error").getString("description"));

		assertNull(send("fbPublish", PUBLISH));
		JSONObject published = replyTo("result ok");
		assertEquals("onPublish", published.getString("callback"));
		assertFalse(published.has("error"));
		// With no Facebook app found, an accepted publish shows the feed as a WebDialog and the
		// session gains publish_actions.
		assertTrue(ShadowDialog.getLatestDialog() instanceof WebDialog);
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));

		// Registering an activity for the platform intent makes the app look installed. The
		// permission is already held, so publish replies at once and starts the share screen for
		// result. That screen is next in the queue because each result step drained the earlier
		// ones.
		ResolveInfo facebookApp = new ResolveInfo();
		facebookApp.activityInfo = new ActivityInfo();
		facebookApp.activityInfo.packageName = "com.facebook.katana";
		facebookApp.activityInfo.name = "ShareActivity";
		Intent share = new Intent("com.facebook.platform.PLATFORM_ACTIVITY");
		shadowOf(host.game.getPackageManager()).addResolveInfoForIntent(share, facebookApp);
		assertEquals("onPublish", send("fbPublish", PUBLISH).getString("callback"));
		assertEquals("Won", shadowOf(host.game).getNextStartedActivityForResult().intent.getStringExtra("description"));
	}

	@Test
	public void inviteShowsTheRequestsDialogFullscreenAndRepliesWhenItCloses() throws Exception {
		login();
		assertNull(send("fbInvite", "{\"callback\":\"onInvite\",\"msg\":\"Play\",\"title\":\"Invite\",\"to\":\"f1\"}"));
		WebDialog dialog = (WebDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue((dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals("onInvite", replyTo("dismiss").getString("callback"));
	}

	@Test
	public void logoutClosesTheSessionAndClearsItsToken() throws Exception {
		login();
		assertEquals("onLogout", send("fbCloseAndClearTokenInformation", "{\"callback\":\"onLogout\"}").getString("callback"));
		// After logout and restart, opening gives no reply, so nothing was kept that could open
		// the session without the login screen.
		assertTrue(Session.getActiveSession().isClosed());
		restart();
		assertNull(send("fbOpenActiveSessionWithReadPermissions", "{\"callback\":\"onLogin\"}"));
	}
}

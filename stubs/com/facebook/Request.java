/*
 * Stand-in for the Facebook SDK 3 Request and the Graph service behind it, which can't be had here.
 * The Graph is the "graph" part of the services file's "facebook" part: each path ("me",
 * "me/friends", ...) holds the object it answers. Requests are answered off the main thread and
 * delivered on it.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONObject;

public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Callback callback;

	private Request(Session session, String graphPath, Callback callback) {
		this.session = session;
		this.graphPath = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", response -> callback.onCompleted(
				response.getGraphObject() == null ? null : new GraphUser(response.getGraphObject().getInnerJSONObject()),
				response));
	}

	public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
		return new Request(session, graphPath, callback);
	}

	public static void executeBatchAsync(final Request... requests) {
		final Handler mainThread = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			for (final Request request : requests) {
				final Response response = request.execute();
				mainThread.post(() -> request.callback.onCompleted(response));
			}
		}).start();
	}

	private Response execute() {
		if (session == null || !session.isOpened()) {
			return new Response(null, new FacebookRequestError(2500, "An active access token must be used to query information about the current user."));
		}
		JSONObject service = Session.service();
		if (!session.getAccessToken().equals(service.optString("token"))) {
			return new Response(null, new FacebookRequestError(190, "Invalid OAuth access token."));
		}
		JSONObject graph = service.optJSONObject("graph");
		JSONObject answer = graph == null ? null : graph.optJSONObject(graphPath);
		if (answer == null) {
			return new Response(null, new FacebookRequestError(803, "Some of the aliases you requested do not exist: " + graphPath));
		}
		return new Response(new GraphObject(answer), null);
	}
}

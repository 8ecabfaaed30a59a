/*
 * Stand-in for the Facebook SDK 3 WebDialog: a Dialog for a Facebook web dialog (feed, requests)
 * with its parameters. The web page behind it can't be had here: the dialog shows the action, and
 * closing it tells the OnCompleteListener that it closed without sending.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog extends Dialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private WebDialog(Context context, String action, Bundle parameters, final OnCompleteListener listener) {
		super(context);
		TextView content = new TextView(context);
		content.setText("Facebook " + action + " " + parameters);
		setContentView(content);
		// Every dismissal reports a plain FacebookException, so a listener never gets values; the
		// SDK loads the dialog page in a WebView and reports a user cancel as its subclass
		// FacebookOperationCanceledException.
		setOnDismissListener(dialog -> {
			if (listener != null) {
				listener.onComplete(null, new FacebookException("Dialog closed without sending"));
			}
		});
	}

	public static class BuilderBase<T extends BuilderBase<T>> {
		private final Context context;
		private final String action;
		final Bundle parameters;
		private OnCompleteListener listener = null;

		/**
		 * The session is ignored here, while the SDK builder takes the app id and access token
		 * from it.
		 */
		BuilderBase(Context context, Session session, String action, Bundle parameters) {
			this.context = context;
			this.action = action;
			this.parameters = parameters;
		}

		@SuppressWarnings("unchecked")
		public T setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return (T) this;
		}

		public WebDialog build() {
			return new WebDialog(context, action, parameters, listener);
		}
	}

	public static class FeedDialogBuilder extends BuilderBase<FeedDialogBuilder> {
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session, "feed", parameters);
		}
	}

	public static class RequestsDialogBuilder extends BuilderBase<RequestsDialogBuilder> {
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session, "apprequests", parameters);
		}

		public RequestsDialogBuilder setTitle(String title) {
			parameters.putString("title", title);
			return this;
		}

		public RequestsDialogBuilder setTo(String to) {
			parameters.putString("to", to);
			return this;
		}

		public RequestsDialogBuilder setMessage(String message) {
			parameters.putString("message", message);
			return this;
		}
	}
}

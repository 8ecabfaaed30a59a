/*
 * Stand-in for the Facebook SDK 3 FacebookDialog: the native share dialog of the Facebook app. It can
 * be presented only when an installed app handles the share intent; present() starts it for result.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FacebookDialog {
	static final int REQUEST_CODE = 64207;
	static final String ACTION_SHARE = "com.facebook.platform.PLATFORM_ACTIVITY";

	public static class PendingCall {
		private final Intent requestIntent;
		private final int requestCode;

		PendingCall(Intent requestIntent, int requestCode) {
			this.requestIntent = requestIntent;
			this.requestCode = requestCode;
		}
	}

	private final Activity activity;
	private final Intent intent;

	private FacebookDialog(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	public PendingCall present() {
		activity.startActivityForResult(intent, REQUEST_CODE);
		return new PendingCall(intent, REQUEST_CODE);
	}

	public static class ShareDialogBuilder {
		private final Activity activity;
		private final Bundle params = new Bundle();

		public ShareDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		private ShareDialogBuilder set(String key, String value) {
			params.putString(key, value);
			return this;
		}

		public ShareDialogBuilder setLink(String link) {
			return set("link", link);
		}

		public ShareDialogBuilder setName(String name) {
			return set("name", name);
		}

		public ShareDialogBuilder setCaption(String caption) {
			return set("caption", caption);
		}

		public ShareDialogBuilder setPicture(String picture) {
			return set("picture", picture);
		}

		public ShareDialogBuilder setDescription(String description) {
			return set("description", description);
		}

		private Intent intent() {
			return new Intent(ACTION_SHARE).putExtras(params);
		}

		/**
		 * Only checks that some activity resolves the share action, whereas the SDK also checks
		 * that the installed Facebook app's protocol version supports the dialog's features.
		 */
		public boolean canPresent() {
			return activity.getPackageManager().resolveActivity(intent(), 0) != null;
		}

		public FacebookDialog build() {
			return new FacebookDialog(activity, intent());
		}
	}
}

/*
 * Stand-in for Google Play services' GooglePlayServicesUtil: the error dialog for a connection
 * failure, whose button starts the fix screen (the store page of Play services) for result.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

public class GooglePlayServicesUtil {
	public static Dialog getErrorDialog(int errorCode, final Activity activity, final int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services is missing or out of date (error " + errorCode + ").")
				.setPositiveButton("Get Google Play services", (dialog, which) -> activity.startActivityForResult(
						new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")), requestCode))
				.create();
	}
}

/*
 * Stand-in for Google Play services' GooglePlayServicesUtil: the in-memory maps stand-in is always
 * there, so the check answers SUCCESS.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(activity).setMessage("Play services error " + errorCode).create();
		dialog.setOnCancelListener(cancelListener);
		return dialog;
	}
}

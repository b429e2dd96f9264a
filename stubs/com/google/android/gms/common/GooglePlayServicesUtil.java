// Stand-in for Google Play services (not served by any registry), which this machine lacks.
// Play services count as available; a test may set another result code in resultCode.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    public static int resultCode = ConnectionResult.SUCCESS;

    public static int isGooglePlayServicesAvailable(Context context) {
        return resultCode;
    }

    /** Missing, outdated and disabled Play services (codes 1 to 3) can be fixed by the user. */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode >= 1 && errorCode <= 3;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (error " + errorCode + ")")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}

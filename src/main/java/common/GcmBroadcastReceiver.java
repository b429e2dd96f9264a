/*
 * Forwards each received broadcast to GcmIntentService by pointing the intent at that service in
 * this package. It starts the service while holding a wake lock and reports RESULT_OK to the
 * ordered broadcast.
 */
package common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // GcmIntentService handles the message and releases the wake lock.
        intent.setComponent(new ComponentName(context.getPackageName(), GcmIntentService.class.getName()));
        startWakefulService(context, intent);
        setResultCode(Activity.RESULT_OK);
    }
}

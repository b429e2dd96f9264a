/*
 * Handles messages that arrive through Google Cloud Messaging. For a regular message it reads the
 * "URL" and "MSG" extras and posts a notification; tapping it opens App with that URL, which App
 * loads in onCreate or onNewIntent. At the end of onHandleIntent, completeWakefulIntent releases
 * the wake lock that GcmBroadcastReceiver took.
 */
package common;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.webapp.NewsArabia.R;

public class GcmIntentService extends IntentService {

    /**
     * Seeded from the clock, truncated to int, and incremented before each notify, so each
     * notification gets a new id and does not replace an earlier one.
     */
    private static int notificationId=(int)System.currentTimeMillis();

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        
        // Empty extras, and message types other than a regular message such as deleted or
        // send-error notices, post nothing.
        if (!extras.isEmpty())
        {
            if (GoogleCloudMessaging.MESSAGE_TYPE_GCM.equals(messageType))
            {            	
            	try
            	{
            		String URL=extras.getString("URL");
            		String MSG=extras.getString("MSG");
            		AddNotification(MSG,URL);
            	}
            	catch(Exception e){AppModel.ApplicationError(e, "GcmIntentService::onHandleIntent");}
            }
        }
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
    
    @SuppressLint("Wakelock")
	private void AddNotification(String msg, String url)
    {
    	PowerManager.WakeLock wakeLock = null;
    	try
    	{
    		Intent i = new Intent(this, App.class);
    		i.putExtra("URL", url);
    		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The clock-based request code keeps each PendingIntent distinct. With flags 0, an
            // equal request code and intent would reuse an existing PendingIntent and its old URL.
            PendingIntent pIntent = PendingIntent.getActivity(this,(int)System.currentTimeMillis(), i, 0);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setSmallIcon(R.drawable.small_icon);
            mBuilder.setAutoCancel(true);
            mBuilder.setContentTitle(getResources().getString(R.string.app_name));
            mBuilder.setContentText(msg);
            mBuilder.setContentIntent(pIntent);
    		mBuilder.setTicker(msg);
    		mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);		
    		mBuilder.setLights(Color.WHITE, 1000, 4000); 
    		
            Notification note=mBuilder.build();
    		PowerManager mgr = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE); 		
    		// A partial wake lock keeps the CPU running while the notification is posted; the
    		// finally block releases it even if notify throws.
    		wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TAG");    		
    		wakeLock.acquire();
    		NotificationManager nm =  (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE); 
    		nm.notify(++notificationId, note);    		  		
    	}
    	catch(Exception e){AppModel.ApplicationError(e, "GcmIntentService::AddNotification");}
    	finally{if(wakeLock!=null && wakeLock.isHeld())wakeLock.release();}
    }    
}

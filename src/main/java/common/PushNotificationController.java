/*
 * Registers the device for Google Cloud Messaging once and ties that ID to a PubNub channel, so
 * GCM payloads published there reach it; it also publishes such payloads carrying a URL and a
 * message. Start must run first, because it builds the PubNub client that both enabling push and
 * publishing use. The register path checks Play Services and then reads a cached ID from shared
 * preferences. Only when nothing is cached does it fetch an ID on a background thread, enable push
 * on the channel for it and store it. Every outcome is only logged under one tag.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pubnub.api.Callback;
import com.pubnub.api.PnGcmMessage;
import com.pubnub.api.PnMessage;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.pubnub.api.PubnubException;

import org.json.JSONObject;

public class PushNotificationController {

    /**
     * Created in Start and null until then, which both sendRegistrationId and
     * SEND_PUSH_NOTIFICATION depend on.
     */
    private Pubnub mPubnub ;

    private String PUB_KEY = "YOUR_PUBNUB_PUBLISH_KEY";
    private String SUBS_KEY = "YOUR_PUBNUB_SUBSCRIBE_KEY";
    /**
     * Static so the static callback below can put it in its log lines.
     */
    private static String CHANNEL = "AppChannel";

    GoogleCloudMessaging gcm;

    /**
     * Request code given to the Play Services error dialog so its result can be matched to it.
     */
    int PLAY_SERVICES_RESOLUTION_REQUEST =2221;
    /**
     * Shared preferences key under which the GCM registration ID is kept between launches.
     */
    String PROPERTY_REG_ID="DevRegIDKey";
    /**
     * An empty value after the cache lookup is what triggers a fresh registration.
     */
    String regId ="";
    String SENDER_ID = "YOUR_GCM_SENDER_ID";


    private void register()
    {
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(AppModel.Object.context);
            try {
                // If the lookup throws, regId keeps its prior value, which is "" on a first call,
                // so a new registration follows.
                regId = getRegistrationId(AppModel.Object.context);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            // On a first launch the lookup returns "" and the network registration runs; later
            // launches find the stored ID and skip it.
            if (regId.isEmpty()) {
                registerInBackground();
            }
            else {
                Log.i("Responsive Web", "Registration ID already exists: " + regId);
            }
        }
        else {
            Log.i("Responsive Web", "No valid Google Play Services APK found.");
        }
    }

    private boolean checkPlayServices()
    {
        boolean status = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(AppModel.Object.context);

        // Returns false on any non-SUCCESS code, even when a fix dialog is shown, so registration
        // is skipped for this call.
        if (resultCode != ConnectionResult.SUCCESS)
        {
            status = false;
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
            {
                GooglePlayServicesUtil.getErrorDialog(resultCode, App.Object, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            else {
                Log.i("Responsive Web", "This device is not supported.");
            }
        }

        return status;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * @return registration ID, or empty string if there is no existing registration ID.
     */
    private String getRegistrationId(Context context) throws Exception {
        SharedPreferences prefs = AppModel.Object.sharedPreferences;
        // Defaults to "" when the key was never stored.
        return prefs.getString(PROPERTY_REG_ID, "");
    }

    private void registerInBackground()
    {
        // gcm.register blocks on the network, so it runs off the calling thread; the returned
        // message is used only for logging.
        new AsyncTask<Object,Object,Object>()
        {
            @Override
            protected String doInBackground(Object... params) {
                String msg = "";
                try {
                    // Covers a call made without register having set gcm first.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(AppModel.Object.context);
                    }
                    regId = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID: " + regId;
                    // The ID is linked before it is cached; if register or this call throws,
                    // nothing is stored and the next launch retries, while an asynchronous enable
                    // failure is only logged.
                    sendRegistrationId(regId);
                    storeRegistrationId(AppModel.Object.context, regId);
                    Log.i("Responsive Web", msg);

                } catch (Exception e) {
                    msg = "Error :" + e.getMessage();
                    Log.i("Responsive Web", msg);
                }

                return msg;
            }

        }.execute(null, null, null);

    }

    private void sendRegistrationId(String regId)
    {
        // The result arrives later in the callback, not as a return value.
        mPubnub.enablePushNotificationsOnChannel(
                CHANNEL,
                regId,
                new Callback() {
                    @Override
                    public void successCallback(String channel, Object message) {
                        Log.i("Responsive Web", "enablePushNotificationsOnChannel " + CHANNEL + " : " + message);
                    }
                    @Override
                    public void errorCallback(String channel, PubnubError error) {
                        Log.i("Responsive Web", "enablePushNotificationsOnChannel " + CHANNEL + " : " + error);
                    }
                }
        );
    }

    private void storeRegistrationId(Context context, String regId) throws Exception {
        SharedPreferences prefs = AppModel.Object.sharedPreferences;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.apply();
    }

    public void SEND_PUSH_NOTIFICATION(String url, String msg)
    {
        PnGcmMessage gcmMessage = new PnGcmMessage();

        JSONObject jo = new JSONObject();

        try{
            // The payload data becomes {"URL": url, "MSG": msg}; if a put fails, the error is
            // reported and the partly filled object is still sent.
            jo.put("URL",url);
            jo.put("MSG",msg);
        }
        catch (Exception ex)
        {
            AppModel.ApplicationError(ex,"Controller::SEND_PUSH_NOTIFICATION");
        }

        gcmMessage.setData(jo);
        PnMessage message = new PnMessage(mPubnub,CHANNEL,callback,gcmMessage);

        try {
            // Publish failures are printed, not rethrown, so callers get no signal.
            message.publish();
        }
        catch (PubnubException e) {

            e.printStackTrace();
        }

    }

    /**
     * Shared by all instances; it logs CHANNEL rather than the channel argument it receives.
     */
    public static Callback callback = new Callback() {
        public void successCallback(String channel, Object message) {
            Log.i("Responsive Web", "Success on Channel " + CHANNEL + " : " + message);
        }
        public void errorCallback(String channel, PubnubError error) {
            Log.i("Responsive Web", "Error On Channel " + CHANNEL + " : " + error);
        }
    };


    public void Start()
    {
        // Must precede register, since the background registration calls sendRegistrationId on
        // this client.
        mPubnub = new Pubnub(PUB_KEY, SUBS_KEY);
        try{
            register();
        }
        catch (Exception ex){
            AppModel.ApplicationError(ex,"PushNotificationController::Start");
        }
    }
}

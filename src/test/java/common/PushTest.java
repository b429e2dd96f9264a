/*
 * Tests the push features against a local PubNub server. On launch, App registers with GCM, stores
 * the id under DevRegIDKey and subscribes it to push on AppChannel. When Play services are
 * unavailable, a dialog appears instead and nothing is stored. A long press on rl_home leads
 * through a password prompt to a message dialog whose content is published to AppChannel. A GCM
 * broadcast passes through GcmBroadcastReceiver to GcmIntentService, which posts a notification
 * that reopens App on the pushed URL.
 */
package common;

import static common.AppTest.await;
import static common.AppTest.loaded;
import static common.AppTest.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.webapp.NewsArabia.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;

import pubnubserver.PubNubServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void startServer() throws Exception {
        // start ignores repeated calls, so one server lives across tests and its maps keep what
        // earlier tests sent. That is why adminPush counts messages first.
        PubNubServer.start(Integer.getInteger("pubnub.port"));
    }

    /** Waits for the AsyncTasks queued so far: they run one at a time on SERIAL_EXECUTOR. */
    static void awaitAsyncTasks() throws Exception {
        // A no-op task is queued behind the earlier ones. Since the executor runs them one by one,
        // get() returns only after all of them have finished.
        FutureTask<Object> last = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(last);
        last.get();
    }

    static String storedId() {
        // This returns an empty string when nothing is stored, which playServicesMissing expects.
        return AppModel.Object.sharedPreferences.getString("DevRegIDKey", "");
    }

    @Test
    public void registration() throws Exception {
        start(new Intent());
        awaitAsyncTasks();
        String id = storedId();
        // The id has the form package, sender id and a random UUID, joined by colons.
        assertTrue(id.startsWith("com.webapp.NewsArabia:YOUR_GCM_SENDER_ID:"));
        // The check polls for up to ten seconds rather than asserting once.
        await(() -> PubNubServer.devices.getOrDefault("AppChannel", Set.of()).contains(id));

        // a stored id is kept: no new registration
        App again = start(new Intent()).get();
        awaitAsyncTasks();
        assertEquals(id, again.notifyController.regId);
        assertEquals(id, storedId());
    }

    @Test
    public void playServicesMissing() {
        // Code 1 counts as a user-recoverable error, so App shows an error dialog. The finally
        // block restores SUCCESS because the field is static and shared with other tests.
        GooglePlayServicesUtil.resultCode = 1;
        try {
            App app = start(new Intent()).get();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertEquals("", app.notifyController.regId);
            assertEquals("", storedId());
        } finally {
            GooglePlayServicesUtil.resultCode = 0;
        }
    }

    /** Fills the latest dialog's fields and presses its positive button. */
    static void answer(String... texts) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // One text fills the password prompt; two fill the message and URL fields, in that order.
        int[] ids = texts.length == 1 ? new int[] {R.id.password} : new int[] {R.id.msg, R.id.url};
        for (int i = 0; i < texts.length; i++)
            ((EditText) dialog.findViewById(ids[i])).setText(texts[i]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper is idled so that work posted by the click runs before the next step.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void adminPush() throws Exception {
        App app = start(new Intent()).get();
        List<String> sent = PubNubServer.messages.get("AppChannel");
        int before = sent == null ? 0 : sent.size();

        app.rl_home.performLongClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // A wrong password opens no further dialog, so the prompt stays the latest one.
        answer("wrong");
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());

        app.rl_home.performLongClick();
        answer("PASSWORD_PLACEHOLDER");
        // An empty message publishes nothing; the count check below allows only the second
        // attempt's message.
        answer("", "http://www.samplenews.example/empty");
        app.rl_home.performLongClick();
        answer("PASSWORD_PLACEHOLDER");
        answer("Breaking news", "http://www.samplenews.example/story");

        await(() -> PubNubServer.messages.getOrDefault("AppChannel", List.of()).size() > before);
        sent = PubNubServer.messages.get("AppChannel");
        assertEquals(before + 1, sent.size());
        // The published JSON carries the push payload under pn_gcm.data, with URL and MSG keys.
        JSONObject data = new JSONObject(sent.get(before)).getJSONObject("pn_gcm").getJSONObject("data");
        assertEquals("http://www.samplenews.example/story", data.getString("URL"));
        assertEquals("Breaking news", data.getString("MSG"));
    }

    @Test
    public void receipt() throws Exception {
        ActivityController<App> controller = start(new Intent());
        Application context = RuntimeEnvironment.getApplication();
        // The ordered broadcast reaches GcmBroadcastReceiver. Robolectric only records the service
        // start, so the test calls onHandleIntent itself.
        context.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(context.getPackageName())
                .putExtra("URL", "http://www.samplenews.example/pushed")
                .putExtra("MSG", "Breaking news"), null);
        ShadowLooper.idleMainLooper();
        Intent service = shadowOf(context).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());

        Robolectric.setupService(GcmIntentService.class).onHandleIntent(service);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification note = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("News Arabia", shadowOf(note).getContentTitle());
        assertEquals("Breaking news", shadowOf(note).getContentText());
        assertEquals(R.drawable.small_icon, note.getSmallIcon().getResId());

        // The notification's pending intent targets App. Delivering it as a new intent loads the
        // pushed URL.
        Intent open = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals(App.class.getName(), open.getComponent().getClassName());
        controller.newIntent(open);
        assertEquals("http://www.samplenews.example/pushed", loaded(controller.get()));

        // a second message does not replace the first notification
        Robolectric.setupService(GcmIntentService.class).onHandleIntent(new Intent(service).putExtra("MSG", "More news"));
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
    }
}

/*
 * Robolectric tests that drive the App activity through its lifecycle and inspect it with shadows
 * instead of a real WebView, network or other apps. They cover the launch page and splash timing,
 * the progress bar, and the toolbar and drawer buttons. They also cover the intents started for
 * mail, calls, sharing and non-web links, the contact card, back navigation, downloads and the
 * connectivity watch. The last checks are crash logging and pause and resume. The start, loaded
 * and await helpers are shared with PushTest.
 */
package common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.webapp.NewsArabia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * App loads this page whenever the starting intent has no URL extra.
     */
    static final String WEB_URL = "http://www.samplenews.example";

    /** Starts App on the given intent: created, started, resumed and shown. */
    static ActivityController<App> start(Intent intent) {
        // setup() runs create, start, postCreate and resume, then makes the activity visible.
        return Robolectric.buildActivity(App.class, intent).setup();
    }

    static String loaded(App app) {
        // This is the last URL passed to loadUrl, as recorded by the shadow; no page is actually
        // fetched.
        return shadowOf(app.webView).getLastLoadedUrl();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    static void await(Callable<Boolean> condition) throws Exception {
        // The loop makes at most 200 rounds of a 50 ms sleep, about ten seconds. Each round idles
        // the main looper so that work posted from other threads runs.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // The condition is checked once more after the loop, so a timeout fails here rather than
        // passing silently.
        assertTrue(condition.call());
    }

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(App.class.getName(), launcher.getComponent().getClassName());
        // The field is cleared so that the non-null check below shows this launch assigns it.
        App.FONT_REGULAR = null;
        App app = start(launcher).get();

        assertNotNull(App.FONT_REGULAR);
        assertEquals(WEB_URL, loaded(app));
        assertEquals(View.VISIBLE, app.splashCtrl.getVisibility());
        // The splash must hide within three seconds of looper time after launch.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.GONE, app.splashCtrl.getVisibility());

        WebView webView = app.webView;
        // The chrome client is called directly. A progress of 40 shows the bar and sets pView's
        // weight to 40, the progress value itself.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, app.ll_pView.getVisibility());
        assertEquals(40f, ((LinearLayout.LayoutParams) app.pView.getLayoutParams()).weight, 0f);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, app.ll_pView.getVisibility());
        // After a progress below 100, onPageFinished still leaves the bar hidden.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 70);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, WEB_URL);
        assertEquals(View.GONE, app.ll_pView.getVisibility());
    }

    @Test
    public void openGivenPage() {
        // The URL extra is loaded at create. A later intent reuses the same activity and loads its
        // own URL, and an intent with only other extras falls back to WEB_URL.
        ActivityController<App> controller = start(new Intent().putExtra("URL", "http://www.samplenews.example/a"));
        assertEquals("http://www.samplenews.example/a", loaded(controller.get()));
        controller.newIntent(new Intent().putExtra("URL", "http://www.samplenews.example/b"));
        assertEquals("http://www.samplenews.example/b", loaded(controller.get()));
        assertEquals(WEB_URL, loaded(start(new Intent().putExtra("OTHER", "x")).get()));
    }

    /** Lets the drawer's animation run: it moves in draw passes. */
    static void settle(App app) {
        // Each of 40 rounds idles 20 ms of main-looper time, then draws the decor view onto a new
        // bitmap of its size, for 800 ms in all.
        View decor = app.getWindow().getDecorView();
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    @Test
    public void toolBarAndDrawer() {
        App app = start(new Intent()).get();
        // Each row pairs a toolbar view id with the URL it must load. fl_fb appears twice and both
        // home controls load WEB_URL, checking that a button still works after another page was
        // shown.
        Object[][] pages = {
                {R.id.fl_goog, "http://links.example/redirect/link.php?url=gp"},
                {R.id.fl_fb, "https://www.facebook.com/othernewspage"},
                {R.id.fl_twit, "http://links.example/redirect/link.php?url=tw"},
                {R.id.fl_you, "https://www.youtube.com/channel/CHANNEL_ID_PLACEHOLDER"},
                {R.id.fl_home, WEB_URL},
                {R.id.fl_fb, "https://www.facebook.com/othernewspage"},
                {R.id.rl_home, WEB_URL}};
        for (Object[] page : pages) {
            app.findViewById((Integer) page[0]).performClick();
            assertEquals(page[1], loaded(app));
        }
        app.findViewById(R.id.fl_refresh).performClick();
        // Refresh reloads the current page once instead of loading a URL.
        assertEquals(1, shadowOf(app.webView).getReloadInvocations());

        // The third column says whether the drawer stays open after the item is clicked; only
        // ll_twitter leaves it open.
        Object[][] items = {
                {R.id.ll_facebook, "https://www.facebook.com/samplenews/", false},
                {R.id.ll_twitter, "https://twitter.com/SampleNewsFeed", true},
                {R.id.ll_youtube, "https://www.youtube.com/channel/CHANNEL_ID_PLACEHOLDER", false},
                {R.id.ll_insta, "https://www.instagram.com/samplenews/", false}};
        for (Object[] item : items) {
            // The drawer is reopened each round, since most items close it.
            app.findViewById(R.id.fl_menu).performClick();
            settle(app);
            assertTrue(app.drawerLayout.isDrawerOpen(Gravity.LEFT));
            app.findViewById((Integer) item[0]).performClick();
            settle(app);
            assertEquals(item[1], loaded(app));
            assertEquals(item[2], app.drawerLayout.isDrawerOpen(Gravity.LEFT));
        }
    }

    static Intent next(App app) {
        // This pops the next started activity intent from the shadow, or returns null when none is
        // left.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void startedIntents() {
        App app = start(new Intent()).get();
        // The toolbar and the drawer each have an email entry and a call entry, and both entries
        // of a kind must start the same intent.
        for (int id : new int[] {R.id.fl_email, R.id.ll_email}) {
            app.findViewById(id).performClick();
            Intent mail = next(app);
            assertEquals(Intent.ACTION_VIEW, mail.getAction());
            assertEquals(Uri.parse("mailto:newsdesk@samplenews.example"), mail.getData());
        }
        for (int id : new int[] {R.id.fl_call, R.id.ll_call}) {
            app.findViewById(id).performClick();
            Intent call = next(app);
            assertEquals(Intent.ACTION_CALL, call.getAction());
            assertEquals(Uri.parse("tel:0000000000"), call.getData());
        }

        // The page is loaded first because the share text is the WebView's current URL and the
        // subject is its title.
        app.webView.loadUrl("http://www.samplenews.example/story");
        app.findViewById(R.id.fl_share).performClick();
        Intent chooser = next(app);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(app.webView.getTitle(), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://www.samplenews.example/story", share.getStringExtra(Intent.EXTRA_TEXT));

        WebView webView = app.webView;
        // A URL with a non-web scheme is overridden and handed to an activity. An http URL returns
        // false, so the WebView loads it itself and nothing is started.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "whatsapp://send?text=hi"));
        assertEquals(Uri.parse("whatsapp://send?text=hi"), next(app).getData());
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://www.samplenews.example/x"));
        assertNull(next(app));
    }

    @Test
    public void contactCard() {
        App app = start(new Intent()).get();
        app.findViewById(R.id.ll_contact).performClick();
        assertEquals(View.VISIBLE, app.contactCtrl.getVisibility());
        // A single ACTION_DOWN at (10,10) is enough to hide the contact card.
        app.contactCtrl.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.GONE, app.contactCtrl.getVisibility());
    }

    @Test
    public void back() {
        App app = start(new Intent()).get();
        // When the WebView can go back, back navigates inside it and the activity stays open;
        // otherwise the activity finishes.
        shadowOf(app.webView).setCanGoBack(true);
        app.onBackPressed();
        assertEquals(1, shadowOf(app.webView).getGoBackInvocations());
        assertFalse(app.isFinishing());
        shadowOf(app.webView).setCanGoBack(false);
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }

    @Test
    public void download() {
        App app = start(new Intent()).get();
        // The content disposition is empty and the length is 100. Exactly one DownloadManager
        // request must result.
        shadowOf(app.webView).getDownloadListener().onDownloadStart("http://www.samplenews.example/file.pdf", "agent", "", "application/pdf", 100);
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(Uri.parse("http://www.samplenews.example/file.pdf"), shadowOf(request).getUri());
        assertEquals("Downloading...", shadowOf(request).getDescription());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, shadowOf(request).getNotificationVisibility());
    }

    @Test
    public void connectionWatch() throws Exception {
        ActivityController<App> controller = start(new Intent());
        App app = controller.get();
        // The splash is idled past first, so that VISIBLE below can only come from the connection
        // watch.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Clearing the active network makes the watch show the splash and the connection-lost
        // text. Restoring it hides both and reloads the page. await polls because the watch acts
        // asynchronously.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        await(() -> app.splashCtrl.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, app.tv_connectionLost.getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        await(() -> app.splashCtrl.getVisibility() == View.GONE);
        assertEquals(View.GONE, app.tv_connectionLost.getVisibility());
        assertTrue(shadowOf(app.webView).getReloadInvocations() > 0);

        // recreated, as on rotation: the old screen is no longer watched
        controller.recreate();
        App now = controller.get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        await(() -> now.splashCtrl.getVisibility() == View.VISIBLE);
        // The sleep gives the old instance time in which a watch still running would show its
        // splash; its staying GONE proves it stopped.
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, app.splashCtrl.getVisibility());
    }

    @Test
    public void errorLog() throws Exception {
        App app = start(new Intent()).get();
        // The expected entry uses the thread name as its title. That shows launching App makes
        // exceptions left uncaught on other threads land in ExceptionsLog.txt.
        Thread thread = new Thread(() -> { throw new IllegalStateException("uncaught here"); }, "worker");
        thread.start();
        thread.join();
        AppModel.ApplicationError(new Exception("reported here"), "Test::errorLog");
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "ExceptionsLog.txt").toPath()));
        // The trailing "\n\tat " checks that stack frames follow the exception line.
        assertTrue(log.contains("worker\njava.lang.IllegalStateException: uncaught here\n\tat "));
        assertTrue(log.contains("Test::errorLog\njava.lang.Exception: reported here\n\tat "));
    }

    @Test
    public void pauseAndResume() {
        ActivityController<App> controller = start(new Intent());
        // Pausing and resuming the activity must be forwarded to the WebView's onPause and
        // onResume.
        controller.pause();
        assertTrue(shadowOf(controller.get().webView).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(controller.get().webView).wasOnResumeCalled());
    }
}

/*
 * Robolectric tests for MainActivity as its page sees it. Each test starts the activity and
 * finishes loading the launch page. It then calls the methods the page reaches through the
 * GuideApp interface, or drives the lifecycle. Each test checks the javascript: URLs sent to the
 * WebView, the notifications, the SQLite store, the drawer list or the settings activities
 * started. pageCalls is the shared probe: it drains the main looper and collects each loaded
 * script, so it must run after each action for calls to be attributed correctly. Only the test
 * with the PlayServicesPresent shadow sees Play Services and registers with GCM.
 */
package com.garriren.bsas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Play services present, as on a phone that has it: the test's own shadow. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesPresent {
        /**
         * Only a test annotated with this shadow gets SUCCESS. Elsewhere the activity shows the
         * install dialog, as the first test checks.
         */
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * Kept so that tests can pause, stop or rotate the activity after start.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private MainActivity start(Intent intent) {
        // setup runs the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // The launch page finishes loading, as the WebView reports it on a phone.
        shadowOf(webView()).performSuccessfulPageLoadClientCallbacks();
        // Drains the tasks queued by the load, so the next pageCalls sees only the scripts caused
        // by the test's own action.
        pageCalls();
        return activity;
    }

    private MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    private WebView webView() {
        // The WebView is the first child that the activity puts in content_frame.
        return (WebView) ((ViewGroup) activity.findViewById(R.id.content_frame)).getChildAt(0);
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Runs the main thread's queued tasks one by one and gives each script they sent to the page. */
    private List<String> pageCalls() {
        List<String> calls = new ArrayList<>();
        ShadowWebView web = shadowOf(webView());
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String last = web.getLastLoadedUrl();
        while (!looper.isIdle()) {
            looper.runOneTask();
            String url = web.getLastLoadedUrl();
            // Only the URL loaded last in each task is seen, so two loads in one task count as
            // one. != compares references, so an equal script built anew in a later task still
            // counts as a new call.
            if (url != last) {
                // Strips the scheme so that assertions compare bare scripts.
                calls.add(url.replaceFirst("^javascript:", ""));
            }
            last = url;
        }
        return calls;
    }

    @Test
    public void startLoadsTheLaunchPageWithGuideAppAndShowsPlayServicesDialog() {
        // Uses create alone, without setup, so the dialog shown during creation can be checked
        // before the page loads.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView()).getLastLoadedUrl());
        // The activity itself is exposed to page script as GuideApp, which is why the tests call
        // the page's methods on the activity.
        assertSame(activity, shadowOf(webView()).getJavascriptInterface("GuideApp"));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(com.google.android.gms.R.string.common_google_play_services_install_title),
                shadowOf(dialog).getTitle().toString());

        controller.start().resume().visible();
        shadowOf(webView()).performSuccessfulPageLoadClientCallbacks();
        // Running the rest of the lifecycle and the page load without Play Services must not
        // finish the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void initAllHandsTheTappedNotificationToThePageThenStartsIt() {
        Intent tapped = new Intent(Intent.ACTION_MAIN).putExtra("json", "{\"action\":\"news\",\"title\":\"Hola\"}");
        start(tapped);
        // Posted under id 1 so the test can see initAll cancel it.
        notifications().notify(1, new Notification());

        activity.initAll();
        // The order matters: pendingIntent is assigned before startApp runs, so the page already
        // has the tapped message when it starts.
        assertEquals(Arrays.asList("var pendingIntent = {\"action\":\"news\",\"title\":\"Hola\"}", "startApp()"), pageCalls());
        assertNull(shadowOf(notifications()).getNotification(1));
    }

    @Test
    public void initAllWithoutNotificationOnlyStartsThePageAndDoesNotRegister() throws Exception {
        start();
        activity.initAll();
        // The pause gives a registration thread time to post its script if one had started. Only
        // startApp may appear.
        Thread.sleep(200);
        assertEquals(Collections.singletonList("startApp()"), pageCalls());
    }

    @Test
    @Config(shadows = PlayServicesPresent.class)
    public void initAllRegistersWithGcmAndSendsTheIdAndAccountToThePage() throws Exception {
        // AnimusGCM sends the name of the first com.google account, so this account's name is the
        // one expected.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("viajero@gmail.com", "com.google"));
        start();
        // GoogleCloudMessaging.register derives the id only from the package name and the sender
        // ids. Calling it here therefore gives the same id that the activity's thread will send.
        String regID = GoogleCloudMessaging.getInstance(activity).register(activity.getString(R.string.gcm_sender_id));

        activity.initAll();
        String expected = "if (typeof ANIMUS === 'object') {ANIMUS.Check.sendRegID(\"" + regID + "\", \"viajero@gmail.com\")}";
        List<String> calls = pageCalls();
        // Registration runs on its own thread. The loop polls for up to five seconds until that
        // thread's script reaches the main looper and is collected.
        for (long deadline = System.currentTimeMillis() + 5000; !calls.contains(expected) && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(20);
            calls.addAll(pageCalls());
        }
        // The assertion also fixes the order: startApp comes before the registration script.
        assertEquals(Arrays.asList("startApp()", expected), calls);
    }

    @Test
    public void alertsSwitchOnlyTheExactTrueDisables() {
        start();
        // checkNotifications is true when alerts are disabled, and they start enabled.
        assertFalse(activity.checkNotifications());
        activity.disableNotifications("true");
        assertTrue(activity.checkNotifications());
        // Any value other than exactly "true" re-enables alerts, including "TRUE".
        activity.disableNotifications("TRUE");
        assertFalse(activity.checkNotifications());
        activity.disableNotifications("true");
        activity.disableNotifications("false");
        assertFalse(activity.checkNotifications());
    }

    @Test
    public void storedMessagesAreKeptAndReturnedAsJson() {
        start();
        activity.insertNotification("news", "Uno", "Primero", "c1", "");
        activity.insertNotification("promo", "Dos", "Segundo", "c2", "http://example.org/a.png");

        // Rows come back newest first by id. org.json's toString escapes each slash in the URL as
        // \/.
        assertEquals("[{\"id\":2,\"action\":\"promo\",\"title\":\"Dos\",\"message\":\"Segundo\",\"content\":\"c2\",\"imageUrl\":\"http:\\/\\/example.org\\/a.png\"},"
                + "{\"id\":1,\"action\":\"news\",\"title\":\"Uno\",\"message\":\"Primero\",\"content\":\"c1\",\"imageUrl\":\"\"}]",
                activity.getAllNotifications());
        assertEquals("{\"id\":1,\"action\":\"news\",\"title\":\"Uno\",\"message\":\"Primero\",\"content\":\"c1\",\"imageUrl\":\"\"}",
                activity.getNotification(1));
        // An id with no row gives the empty object rather than null.
        assertEquals("{}", activity.getNotification(7));

        activity.clearNotifications();
        assertEquals("[]", activity.getAllNotifications());
    }

    /** The notice shows the page's title and text, and a tap opens this app. */
    private void assertNotice(int id, String title, String text) {
        Notification notice = shadowOf(notifications()).getNotification(id);
        assertEquals(title, notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent reads the intent wrapped in the notice's PendingIntent.
        assertEquals(MainActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pageNoticesPostAndCancelUnlessAlertsAreOff() {
        start();
        // Closing before any notice was posted is a no-op.
        activity.closeProgressNotification();
        activity.addStatusBarNotification("T", "t");
        assertNotice(1, "T", "t");
        // Status notices use id 1. Progress and downloaded notices share id 2, so
        // closeProgressNotification cancels id 2 and notifyDownloaded reuses it.
        activity.addProgressNotification("P", "p");
        assertNotice(2, "P", "p");
        activity.closeProgressNotification();
        assertNull(shadowOf(notifications()).getNotification(2));
        activity.notifyDownloaded("D", "d");
        assertNotice(2, "D", "d");

        // Clears the earlier notices so that the count below reflects only those posted with
        // alerts off.
        notifications().cancelAll();
        activity.disableNotifications("true");
        activity.addStatusBarNotification("T", "t");
        activity.addProgressNotification("P", "p");
        activity.notifyDownloaded("D", "d");
        // All three kinds of notice are suppressed while alerts are disabled.
        assertEquals(0, shadowOf(notifications()).size());
    }

    /** Runs the drawer's slide as the frames of a screen would: time moves on, the drawer scrolls. */
    private void slide(DrawerLayout drawer) {
        // 60 frames of 16 ms each, about one second, give the drawer's animation time to settle.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // computeScroll advances the drawer's scroller one step, as drawing a frame would.
            drawer.computeScroll();
        }
    }

    @Test
    public void drawerShowsThePageItemsAndATapNavigatesAndCloses() {
        start();
        // The list lays out after each call, as on a phone while the page fills it.
        activity.removeNavItems();
        pageCalls();
        activity.addNavOptions("Museos");
        pageCalls();
        activity.addNavOptions("Teatros");
        pageCalls();

        ListView list = (ListView) activity.findViewById(R.id.left_drawer_child);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        View drawerLinear = activity.findViewById(R.id.left_drawer);
        drawer.openDrawer(drawerLinear);
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(drawerLinear));
        // Only the two items added after removeNavItems are listed.
        assertEquals(2, list.getChildCount());
        assertEquals("Museos", ((TextView) list.getChildAt(0)).getText().toString());

        View second = list.getChildAt(1);
        // Clicking position 1 sends that item's label to navAction and then closes the drawer.
        list.performItemClick(second, 1, list.getItemIdAtPosition(1));
        assertEquals("javascript:if (typeof ANIMUS === 'object') {ANIMUS.GUI.navAction('Teatros')}", shadowOf(webView()).getLastLoadedUrl());
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(drawerLinear));
    }

    @Test
    public void resizeAndRotationSendTheContentSize() {
        start();
        View content = activity.findViewById(R.id.content_frame);
        // Built from content_frame's laid-out size, sent as width then height.
        String expected = "if (typeof ANIMUS === 'object') {ANIMUS.GUI.orientationChange(" + content.getWidth() + "," + content.getHeight() + ")}";
        assertTrue(content.getWidth() > 0);

        activity.resizeApp();
        assertEquals(Collections.singletonList(expected), pageCalls());

        RuntimeEnvironment.setQualifiers("+land");
        // The +land qualifier plus configurationChange rotates the activity. The width then
        // exceeding the height shows that the frame was laid out again before the size was sent.
        controller.configurationChange();
        List<String> calls = pageCalls();
        assertTrue(content.getWidth() > content.getHeight());
        assertEquals(Collections.singletonList("if (typeof ANIMUS === 'object') {ANIMUS.GUI.orientationChange("
                + content.getWidth() + "," + content.getHeight() + ")}"), calls);
    }

    @Test
    public void lifecycleReachesThePageAndStopCancelsTheProgressNotice() {
        start();
        controller.pause();
        // Pause calls the page without the typeof ANIMUS guard that resume's call uses.
        assertEquals(Collections.singletonList("ANIMUS.Map.pauseCompass(); ANIMUS.Map.pauseTracking()"), pageCalls());
        controller.resume();
        assertEquals(Collections.singletonList("if (typeof ANIMUS === 'object') {ANIMUS.Map.startCompass(); ANIMUS.Map.resumeTracking()}"), pageCalls());

        controller.pause();
        // Posted after pause, so only stop can be what cancels it.
        notifications().notify(2, new Notification());
        controller.stop();
        assertNull(shadowOf(notifications()).getNotification(2));
    }

    @Test
    public void deviceCallsOpenSettingsAndAnswerLocaleAndGps() {
        start();
        activity.goToLocationConfig();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        activity.goToConnectionConfig();
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        Locale.setDefault(new Locale("es", "AR"));
        // GetLocale answers only the language part of the default locale: es for es_AR.
        assertEquals("es", activity.GetLocale());

        LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // gpsEnabled answers the string "1" or "0" according to the GPS provider's state.
        assertEquals("1", activity.gpsEnabled());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals("0", activity.gpsEnabled());
    }

    @Test
    public void nativeDebugLogsThePageMessage() {
        start();
        activity.nativeDebug("hola desde la página");
        // get(0) is the first AnimusJS entry, so nothing else in the test may log under that tag
        // before this call.
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("AnimusJS").get(0);
        assertEquals(Log.VERBOSE, item.type);
        assertEquals("hola desde la página", item.msg);
    }
}

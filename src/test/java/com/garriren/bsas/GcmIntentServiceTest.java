/*
 * Robolectric tests that run a GCM broadcast through GcmBroadcastReceiver and then run
 * GcmIntentService on the intent the receiver started. Each test checks what AnimusSQL stored and
 * what notification was posted under id 1. push drives the whole path and also asserts that the
 * wake lock was released, so every test checks that. The cases are a plain message, a promo whose
 * picture comes from a local HTTP server, alerts switched off in shared preferences, and a message
 * from the instance-id sender.
 */
package com.garriren.bsas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A GCM broadcast as Google's push service sends it, through the receiver and the service. */
    private void push(String from, String action, String imageUrl) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.garriren.bsas")
                .setPackage("com.garriren.bsas").putExtra("from", from).putExtra("action", action)
                .putExtra("title", "Feria").putExtra("message", "Hoy en San Telmo")
                .putExtra("content", "c").putExtra("imageUrl", imageUrl);
        app.sendBroadcast(message);
        // The broadcast is delivered on the main looper, which must be idled before the started
        // service can be read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, GcmIntentService.class), started.getComponent());
        // Calling onHandleIntent directly runs the service synchronously on this thread. Once it
        // returns, the wake lock the receiver took must no longer be held.
        Robolectric.setupService(GcmIntentService.class).onHandleIntent(started);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private Notification posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void messageIsStoredAndPostedWithItsJsonForTheTap() throws Exception {
        push("123456", "news", "");

        String json = "{\"action\":\"news\",\"title\":\"Feria\",\"message\":\"Hoy en San Telmo\",\"content\":\"c\",\"imageUrl\":\"\"}";
        // The stored row puts the id first. substring(1) drops json's opening brace, so
        // "{\"id\":1," plus the rest gives the row exactly as AnimusSQL writes it.
        assertEquals("[{\"id\":1," + json.substring(1) + "]", new AnimusSQL(app).getAllNotifications());
        Notification notification = posted();
        assertEquals("Feria", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hoy en San Telmo", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Hoy en San Telmo", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The tap carries the message's fields without the database id.
        assertEquals(json, tap.getStringExtra("json"));
    }

    @Test
    public void promoMessageGetsThePictureFromItsUrl() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/icon_white.png"));
        // Port 0 lets the system choose a free port, which is read back through getAddress to
        // build the image URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/promo.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(png);
            }
        });
        server.start();
        try {
            push("123456", "promo", "http://127.0.0.1:" + server.getAddress().getPort() + "/promo.png");
        } finally {
            // Stopping the server in finally frees the port even when push fails. The picture has
            // already been fetched by then, because onHandleIntent ran synchronously inside push.
            server.stop(0);
        }
        assertNotNull(posted().extras.getParcelable(Notification.EXTRA_PICTURE));
    }

    @Test
    public void withAlertsOffTheMessageIsOnlyStored() throws Exception {
        // commit writes synchronously, so the service sees the flag when push runs it.
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putBoolean("alert_disabled", true).commit();
        push("123456", "news", "");
        assertEquals(1, new org.json.JSONArray(new AnimusSQL(app).getAllNotifications()).length());
        assertNull(posted());
    }

    @Test
    public void instanceIdMessageIsNeitherStoredNorPosted() {
        // A message from google.com/iid is neither stored nor posted, even though it carries the
        // same extras as a normal message.
        push("google.com/iid", "news", "");
        assertEquals("[]", new AnimusSQL(app).getAllNotifications());
        assertNull(posted());
    }
}

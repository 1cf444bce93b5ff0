/*
 * Handles GCM intents on the IntentService worker thread. Send-error and deleted types are
 * ignored. For a normal message not sent by google.com/iid, five string extras are copied into a
 * JSONObject, stored through AnimusSQL, and, unless the alert_disabled preference is set, posted
 * as notification 1 that opens MainActivity with the JSON in its json extra. Promo messages with
 * an image URL use a big picture downloaded on this thread, and other messages use big text. The
 * alert preference is read from the same preferences file that MainActivity writes.
 */
package com.garriren.bsas;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {

    public static final int NOTIFICATION_ID = 1;
    public static final String TAG = "Animus-GCM";

    /**
     * Recreated for every intent handled, before the extras are examined.
     */
    private AnimusSQL animusSQL;

    NotificationCompat.Builder builder;

    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        animusSQL = new AnimusSQL(this);

        // An intent with no extras goes straight to the wake lock release.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle

            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // Errores de envío: se ignoran

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // Mensajes borrados en el servidor: se ignoran

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.i(TAG, "Received: " + extras.toString());

                // If the from extra is missing, sender.equals throws NullPointerException, which
                // the JSONException catch below does not handle.
                String sender = extras.getString("from");

                try{
                    // Registration traffic from google.com/iid is only logged, never stored or
                    // shown.
                    if( !sender.equals("google.com/iid") ){
                        // The message is stored before the alert check, so the database keeps
                        // every message even while alerts are disabled.
                        JSONObject gcmData = prepareGCM(extras);
                        insertNotification(gcmData);
                        if( !alertsDisabled(this) ){
                            sendNotification(gcmData, false);
                        }
                    } else {
                        Log.i(TAG, "Backup Google GCM: " + extras.toString());
                    }

                } catch (JSONException e){
                    // An exception that escapes here skips the completeWakefulIntent call below.
                    throw new RuntimeException(e);
                }
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Bundle.getString returns null for an absent extra, and JSONObject.put with a null value
     * removes the key. A missing extra therefore makes the later getString calls throw
     * JSONException.
     */
    private JSONObject prepareGCM(Bundle data) throws JSONException{
        JSONObject bundle = new JSONObject();

        bundle.put("action", data.getString("action") );
        bundle.put("title", data.getString("title") );
        bundle.put("message", data.getString("message") );
        bundle.put("content", data.getString("content") );
        bundle.put("imageUrl", data.getString("imageUrl") );

        return bundle;
    }

    /**
     * Reads back the five fields prepareGCM wrote and passes them to the same AnimusSQL insert
     * that MainActivity exposes to the page.
     */
    private void insertNotification(JSONObject data){
        String action, title, message, content, imageURL;

        try {
            action = data.getString("action");
            title = data.getString("title");
            message = data.getString("message");
            content = data.getString("content");
            imageURL = data.getString("imageUrl");
        } catch (JSONException e){
            throw new RuntimeException(e);
        }

        this.animusSQL.insertNotification(action, title, message, content, imageURL);
    }

    // Put the message into a notification and post it.
    private void sendNotification(JSONObject data, Boolean error) {
        Log.v("ANIMUS-GCM", "Haciendo notificacion");

        // Only called with error false, and a true flag posts nothing.
        if(!error) {
            String action, title, message, imageURL;

            try {
                action = data.getString("action");
                title = data.getString("title");
                message = data.getString("message");
                // The value is discarded, but the read still throws JSONException when content is
                // absent.
                data.getString("content");
                imageURL = data.getString("imageUrl");
            } catch (JSONException e){
                throw new RuntimeException(e);
            }

            mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent alertIntent= new Intent(this, MainActivity.class);

            Bundle jsonData = new Bundle();
            jsonData.putString("json", data.toString());
            alertIntent.putExtras(jsonData);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras, so tapping the notification delivers the JSON of the latest message.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, alertIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


            // setLights takes the on and off times in milliseconds (300 on, 1000 off). The
            // vibration pattern starts after 0 ms, then vibrates 500, pauses 250 and vibrates 500.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.icon_white)
                    .setContentTitle(title)
                    .setSound(soundUri)
                    .setLights(0xFFFFFF00, 300, 1000)
                    .setVibrate(new long[]{0, 500, 250, 500})
                    .setContentText(message);

            // A URL must be at least two characters, so an empty imageUrl falls to the big text
            // style.
            if(action.equals("promo") && imageURL.length() > 1){
                try {
                    URL imgURL = new URL(imageURL);
                    // getRemoteImage returns null on IOException. Other failures, such as a
                    // malformed URL, are caught below, and the builder then keeps its default
                    // style.
                    Bitmap promoImg = getRemoteImage(imgURL);

                    mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                                     .bigPicture(promoImg)
                                     .setBigContentTitle(title)
                                     .setSummaryText(message));

                } catch (Exception e) {
                    Log.v(TAG, "Error al descargar la imágen de promo");
                }
            } else {
                mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                                 .bigText(message));
            }

            mBuilder.setContentIntent(contentIntent);
            // The fixed id makes each message replace the previous one;
            // MainActivity.removeNotifications cancels this same id.
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }

    }

    /**
     * Blocks until the image is read. Returns null on IOException, and also when BitmapFactory
     * cannot decode the stream.
     */
    public Bitmap getRemoteImage(URL aURL) {
        Bitmap bitmap;
        try {
            URLConnection conn = aURL.openConnection();
            conn.connect();
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            bitmap = BitmapFactory.decodeStream(bis);
            bis.close();
        } catch (IOException e) {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Same file name and mode as MainActivity.getPreferences, so the alert toggle set from the
     * page is read here across processes.
     */
    private SharedPreferences getPreferences(Context context){
        return context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_MULTI_PROCESS);
    }

    /**
     * Defaults to false, so alerts are shown until the page disables them.
     */
    private Boolean alertsDisabled(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        return prefs.getBoolean("alert_disabled", false);
    }
}

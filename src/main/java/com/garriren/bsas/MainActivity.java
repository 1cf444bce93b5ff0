/*
 * Cordova activity that puts the web app's WebView beside a navigation drawer and exposes itself
 * to page JavaScript as GuideApp. Calls run both ways. The page calls the JavascriptInterface
 * methods to fill the drawer, toggle and post notifications, read and write the local notification
 * store, open settings screens and query locale or GPS. Native code runs script in the page
 * through AnimusSend and AnimusSendBG for lifecycle events, layout sizes, the GCM registration id
 * and a notification payload. onCreate loads the page and attaches the bridge, and the page later
 * calls initAll to start the app and GCM registration. Id 1 is used for status-bar and GCM notices
 * and id 2 for progress and download notices, with posting gated by the shared alert_disabled
 * preference.
 */
package com.garriren.bsas;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity {

    public static final String ITEM_TITLE = "title";
    public static final String ITEM_CAPTION = "caption";

    /**
     * Returns a two-entry map keyed by ITEM_TITLE and ITEM_CAPTION.
     */
    public Map<String, ?> createItem(String title, String caption) {
	    Map<String, String> item = new HashMap<String, String>();
	    item.put(ITEM_TITLE, title);
	    item.put(ITEM_CAPTION, caption);
	    return item;
	}

    AnimusGCM animusGcm = new AnimusGCM();
	private LinearLayout contentView;

    // Data
    private static final String[] secciones_es = { "Aguiar Buenos Aires"} ;
    private static final String[] secciones_en = { "Aguiar Buenos Aires"} ;
    private static final String[] secciones_br = { "Aguiar Buenos Aires"} ;
    /**
     * Adapter over listOpciones for the drawer list. removeNavItems replaces both the list and the
     * adapter, and addNavOptions appends to whichever list is current.
     */
    ArrayAdapter<String> Adaptador_Opciones;
    ArrayList<String> listOpciones = new ArrayList<String>();
    Context context;
    private DrawerLayout drawerLayout;
    private LinearLayout drawerLinear;
    private ListView drawerListView;
    private Separador adaptadorSecciones;
    private Integer layoutId;

    private LinearLayout view;
    private NotificationManager mNotificationManager;

    /**
     * Gates the Log output of nativeDebug.
     */
    public static Boolean animusDebugging = true;
    private AnimusSQL animusSQL;

    private Notification progressNotification;
    /**
     * Id 1 is also GcmIntentService.NOTIFICATION_ID, so a status-bar notice and a GCM notice
     * replace each other.
     */
    private int NOTIFICATION_ID = 1;
    /**
     * Starts true, so pause, stop and destroy cancel id 2 until closeProgressNotification clears
     * it.
     */
    private boolean progressNot = true;

    /**
     * Set at the end of onCreate, and checked before resume, pause and resize scripts are sent.
     */
    private boolean webviewInitialized = false;
    /**
     * Set by gotoBackground and cleared in onResume. While true, addProgressNotification updates
     * its Notification but does not post it.
     */
    private boolean onBackground = false;
    /**
     * Cleared after the first progress notice, so one Notification object is built and then reused
     * with new text.
     */
    private boolean firstTime = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the bridge is attached, so appView and its views exist by then. Cordova also
        // calls createViews from here.
        loadUrl(launchUrl);

        ((WebView) appView.getEngine().getView()).addJavascriptInterface(this, "GuideApp");

        // When Play Services is missing, no GCM listener is set and checkPlayServices either shows
        // a recovery dialog or finishes the activity.
        if (checkPlayServices()) {
            animusGcm.init(cordovaInterface.getActivity(), super.getApplicationContext());

            // Envía el id de registro al WebView
            animusGcm.setCustomEventListener(new gcmResult(){
                public void sendUIRegister(String regID, String userName) {
                    // The id and name are placed inside double-quoted JS strings, and the typeof
                    // guard skips the call if the page script has not defined ANIMUS yet.
                    AnimusSendBG("if (typeof ANIMUS === 'object') {ANIMUS.Check.sendRegID(\""+ regID + "\", \""+ userName + "\")}");
                }
            });
        }

        animusSQL = new AnimusSQL(this);

        webviewInitialized = true;
    }

    /**
     * Defines a global pendingIntent in the page from the json extra set by GcmIntentService.
     * Reparsing through JSONObject means only valid JSON reaches the script, while invalid data is
     * logged and skipped. Notification 1 is cancelled whenever the extra is present, and
     * startApp() is always queued last.
     */
    private void setJSdata(){
        Intent currentIntent = getIntent();
        Bundle extras = currentIntent.getExtras();

        if(extras != null){
            if( extras.getString("json") != null){
                try {
                    AnimusSendBG("var pendingIntent = "+ new JSONObject(extras.getString("json")).toString());
                } catch (JSONException e) {
                    Log.i(TAG, "Invalid pending intent data");
                }
                // Si llega una alarma y entramos a la app, removemos las notificaciones
                removeNotifications();
            }
        }

        AnimusSendBG("startApp()");
    }

    /**
     * Called by the page once it is ready. setJSdata runs first, so pendingIntent and startApp are
     * queued before GCM registration starts.
     */
    @JavascriptInterface
    public void initAll(){
        setJSdata();
        animusGcm.startRegister();
    }

    /**
     * Cordova calls this from loadUrl: the WebView goes into the content view, beside the drawer.
     */
    @Override
    protected void createViews() {
        // The main layout must provide content_frame, drawer_layout, left_drawer and
        // left_drawer_child, all of which are looked up here.
        setContentView(R.layout.main);
        contentView = (LinearLayout) findViewById(R.id.content_frame);
        contentView.addView(appView.getView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLinear = (LinearLayout) findViewById(R.id.left_drawer);
        drawerListView = (ListView) findViewById(R.id.left_drawer_child);
        Adaptador_Opciones = new ArrayAdapter<String>(this, R.layout.drawer_listview_item, listOpciones);
        drawerListView.setAdapter(Adaptador_Opciones);
        drawerListView.setOnItemClickListener(new DrawerItemClickListener());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        onBackground = false;

        Log.v("ANIMUS", "onResume fired");

        // Before onCreate finishes, no script is sent. The typeof check also skips the call if the
        // page has not defined ANIMUS.
        if(this.webviewInitialized) {
            AnimusSendBG("if (typeof ANIMUS === 'object') {ANIMUS.Map.startCompass(); ANIMUS.Map.resumeTracking()}");
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        Log.v("ANIMUS", "onStop fired");

        // Removes the progress notice when the activity stops, as long as a progress notice is
        // considered active.
        if(progressNot)
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2);

        gotoBackground();
    }

    @Override
    public void onPause(){
        super.onPause();
        Log.v("ANIMUS", "onPause fired");

        // gotoBackground only sets a flag and cancels id 2, so calling it from pause, stop and
        // destroy repeats harmlessly.
        gotoBackground();

        if(this.webviewInitialized) {
            // Stops compass and tracking, which onResume restarts.
            AnimusSendBG("ANIMUS.Map.pauseCompass(); ANIMUS.Map.pauseTracking()");
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.v("ANIMUS", "onDestroy fired");

        gotoBackground();
    }

    private void gotoBackground(){
        onBackground = true;

        if(progressNot)
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Waits for the next layout pass so the content view already has its new width and height.
        // The listener then removes itself, so it fires once per configuration change.
        ViewTreeObserver viewTreeObserver = this.contentView.getViewTreeObserver();

        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = contentView.getViewTreeObserver();
                _resizeApp();

                // The API 16 method replaces the older misspelled removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= 16) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Sends the content view's current pixel width and height, e.g. 1080 and 1920, to
     * ANIMUS.GUI.orientationChange.
     */
    private void _resizeApp(){
        int Measuredwidth = contentView.getWidth();
        int Measuredheight = contentView.getHeight();

        if(webviewInitialized) {
            AnimusSendBG("if (typeof ANIMUS === 'object') {ANIMUS.GUI.orientationChange("+Measuredwidth+","+Measuredheight+")}");
        }
    }

    /**
     * Loads the script immediately on the calling thread. It is used only from the drawer click
     * listener, which runs on the UI thread.
     */
    public void AnimusSend(String function) {
        String js= "javascript:"+function;
        appView.loadUrl(js);
    }

    /**
     * Posts the load to the WebView's thread, so the JavascriptInterface methods, which run on a
     * WebView background thread, can also use it.
     */
    public void AnimusSendBG(String function) {
    	final String JSFunc = function;
	    appView.getView().post(new Runnable() {
    		@Override
    		public void run() {
    			String js = "javascript:"+JSFunc;
    			appView.loadUrl(js);
    		}
    	});
    }

    // Remueve la notificación creada al recibir una alarma
    private void removeNotifications(){
        // Cancels the GCM notice, which uses id 1.
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(GcmIntentService.NOTIFICATION_ID);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Same file and mode that GcmIntentService reads, so a toggle written here reaches the
     * service.
     */
    private SharedPreferences getPreferences(Context context){
        return context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_MULTI_PROCESS);
    }

    private Boolean alertsDisabled() {
        final SharedPreferences prefs = getPreferences(cordovaInterface.getActivity());
        return prefs.getBoolean("alert_disabled", false);
    }

    /**
     * commit writes synchronously before returning.
     */
    private void setAlertStatus(Boolean state) {
        SharedPreferences prefs = getPreferences(cordovaInterface.getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("alert_disabled", state);
        editor.commit();
    }

    /**
     * Returns true when alerts are disabled, i.e. the stored alert_disabled value.
     */
    @JavascriptInterface
    public boolean checkNotifications(){
        return this.alertsDisabled();
    }

    @JavascriptInterface
    public void disableNotifications(String state){
        Log.i(TAG, "JS State: " + state);
        boolean boolState = false;

        if(state.equals("true")){
            boolState = true;
        }
        this.setAlertStatus(boolState);

    }

    /**
     * Builds a fresh list and adapter on the bridge thread and swaps the adapter in on the UI
     * thread. Later addNavOptions calls append to the new list.
     */
    @JavascriptInterface
    public void removeNavItems() {
    	drawerListView = (ListView) findViewById(R.id.left_drawer_child);
		listOpciones = new ArrayList<String>();
		Adaptador_Opciones  = new ArrayAdapter<String>(this,R.layout.drawer_listview_item,listOpciones);
		adaptadorSecciones = new Separador(this);
        runOnUiThread(new Runnable() {
            public void run() {
                drawerListView.setAdapter(Adaptador_Opciones);
            }
        });
    }

    @JavascriptInterface
    public void removeSplash() {
    }

    @JavascriptInterface
    public void nativeDebug(String message){
        if(animusDebugging){
            Log.v("AnimusJS", message );
        }
    }


    /**
     * The add and the notify both run on the UI thread, where the ListView reads the adapter.
     */
    @JavascriptInterface
    public void addNavOptions(final String Item) {
        runOnUiThread(new Runnable() {
            public void run() {
                 MainActivity.this.listOpciones.add( Item );
                 Adaptador_Opciones.notifyDataSetChanged();
            }
        });
    }

    @JavascriptInterface
    public void goToLocationConfig() {
    	startActivity( new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS) );
    }

    @JavascriptInterface
    public void goToConnectionConfig() {
    	startActivity( new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS) );
    }

    /**
     * Posts under id 1, replacing any GCM notice. SINGLE_TOP avoids a new activity instance when
     * MainActivity is on top, and auto-cancel clears the notice when tapped.
     */
    @SuppressWarnings("deprecation")
    @JavascriptInterface
    public void addStatusBarNotification(String title, String text) {

        if ( !alertsDisabled() ){
            mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            int icon = R.drawable.icon_white;
            CharSequence tickerText = getResources().getString(R.string.app_name);
            long when = System.currentTimeMillis();

            Notification notification = new Notification(icon, tickerText, when);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            Intent notifyIntent = new Intent(this, MainActivity.class);
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notification.setLatestEventInfo(this, title, text, PendingIntent.getActivity(this, 0, notifyIntent, 0));

            mNotificationManager.notify(NOTIFICATION_ID, notification);
        }

    }

    /**
     * Marks a progress notice active so lifecycle methods cancel it, and refreshes its text each
     * call. It is posted under id 2 only while in the foreground, and calls made in the background
     * are not reposted on resume.
     */
    @SuppressWarnings("deprecation")
    @JavascriptInterface
    public void addProgressNotification(String title, String text) {

        if ( !alertsDisabled() ){

            progressNot = true;
            if (firstTime) {
                mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                int icon = R.drawable.icon_white;
                CharSequence tickerText = getResources().getString(R.string.app_name);
                long when = System.currentTimeMillis();

                progressNotification = new Notification(icon, tickerText, when);
                progressNotification.flags |= Notification.FLAG_AUTO_CANCEL;

                firstTime = false;
            }

            Intent notifyIntent = new Intent(this, MainActivity.class);
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            progressNotification.setLatestEventInfo(this, title, text, PendingIntent.getActivity(this, 0, notifyIntent, 0));

            if(!onBackground){
                mNotificationManager.notify(2, progressNotification);
            }
        }

    }

    /**
     * Cancels id 2 without checking the alert preference.
     */
    @SuppressWarnings("deprecation")
    @JavascriptInterface
    public void closeProgressNotification() {
        // Id 2 is shared with notifyDownloaded, so this also clears a download notice. Clearing
        // progressNot stops the lifecycle cancels of id 2 until the next progress notice.
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2);
        progressNot = false;

    }

    /**
     * Posts under id 2, replacing any progress notice, and unlike addProgressNotification it posts
     * even while in the background.
     */
    @SuppressWarnings("deprecation")
    @JavascriptInterface
    public void notifyDownloaded(String title, String text) {

        if ( !alertsDisabled() ){
            mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            int icon = R.drawable.icon_white;
            CharSequence tickerText = getResources().getString(R.string.app_name);
            long when = System.currentTimeMillis();

            Notification notification = new Notification(icon, tickerText, when);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            Intent notifyIntent = new Intent(this, MainActivity.class);
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notification.setLatestEventInfo(this, title, text, PendingIntent.getActivity(this, 0, notifyIntent, 0));

            mNotificationManager.notify(2, notification);
        }

    }

    // Cancels the persistently displayed notification
    private void cancelNotification() {
        // NOTIFICATION_ID is 1, the same id as GCM message notifications.
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    @Deprecated
    @JavascriptInterface
    public void setItems(String locale) {
    }

    @Deprecated
    @JavascriptInterface
    public void openDrawer() {
    }

    /**
     * Returns the default locale's language code, e.g. "es".
     */
    @JavascriptInterface
    public String GetLocale() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Returns "1" or "0" as a string rather than a boolean.
     */
    @JavascriptInterface
    public String gpsEnabled() {
    	LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    	return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? "1" : "0";
    }

    /** The request code passed to the error dialog when asking for recovery */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Returns false both when a recovery dialog is shown and when the device cannot be recovered
     * and the activity finishes.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }

            return false;
        }

        return true;
    }

    @JavascriptInterface
    public void resizeApp() {
        this._resizeApp();
    }

    /**
     * Ends the whole process immediately.
     */
    @JavascriptInterface
    public void killApp() {
        System.exit(0);
    }

    /**
     * Writes to the same store that GcmIntentService fills, so the page sees pushed and local
     * notices together.
     */
    @JavascriptInterface
    public void insertNotification(String action, String title, String message, String content, String imageUrl){
        this.animusSQL.insertNotification(action, title, message, content, imageUrl);
    }

    @JavascriptInterface
    public String getAllNotifications(){
        return this.animusSQL.getAllNotifications();
    }

    @JavascriptInterface
    public String getNotification(int notificationId){
        return this.animusSQL.getNotification(notificationId);
    }

    @JavascriptInterface
    public void clearNotifications() {
        this.animusSQL.clearTable();
    }

    /**
     * Sends the clicked row's visible text as the navigation key inside single quotes, then closes
     * the drawer. It runs on the UI thread, so it uses AnimusSend directly.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            TextView c  = (TextView) view.findViewById(R.id.text1);
            String text = c.getText().toString();

            AnimusSend("if (typeof ANIMUS === 'object') {ANIMUS.GUI.navAction('"+ text +"')}");

            drawerLayout.closeDrawer(drawerLinear);
        }
    }


}

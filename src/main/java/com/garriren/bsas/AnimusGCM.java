/*
 * Wraps a GoogleCloudMessaging client for MainActivity. init stores the context and builds the
 * client, setCustomEventListener supplies the gcmResult, and startRegister starts a thread that
 * registers with the sender id from resources and calls the listener's sendUIRegister with the id
 * and the first Google account name. The listener must be set before startRegister, because the
 * thread calls it without a check. If registration fails, the failure is only logged and the
 * listener is never called.
 */
package com.garriren.bsas;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers the device with GCM and hands the registration id and the name of the device's Google
 * account to the listener. Until init runs (no Play Services), startRegister does nothing.
 */
public class AnimusGCM {
    static final String TAG = "Animus-GCM";

    private Activity activity;
    private Context context;
    private GoogleCloudMessaging gcm;
    private gcmResult listener;

    public void init(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
        this.gcm = GoogleCloudMessaging.getInstance(context);
    }

    public void setCustomEventListener(gcmResult listener) {
        this.listener = listener;
    }

    /** GCM's register call blocks, so it runs on a thread of its own. */
    public void startRegister() {
        if (gcm == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String regID = gcm.register(context.getString(R.string.gcm_sender_id));
                    listener.sendUIRegister(regID, userName());
                } catch (IOException e) {
                    Log.i(TAG, "GCM registration failed: " + e.getMessage());
                }
            }
        }).start();
    }

    private String userName() {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        // Gives the empty string when the device has no Google account. With several accounts, it
        // gives the first one the AccountManager lists.
        return accounts.length > 0 ? accounts[0].name : "";
    }
}

/*
 * Readdresses the received intent itself to GcmIntentService in this package, so the service gets
 * every extra the broadcast carried.
 */
package com.garriren.bsas;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands each GCM intent to GcmIntentService, holding a wake lock until the service releases it.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName service = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        startWakefulService(context, intent.setComponent(service));
    }
}

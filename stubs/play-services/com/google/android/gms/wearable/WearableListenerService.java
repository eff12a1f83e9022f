// Stand-in for Google Play Services' WearableListenerService (no registry here serves Play
// Services): a plain Service that PairedWatch hands the watch's messages to.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    /**
     * Always null, unlike Play Services.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}

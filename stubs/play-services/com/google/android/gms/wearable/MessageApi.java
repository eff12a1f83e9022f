// Stand-in for Google Play Services' MessageApi (no registry here serves Play Services):
// sendMessage hands the message to the stand-in's watch side, PairedWatch.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

public class MessageApi {
    MessageApi() {
    }

    /**
     * Returns void, unlike Play Services' PendingResult.
     */
    public void sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected");
        }
        PairedWatch.deliver(new MessageEvent(nodeId, path, data));
    }
}

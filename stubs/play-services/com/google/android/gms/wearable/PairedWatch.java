// Stand-in for the watch paired with the phone (no watch can be had here). send plays the watch
// sending a message to the phone's listener service; the phone's replies wait in the inbox, where
// getSourceNodeId gives the node the phone addressed, and getPath and getData the rest.
package com.google.android.gms.wearable;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class PairedWatch {
    private static final BlockingQueue<MessageEvent> inbox = new LinkedBlockingQueue<>();

    private PairedWatch() {
    }

    static void deliver(MessageEvent message) {
        inbox.add(message);
    }

    /**
     * Calls on the caller's thread, unlike Play Services' background thread.
     */
    public static void send(WearableListenerService phone, String fromNodeId, String path, byte[] data) {
        phone.onMessageReceived(new MessageEvent(fromNodeId, path, data));
    }

    /** The next message the phone sent to the watch, or null when there is none. */
    public static MessageEvent poll() {
        return inbox.poll();
    }
}

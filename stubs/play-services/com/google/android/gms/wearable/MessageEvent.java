// Stand-in for Google Play Services' MessageEvent (no registry here serves Play Services):
// one message between the phone and a watch node.
package com.google.android.gms.wearable;

/**
 * Lacks Play Services' getRequestId.
 */
public class MessageEvent {
    private final String nodeId;
    private final String path;
    private final byte[] data;

    public MessageEvent(String nodeId, String path, byte[] data) {
        this.nodeId = nodeId;
        this.path = path;
        this.data = data;
    }

    /** The node that sent it; in PairedWatch's inbox, the node it was sent to. */
    public String getSourceNodeId() {
        return nodeId;
    }

    public String getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }
}

// Stand-in for Google Play Services' Wearable entry point (no registry here serves Play Services).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {
    public static final Api API = new Api("Wearable.API");
    public static final MessageApi MessageApi = new MessageApi();

    private Wearable() {
    }
}

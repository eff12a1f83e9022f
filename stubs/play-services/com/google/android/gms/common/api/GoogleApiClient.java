// Stand-in for Google Play Services' GoogleApiClient (no registry here serves Play Services).
// The paired watch of this stand-in is always reachable, so a client built with an API connects.
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private final List<Api> apis;
    private boolean connected;

    private GoogleApiClient(List<Api> apis) {
        this.apis = apis;
    }

    /**
     * This stub connects whenever an API was added; the Play Services call can fail and returns a
     * ConnectionResult.
     */
    public void blockingConnect() {
        connected = !apis.isEmpty();
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static class Builder {
        private final List<Api> apis = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(apis);
        }
    }
}

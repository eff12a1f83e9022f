/*
 * Answers wearable messages on one request path with a semicolon-separated text reply to the
 * sending node on a reply path. The reply starts with true or false. A lone false means the
 * manager reported no network. True is followed by the current currency name and the last, low and
 * high prices from the manager's ticker info. One GoogleApiClient is built lazily, connected with
 * a blocking call and disconnected when the service is destroyed.
 */
package com.taltaza.exchanger;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

public class MessageListener extends WearableListenerService {
    /**
     * PATH identifiers.
     */
    private static final String REQUEST_UPDATED_STATS = "/request/stats";
    private static final String RECEIVE_UPDATED_STATS = "/receive/stats";

    /**
     * Main manager.
     */
    private final ExchangeManager exchangeManager = new ExchangeManager(this);

    /**
     * Google API client.
     */
    private GoogleApiClient apiClient;

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Messages on any other path get no reply.
        if (messageEvent.getPath().equals(REQUEST_UPDATED_STATS)) {
            if (apiClient == null) {
                // Built once per service instance; later requests reuse it and only connect again
                // if it is not connected.
                apiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
            }

            // Connect Google API client
            if (!apiClient.isConnected()) apiClient.blockingConnect();

            // Check connection
            if (apiClient.isConnected()) {

                // Check network connectivity
                if (!exchangeManager.networkConnected()) {
                    // The no-network reply is the single field "false;".
                    String message = Boolean.toString(false) + ";";
                    Wearable.MessageApi.sendMessage(apiClient, messageEvent.getSourceNodeId(), RECEIVE_UPDATED_STATS, message.getBytes());
                } else {
                    // Get ticker info
                    TickerInfo tickerInfo = exchangeManager.getTickerInfo();
                    // If the ticker info is null, no reply is sent at all, so the wearable
                    // receives neither true nor false for this request.
                    if (tickerInfo != null) {
                        // Fields in order are true, the currency name at the manager's current
                        // index, then last, low and high, each ending in a semicolon; with prices
                        // 10, 9 and 11 the tail reads ";10;9;11;".
                        String message = Boolean.toString(true) + ";";
                        message += exchangeManager.getCurrencyList()[exchangeManager.getCurrency()] + ";";
                        message += tickerInfo.lastPrice + ";";
                        message += tickerInfo.lowPrice + ";";
                        message += tickerInfo.highPrice + ";";
                        // getBytes uses the platform default charset, which the receiver has to
                        // decode with the same charset.
                        Wearable.MessageApi.sendMessage(apiClient, messageEvent.getSourceNodeId(), RECEIVE_UPDATED_STATS, message.getBytes());
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Disconnect Google API client
        if (apiClient != null) apiClient.disconnect();
        // The client is disconnected before the service finishes being destroyed.
        super.onDestroy();
    }
}

/*
 * Tests the Wear message listener: a message is sent to it through PairedWatch, and its reply, if
 * any, is polled from the same queue. A stats request gets the BTC-E ticker. Other paths and pairs
 * without a ticker get nothing, and no network gets false.
 */
package com.taltaza.exchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PairedWatch;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageListenerTest {
    private MessageListener listener;

    @Before
    public void start() throws Exception {
        Screen.market();
        while (PairedWatch.poll() != null) {
            // drop replies left from an earlier test
        }
        listener = Robolectric.setupService(MessageListener.class);
    }

    @Test
    public void statsRequestGetsTicker() {
        PairedWatch.send(listener, "watch-1", "/request/stats", new byte[0]);

        MessageEvent reply = PairedWatch.poll();
        assertEquals("watch-1", reply.getSourceNodeId());
        assertEquals("/receive/stats", reply.getPath());
        // Each field ends with a semicolon: the network flag, the pair, then last, low and high at
        // two decimals from Screen.market's btc_usd trades.
        assertEquals("true;BTC/USD;$612.50;$600.00;$620.00;", new String(reply.getData(), StandardCharsets.UTF_8));
    }

    @Test
    public void repliesFalseOfflineAndNothingForOtherPathsOrNoTicker() {
        PairedWatch.send(listener, "watch-1", "/request/other", new byte[0]);
        assertNull(PairedWatch.poll());

        Screen.preferences().edit().putInt("BTCE_Currency", 7).commit();
        PairedWatch.send(listener, "watch-1", "/request/stats", new byte[0]);
        // Pair 7 has no market on the server, so there is no ticker and no reply.
        assertNull(PairedWatch.poll());

        Screen.goOffline();
        PairedWatch.send(listener, "watch-1", "/request/stats", new byte[0]);
        // Offline, the reply carries only the false flag.
        assertEquals("false;", new String(PairedWatch.poll().getData(), StandardCharsets.UTF_8));
    }
}

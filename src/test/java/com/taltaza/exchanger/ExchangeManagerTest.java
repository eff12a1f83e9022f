/*
 * Tests ExchangeManager against the exchange server the tests fill. The manager picks an exchange
 * and a pair by index, downloads that pair's market and writes it into an activity's views, or
 * returns the ticker on request. The first test fills MtGox-named pairs, refreshes, reads the
 * formatted texts and rows, then switches pair and checks again. The other two tests check the
 * null ticker case and that each exchange remembers its own pair index.
 */
package com.taltaza.exchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import exchange.ExchangeServer;

@RunWith(RobolectricTestRunner.class)
public class ExchangeManagerTest {

    @Test
    public void mtGoxShowsItsMarket() throws Exception {
        // Screen.market clears the server and fills btc_usd and ltc_btc; the entries added here go
        // under the separate key BTCUSD, so only they reach exchange 1.
        ExchangeServer server = Screen.market();
        server.order("BTCUSD", "ask", 615, 0.5);
        server.order("BTCUSD", "bid", 610, 2);
        server.trade("BTCUSD", "bid", 600, 1);
        server.trade("BTCUSD", "ask", 612.5, 0.2);
        Activity activity = Screen.open();

        ExchangeManager manager = new ExchangeManager(activity);
        manager.setExchange(1);
        manager.setCurrency(0);
        manager.updateData();
        Screen.settle();

        // Last 612.5 is the last trade given, and low and high are the min and max of 600 and
        // 612.5; the five decimals match the server's MtGox display form.
        assertEquals("Last: $612.50000", Screen.text(activity, R.id.last_price));
        assertEquals("Low: $600.00000", Screen.text(activity, R.id.lowest_price));
        assertEquals("High: $612.50000", Screen.text(activity, R.id.highest_price));
        assertEquals(List.of("615.000 0.500 307.500"), Screen.rows(activity, R.id.sell_orders));
        assertEquals(List.of("610.000 2.000 1220.000"), Screen.rows(activity, R.id.buy_orders));
        // Trades come newest first and an ask shows as Sell: 612.5 × 0.2 = 122.5.
        assertEquals(List.of("Sell 612.500 0.200 122.500", "Buy 600.000 1.000 600.000"), Screen.rows(activity, R.id.trades));

        server.trade("BTCEUR", "bid", 450, 1);
        manager.setCurrency(2);
        manager.updateData();
        Screen.settle();
        // The dollar sign stays for a euro pair because the server formats every display string
        // with $.
        assertEquals("Last: $450.00000", Screen.text(activity, R.id.last_price));
        assertEquals(List.of("Buy 450.000 1.000 450.000"), Screen.rows(activity, R.id.trades));
    }

    @Test
    public void tickerWithoutPricesGivesNull() throws Exception {
        ExchangeServer server = ExchangeServer.get();
        server.clear();
        server.order("btc_usd", "ask", 615, 0.5);

        // With an order but no trade the ticker has no prices, and getTickerInfo gives null rather
        // than failing.
        assertNull(new ExchangeManager(context()).getTickerInfo());
    }

    @Test
    public void eachExchangeKeepsItsOwnPair() {
        ExchangeManager manager = new ExchangeManager(context());
        manager.setExchange(0);
        manager.setCurrency(5);
        manager.setExchange(1);
        manager.setCurrency(2);

        assertEquals(2, manager.getCurrency());
        // Switching back to exchange 0 restores its pair 5, so setCurrency keeps one index per
        // exchange.
        manager.setExchange(0);
        assertEquals(5, manager.getCurrency());
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}

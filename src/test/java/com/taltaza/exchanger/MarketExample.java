package com.taltaza.exchanger;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PairedWatch;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (not a test): `mvn test -Dtest=MarketExample`. Gives the exchange stand-in a
 * small market for two pairs, launches MainActivity as Robolectric does and prints what the
 * screen shows, then switches the currency Spinner to the other pair and prints again. Last, it
 * plays the watch: asks the Wear listener for the stats and prints the reply.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketExample {

    @Test
    public void run() throws Exception {
        Screen.market();
        MainActivity activity = Screen.open();
        print(activity);

        Spinner currency = (Spinner) activity.findViewById(R.id.action_currency);
        // Index 3 on exchange 0 is LTC/BTC.
        currency.setSelection(3);
        Screen.settle();
        print(activity);

        // The watch's part: it asks the phone's Wear listener for the stats.
        MessageListener listener = Robolectric.setupService(MessageListener.class);
        // Empty payload; "/request/stats" is the path the listener answers.
        PairedWatch.send(listener, "watch", "/request/stats", new byte[0]);
        // The reply the listener sent back, or null when it sent none.
        MessageEvent reply = PairedWatch.poll();
        System.out.println("Watch got on " + reply.getPath() + ": " + new String(reply.getData(), StandardCharsets.UTF_8));
    }

    private static void print(MainActivity activity) {
        // The renderer's part: Robolectric's WebView runs no script, so when the app reads the
        // page's chart_div after 10 s, answer with that div's markup as a browser would.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        WebView chart = (WebView) activity.findViewById(R.id.chart);
        String page = shadowOf(chart).getLastLoadDataWithBaseURL().data;
        // Keeps only the inner text of chart_div; (?s) lets . cross newlines. If the div is
        // absent, replaceAll leaves the whole page.
        String chartDiv = page.replaceAll("(?s).*<div id=\"chart_div\">(.*?)</div>.*", "$1");
        // evaluateJavascript hands back a JSON string, so quote it: "\"600.00000000 620.00000000
        // 612.50000000\"".
        shadowOf(chart).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(chartDiv));
        // One more second lets the app swap the chart in before it is printed.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println("== " + ((Spinner) activity.findViewById(R.id.action_currency)).getSelectedItem() + " ==");
        System.out.println(Screen.text(activity, R.id.last_price));
        System.out.println(Screen.text(activity, R.id.lowest_price));
        System.out.println(Screen.text(activity, R.id.highest_price));
        System.out.println("Chart: " + (chart.getVisibility() == View.VISIBLE ? "shown: " + chartDiv : "loading"));
        // For example "BTC/USD": the sell header's amount and value currencies.
        String pair = Screen.text(activity, R.id.header_sell_amount) + "/" + Screen.text(activity, R.id.header_sell_value);
        System.out.println("Sell orders (price, amount, total in " + pair + "):");
        Screen.rows(activity, R.id.sell_orders).forEach(row -> System.out.println("  " + row));
        System.out.println("Buy orders:");
        Screen.rows(activity, R.id.buy_orders).forEach(row -> System.out.println("  " + row));
        System.out.println("Trades (type, price, amount, total):");
        Screen.rows(activity, R.id.trades).forEach(row -> System.out.println("  " + row));
    }
}

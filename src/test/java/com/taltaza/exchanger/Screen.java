package com.taltaza.exchanger;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import exchange.ExchangeServer;

/** Reads what the market screen shows; sets the market, settings and network the app finds. */
final class Screen {
    private Screen() {
    }

    /** Two BTC-E pairs: btc_usd (last 612.50, low 600, high 620) and ltc_btc. */
    static ExchangeServer market() throws Exception {
        ExchangeServer server = ExchangeServer.get();
        // This also resets any delay slow() set in an earlier test, since one server serves the
        // whole JVM.
        server.clear();
        server.order("btc_usd", "ask", 615, 0.5);
        server.order("btc_usd", "ask", 613, 1.2);
        server.order("btc_usd", "bid", 610, 2);
        server.order("btc_usd", "bid", 611, 0.25);
        server.trade("btc_usd", "bid", 600, 1);
        server.trade("btc_usd", "ask", 620, 0.5);
        server.trade("btc_usd", "bid", 612.5, 0.2);
        server.order("ltc_btc", "ask", 0.0251, 10);
        server.order("ltc_btc", "bid", 0.0249, 5);
        server.trade("ltc_btc", "ask", 0.025, 4);
        return server;
    }

    /** Opens the market screen and waits until its first refresh is shown. */
    static MainActivity open() throws InterruptedException {
        // setup() runs create, start and resume, which starts the first refresh.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Runs the main thread until the refreshes' downloads, made on the thread pool, are shown. */
    static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Leaves only when no pool thread is busy and the main looper has nothing queued; results
        // a download posts during the sleep are then run on the next pass.
        do {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        } while (pool.getActiveCount() > 0 || !shadowOf(getMainLooper()).isIdle());
    }

    static SharedPreferences preferences() {
        // The same file the tests seed and read back for the app's settings.
        return RuntimeEnvironment.getApplication().getSharedPreferences("common", Context.MODE_PRIVATE);
    }

    /** Leaves the device with no active network. */
    static void goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the app sees no connectivity, until the next test resets
        // Robolectric.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Each row of a list as its cells' texts joined by spaces. */
    static List<String> rows(Activity activity, int id) {
        List<String> rows = new ArrayList<>();
        // A list with no rows gives an empty list.
        ViewGroup list = (ViewGroup) activity.findViewById(id);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            StringBuilder cells = new StringBuilder();
            for (int j = 0; j < row.getChildCount(); j++) {
                // No space before the first cell: "Sell", "612.500", "0.200", "122.500" gives
                // "Sell 612.500 0.200 122.500".
                cells.append(j == 0 ? "" : " ").append(((TextView) row.getChildAt(j)).getText());
            }
            rows.add(cells.toString());
        }
        return rows;
    }
}

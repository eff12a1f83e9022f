/*
 * Drives MainActivity through Robolectric against the exchange server that Screen.market fills
 * before each test. The tests cover the start state of the action bar and currency spinner, saving
 * a chosen pair and showing its market, and the chart page with its delayed readiness check. They
 * also cover timed refreshes and the interval dialog, the history toggle, the offline dialog,
 * recreation, and a pair the server lacks. The preferences BTCE_Currency, Update_Interval and
 * Show_History carry state from one activity to the next.
 */
package com.taltaza.exchanger;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.NumberPicker;
import android.widget.Spinner;

import java.time.Duration;
import java.util.List;

import exchange.ExchangeServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void giveMarket() throws Exception {
        Screen.market();
    }

    @Test
    public void startShowsExchangesAndSavedPair() throws Exception {
        // Index 3 of the currency spinner is LTC/BTC; the activity reads this preference when it
        // starts.
        Screen.preferences().edit().putInt("BTCE_Currency", 3).commit();
        MainActivity activity = Screen.open();

        ActionBar actionBar = activity.getActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, actionBar.getNavigationMode());
        assertEquals(1, actionBar.getNavigationItemCount());
        assertEquals("BTC-E", navigationSpinner(activity.getWindow().getDecorView()).getSelectedItem());
        Spinner currency = (Spinner) activity.findViewById(R.id.action_currency);
        // The spinner lists 18 pairs, while the server holds markets for only two of them.
        assertEquals(18, currency.getCount());
        assertEquals(3, currency.getSelectedItemPosition());
        assertEquals("LTC/BTC", currency.getSelectedItem());
    }

    @Test
    public void choosingPairSavesItAndShowsItsMarket() throws Exception {
        Screen.preferences().edit().putInt("BTCE_Currency", 3).commit();
        MainActivity activity = Screen.open();
        // The saved pair has one trade: ask 0.025 × 4 = 0.100, shown with three decimals as Sell.
        assertEquals(List.of("Sell 0.025 4.000 0.100"), Screen.rows(activity, R.id.trades));

        ((Spinner) activity.findViewById(R.id.action_currency)).setSelection(0);
        Screen.settle();

        // Choosing a pair writes its index, so the next start opens on it.
        assertEquals(0, Screen.preferences().getInt("BTCE_Currency", -1));
        // BTC-E ticker values show two decimals: last 612.50 is the last trade given, and low and
        // high are the min and max over 600, 620 and 612.5.
        assertEquals("Last: $612.50", Screen.text(activity, R.id.last_price));
        assertEquals("Low: $600.00", Screen.text(activity, R.id.lowest_price));
        assertEquals("High: $620.00", Screen.text(activity, R.id.highest_price));
        // Asks come cheapest first with price × amount totals, e.g. 613 × 1.2 = 735.6; bids come
        // dearest first, e.g. 611 × 0.25 = 152.75.
        assertEquals(List.of("613.000 1.200 735.600", "615.000 0.500 307.500"), Screen.rows(activity, R.id.sell_orders));
        assertEquals(List.of("611.000 0.250 152.750", "610.000 2.000 1220.000"), Screen.rows(activity, R.id.buy_orders));
        // Trades come newest first, with bids shown as Buy and asks as Sell.
        assertEquals(List.of("Buy 612.500 0.200 122.500", "Sell 620.000 0.500 310.000", "Buy 600.000 1.000 600.000"),
                Screen.rows(activity, R.id.trades));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sell_header).getVisibility());
        // The headers name the pair's base currency for amounts and its quote currency for values.
        assertEquals("BTC", Screen.text(activity, R.id.header_sell_amount));
        assertEquals("USD", Screen.text(activity, R.id.header_buy_value));
        assertEquals("USD", Screen.text(activity, R.id.header_trades_value));
    }

    @Test
    public void chartShowsOnlyOnceChartDivIsRead() throws Exception {
        MainActivity activity = Screen.open();
        WebView chart = (WebView) activity.findViewById(R.id.chart);
        View loading = activity.findViewById(R.id.chart_loading);
        // The page is loaded as data with the BTC-E exchange page as base URL, and its chart_div
        // holds the trade prices in the order given.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(chart).getLastLoadDataWithBaseURL();
        assertEquals("https://btc-e.com/exchange/btc_usd", page.baseUrl);
        String chartDiv = "<div id=\"chart_div\">600.00000000 620.00000000 612.50000000</div>";
        assertTrue(page.data, page.data.contains(chartDiv));

        // After 10 seconds the activity asks the WebView for chart_div's inner HTML.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("document.getElementById('chart_div').innerHTML;", shadowOf(chart).getLastEvaluatedJavascript());
        ValueCallback<String> renderer = shadowOf(chart).getLastEvaluatedJavascriptCallback();
        // Robolectric's WebView runs no script, so the test answers the callback itself; an empty
        // JSON string keeps the chart hidden behind the loading view.
        renderer.onReceiveValue("\"\"");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, chart.getVisibility());
        assertEquals(View.VISIBLE, loading.getVisibility());

        // Any content in the div reveals the chart and hides the loading view within half a
        // second.
        renderer.onReceiveValue("\"600.00000000 620.00000000 612.50000000\"");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, chart.getVisibility());
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void refreshesEveryIntervalThatTheDialogSets() throws Exception {
        MainActivity activity = Screen.open();
        // A trade added after the first refresh is not shown until the 60-second interval passes,
        // so at 59 s the first three trades remain.
        ExchangeServer.get().trade("btc_usd", "ask", 625, 0.1);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(3, Screen.rows(activity, R.id.trades).size());
        // Over a slow network the refresh due now waits for its answers off the main thread.
        ExchangeServer.get().slow(500);
        // Idling across the 60 s mark must return in under 500 ms even though every answer waits
        // 500 ms, which holds only if the downloads run off the main looper.
        long start = System.nanoTime();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(System.nanoTime() - start < 500_000_000L);
        Screen.settle();
        // The new ask is the newest trade: 625 × 0.1 = 62.5, and it becomes the last price.
        assertEquals("Sell 625.000 0.100 62.500", Screen.rows(activity, R.id.trades).get(0));
        assertEquals("Last: $625.00", Screen.text(activity, R.id.last_price));

        NumberPicker picker = openIntervalDialog(activity);
        // The picker allows 30 to 90 seconds and opens on the current 60.
        assertEquals(30, picker.getMinValue());
        assertEquals(90, picker.getMaxValue());
        assertEquals(60, picker.getValue());
        picker.setValue(45);
        // The positive button stores the picked 45 under Update_Interval.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(45, Screen.preferences().getInt("Update_Interval", -1));

        picker = openIntervalDialog(activity);
        // Reopening starts from the saved 45; the negative button drops the 80 and leaves the
        // stored value.
        assertEquals(45, picker.getValue());
        picker.setValue(80);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(45, Screen.preferences().getInt("Update_Interval", -1));
    }

    @Test
    public void showHistoryTogglesChartAndIsRemembered() throws Exception {
        MainActivity activity = Screen.open();
        // The chart shows by default, and the menu item hides it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chart_container).getVisibility());
        clickMenu(activity, R.id.action_show_history);
        assertEquals(View.GONE, activity.findViewById(R.id.chart_container).getVisibility());

        // A new activity starts with the stored state, and showing the chart again stores
        // Show_History as true.
        MainActivity next = Screen.open();
        assertEquals(View.GONE, next.findViewById(R.id.chart_container).getVisibility());
        clickMenu(next, R.id.action_show_history);
        assertEquals(View.VISIBLE, next.findViewById(R.id.chart_container).getVisibility());
        assertTrue(Screen.preferences().getBoolean("Show_History", false));
    }

    @Test
    public void noNetworkAsksForItAndOkCloses() throws Exception {
        // With no active network the activity opens a dialog on start, and its positive button
        // finishes the activity.
        Screen.goOffline();
        MainActivity activity = Screen.open();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Network access required", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreatedActivityKeepsExchangeAndPair() throws Exception {
        Screen.preferences().edit().putInt("BTCE_Currency", 3).commit();
        // setup runs the activity to resumed, and recreate destroys and rebuilds it as on a
        // configuration change. The new instance must keep exchange 0 and the saved pair, and
        // reload its trades.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.recreate();
        Screen.settle();

        MainActivity activity = controller.get();
        assertEquals(0, activity.getActionBar().getSelectedNavigationIndex());
        assertEquals("LTC/BTC", ((Spinner) activity.findViewById(R.id.action_currency)).getSelectedItem());
        assertEquals(List.of("Sell 0.025 4.000 0.100"), Screen.rows(activity, R.id.trades));
    }

    @Test
    public void pairTheServerLacksLeavesScreenEmpty() throws Exception {
        // Index 7 is neither btc_usd nor ltc_btc, so every request for it gets a 404 and the
        // screen shows no price, no rows and no trades header.
        Screen.preferences().edit().putInt("BTCE_Currency", 7).commit();
        MainActivity activity = Screen.open();

        assertEquals("", Screen.text(activity, R.id.last_price));
        assertEquals(List.of(), Screen.rows(activity, R.id.sell_orders));
        assertEquals(List.of(), Screen.rows(activity, R.id.trades));
        assertEquals(View.GONE, activity.findViewById(R.id.trades_header).getVisibility());
    }

    private static void clickMenu(Activity activity, int id) {
        // Runs an options-menu item through the window as if the user had picked it.
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
    }

    private static NumberPicker openIntervalDialog(Activity activity) {
        clickMenu(activity, R.id.action_set_update_interval);
        // The interval dialog's view is the NumberPicker itself.
        return (NumberPicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    /** The action bar's exchange dropdown: the spinner that is not the currency one. */
    private static Spinner navigationSpinner(View view) {
        // Searches depth-first and returns the first spinner other than the currency one, or null
        // when the subtree has none.
        if (view instanceof Spinner && view.getId() != R.id.action_currency) {
            return (Spinner) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Spinner found = navigationSpinner(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

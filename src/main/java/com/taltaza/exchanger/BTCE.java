/*
 * Turns the JSON and HTML downloaded for the BTCE class's markets into text and views on an
 * Activity. ExchangeManager fills this class's URL templates with the selected pair's path
 * component and downloads them. It passes the ticker JSON to getTickerInfo, then hands the parsed
 * ticker and the raw chart, depth and trades bodies to the update methods on the main thread. The
 * selected pair is exchangeManager.getCurrency(), an index into currencyPairs that the headers and
 * the chart base URL share. Without an Activity every update method returns at once, while
 * getTickerInfo still parses.
 */
package com.taltaza.exchanger;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The chart, depth and trades methods each catch and log their own exceptions, so a bad body for
 * one section still lets the others draw.
 */
public class BTCE extends Exchange {

    /**
     * Read at each update for the selected pair index, the same index the manager used to build
     * the URLs, so headers match the data being drawn.
     */
    private final ExchangeManager exchangeManager;

    /**
     * With no Activity, context stays null: parsing works and drawing is skipped.
     */
    public BTCE(ExchangeManager exchangeManager) {
        this(exchangeManager, null);
    }

    public BTCE(ExchangeManager exchangeManager, Activity context) {
        this.exchangeManager = exchangeManager;
        this.context = context;
        // Order matters: a pair's position here is the currency index stored in preferences, so
        // index 0, the default, is BTC/USD with path component btc_usd. Reordering or inserting
        // pairs shifts what saved indexes mean.
        currencyPairs = new CurrencyPair[]{new CurrencyPair("BTC", "USD", "btc_usd"),
                new CurrencyPair("BTC", "RUR", "btc_rur"),
                new CurrencyPair("BTC", "EUR", "btc_eur"),
                new CurrencyPair("LTC", "BTC", "ltc_btc"),
                new CurrencyPair("LTC", "USD", "ltc_usd"),
                new CurrencyPair("LTC", "RUR", "ltc_rur"),
                new CurrencyPair("LTC", "EUR", "ltc_eur"),
                new CurrencyPair("NMC", "BTC", "nmc_btc"),
                new CurrencyPair("NMC", "USD", "nmc_usd"),
                new CurrencyPair("NVC", "BTC", "nvc_btc"),
                new CurrencyPair("NVC", "USD", "nvc_usd"),
                new CurrencyPair("USD", "RUR", "usd_rur"),
                new CurrencyPair("EUR", "USD", "eur_usd"),
                new CurrencyPair("TRC", "BTC", "trc_btc"),
                new CurrencyPair("PPC", "BTC", "ppc_btc"),
                new CurrencyPair("PPC", "USD", "ppc_usd"),
                new CurrencyPair("FTC", "BTC", "ftc_btc"),
                new CurrencyPair("XPM", "BTC", "xpm_btc")};
        // Each template has one %s that String.format fills with the pair's path component, such
        // as btc_usd.
        chartURL = "https://btc-e.com/exchange/%s";
        tickerURL = "https://btc-e.com/api/2/%s/ticker";
        depthURL = "https://btc-e.com/api/2/%s/depth";
        tradesURL = "https://btc-e.com/api/2/%s/trades";
    }

    /**
     * Expects an object whose ticker member holds numeric last, low and high. Any failure,
     * including the empty body of a failed download or a top-level array, is logged and gives
     * null.
     */
    @Override
    public TickerInfo getTickerInfo(String data) {
        TickerInfo tickerInfo;
        try {
            JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();
            JSONObject tickerJSON = jsonObject.getJSONObject("ticker");
            tickerInfo = new TickerInfo();
            // The $ in the pattern is a literal prefix and the rest rounds to two decimals, so
            // 612.5 becomes $612.50 and 0.0412 becomes $0.04.
            tickerInfo.lastPrice = new DecimalFormat("$#0.00").format(tickerJSON.getDouble("last"));
            tickerInfo.lowPrice = new DecimalFormat("$#0.00").format(tickerJSON.getDouble("low"));
            tickerInfo.highPrice = new DecimalFormat("$#0.00").format(tickerJSON.getDouble("high"));
        } catch (Exception e) {
            Log.e(toString(), e.getMessage());
            tickerInfo = null;
        }
        return tickerInfo;
    }

    @Override
    public void updateTicker(TickerInfo tickerInfo) {
        // A null ticker, as after a failed download, leaves the previous text in place; each label
        // is its string resource followed by the formatted value.
        if (context != null && tickerInfo != null) {
            ((TextView) context.findViewById(R.id.last_price)).setText(context.getString(R.string.last_price) + tickerInfo.lastPrice);
            ((TextView) context.findViewById(R.id.lowest_price)).setText(context.getString(R.string.lowest_price) + tickerInfo.lowPrice);
            ((TextView) context.findViewById(R.id.highest_price)).setText(context.getString(R.string.highest_price) + tickerInfo.highPrice);
        }
    }

    /**
     * Hides the WebView behind the loading message, loads the page, then waits and replaces the
     * page with only the rendered chart before showing it.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void updateChart(String data) {
        if (context != null) {
            try {
                final WebView chart = (WebView) context.findViewById(R.id.chart);
                final TextView loadingMessage = (TextView) context.findViewById(R.id.chart_loading);
                chart.setVisibility(View.GONE);
                loadingMessage.setVisibility(View.VISIBLE);
                chart.getSettings().setJavaScriptEnabled(true);
                // The data is the HTML of the exchange page. Its scripts need JavaScript on to
                // render the chart into chart_div, and the page's own URL as base to load.
                chart.loadDataWithBaseURL(String.format(chartURL, getCurrencyUrlComponent(exchangeManager.getCurrency())), data, "text/html", null, null);
                // evaluateJavascript exists from API 19; on older devices the chart stays hidden
                // and the loading message stays shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The Handler binds to this thread's looper, which is the main thread because
                    // the manager posts the update there. The 10000 ms wait gives the page's
                    // scripts time to draw the chart.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The callback receives the result JSON-encoded, so an empty div
                            // arrives as two quote marks and a missing one as null.
                            chart.evaluateJavascript("document.getElementById('chart_div').innerHTML;", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(final String value) {
                                    // If the chart isn't drawn yet nothing changes, and the
                                    // loading message stays until the next refresh reloads the
                                    // page.
                                    if (!value.equals("\"\"") && !value.equals("null")) {
                                        // The value is already a quoted JavaScript string literal,
                                        // so appending it assigns the chart markup as the whole
                                        // document.
                                        chart.evaluateJavascript("document.documentElement.innerHTML = " + value, null);
                                        // A further 500 ms lets the replaced document lay out
                                        // before it is made visible.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                chart.setVisibility(View.VISIBLE);
                                                loadingMessage.setVisibility(View.GONE);
                                            }
                                        }, 500);
                                    }
                                }
                            });
                        }
                    }, 10000);
                }
            } catch (Exception e) {
                Log.e(toString(), e.getMessage());
            }
        }
    }

    /**
     * Expects an object with asks and bids arrays whose entries are [price, amount]; asks fill the
     * sell list and bids the buy list.
     */
    @Override
    public void updateDepth(String data) {
        if (context != null) {
            try {

                // The same text is parsed twice, once for each array.
                JSONArray sellOrders = ((JSONObject)
                        new JSONTokener(data).nextValue()).getJSONArray("asks");
                JSONArray buyOrders = ((JSONObject)
                        new JSONTokener(data).nextValue()).getJSONArray("bids");
                LinearLayout sellContainer = (LinearLayout) context.findViewById(R.id.sell_orders);
                LinearLayout buyContainer = (LinearLayout) context.findViewById(R.id.buy_orders);
                // Parsing happens before this, so a failed or empty body leaves the previous rows;
                // once both arrays are parsed, each refresh replaces the rows rather than
                // appending to them.
                sellContainer.removeAllViews();
                buyContainer.removeAllViews();
                // Each row spans the container's width.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Width 0 with weight 1 gives each of a row's three cells an equal third of the
                // row; this one object is shared by all cells.
                LinearLayout.LayoutParams viewLayoutParams = new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1.0f);
                //print sell orders
                context.findViewById(R.id.sell_header).setVisibility(View.VISIBLE);
                ((TextView) context.findViewById(R.id.header_sell_amount)).setText(currencyPairs[exchangeManager.getCurrency()].getPrimaryCurrency());
                ((TextView) context.findViewById(R.id.header_sell_value)).setText(currencyPairs[exchangeManager.getCurrency()].getSecondaryCurrency());
                // For an entry [612.5, 0.2] the row reads 612.500, 0.200 and 122.500, the total
                // being price times amount at three decimals. A malformed entry throws out of the
                // loop, keeping the rows added before it and leaving the already cleared buy list
                // empty.
                for (int i = 0; i < sellOrders.length(); i++) {
                    LinearLayout ordersLayout = new LinearLayout(context);
                    ordersLayout.setOrientation(LinearLayout.HORIZONTAL);
                    //price
                    TextView priceTextView = new TextView(context);
                    priceTextView.setText(new DecimalFormat("#0.000").format(sellOrders.getJSONArray(i).getDouble(0)));
                    priceTextView.setGravity(Gravity.LEFT);
                    ordersLayout.addView(priceTextView, viewLayoutParams);
                    //amount
                    TextView amountTextView = new TextView(context);
                    amountTextView.setText(new DecimalFormat("#0.000").format(sellOrders.getJSONArray(i).getDouble(1)));
                    amountTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                    ordersLayout.addView(amountTextView, viewLayoutParams);
                    //value
                    TextView totalTextView = new TextView(context);
                    totalTextView.setText(new DecimalFormat("#0.000").format(sellOrders.getJSONArray(i).getDouble(0) * sellOrders.getJSONArray(i).getDouble(1))); // price * amount
                    totalTextView.setGravity(Gravity.RIGHT);
                    ordersLayout.addView(totalTextView, viewLayoutParams);
                    sellContainer.addView(ordersLayout, layoutParams);
                }
                //print buy orders
                context.findViewById(R.id.buy_header).setVisibility(View.VISIBLE);
                ((TextView) context.findViewById(R.id.header_buy_amount)).setText(currencyPairs[exchangeManager.getCurrency()].getPrimaryCurrency());
                ((TextView) context.findViewById(R.id.header_buy_value)).setText(currencyPairs[exchangeManager.getCurrency()].getSecondaryCurrency());
                // Same three-column layout as the sell rows, drawn from bids.
                for (int i = 0; i < buyOrders.length(); i++) {
                    LinearLayout ordersLayout = new LinearLayout(context);
                    ordersLayout.setOrientation(LinearLayout.HORIZONTAL);
                    //price
                    TextView priceTextView = new TextView(context);
                    priceTextView.setText(new DecimalFormat("#0.000").format(buyOrders.getJSONArray(i).getDouble(0)));
                    priceTextView.setGravity(Gravity.LEFT);
                    ordersLayout.addView(priceTextView, viewLayoutParams);
                    //amount
                    TextView amountTextView = new TextView(context);
                    amountTextView.setText(new DecimalFormat("#0.000").format(buyOrders.getJSONArray(i).getDouble(1)));
                    amountTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                    ordersLayout.addView(amountTextView, viewLayoutParams);
                    //value
                    TextView totalTextView = new TextView(context);
                    totalTextView.setText(new DecimalFormat("#0.000").format(buyOrders.getJSONArray(i).getDouble(0) * buyOrders.getJSONArray(i).getDouble(1))); // price * amount
                    totalTextView.setGravity(Gravity.RIGHT);
                    ordersLayout.addView(totalTextView, viewLayoutParams);
                    buyContainer.addView(ordersLayout, layoutParams);
                }
            } catch (Exception e) {
                // Logs and gives up; whatever rows were added before the failure stay on screen.
                Log.e(toString(), e.getMessage());
            }
        }
    }

    /**
     * Expects an array of objects with trade_type, price and amount, and draws one four-cell row
     * per trade in the array's order.
     */
    @Override
    public void updateTrades(String data) {
        if (context != null) {
            try {
                // A non-array body, such as the empty string of a failed download, throws before
                // the list is cleared, so the previous trades stay shown.
                JSONArray trades = (JSONArray) new JSONTokener(data).nextValue();
                LinearLayout recentTrades = (LinearLayout) context.findViewById(R.id.trades);
                recentTrades.removeAllViews();
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams viewLayoutParams = new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1.0f);
                //print trades
                ((TextView) context.findViewById(R.id.header_trades_amount)).setText(currencyPairs[exchangeManager.getCurrency()].getPrimaryCurrency());
                ((TextView) context.findViewById(R.id.header_trades_value)).setText(currencyPairs[exchangeManager.getCurrency()].getSecondaryCurrency());
                context.findViewById(R.id.trades_header).setVisibility(View.VISIBLE);
                for (int i = 0; i < trades.length(); i++) {
                    LinearLayout ordersLayout = new LinearLayout(context);
                    ordersLayout.setOrientation(LinearLayout.HORIZONTAL);
                    //type
                    TextView buyOrSellTextView = new TextView(context);
                    // ask in any letter case shows the sell string and any other type the buy
                    // string; setText is given the resource id.
                    buyOrSellTextView.setText(trades.getJSONObject(i).getString("trade_type").equalsIgnoreCase("ask") ? R.string.sell : R.string.buy);
                    buyOrSellTextView.setGravity(Gravity.LEFT);
                    ordersLayout.addView(buyOrSellTextView, viewLayoutParams);
                    //price
                    TextView valueTextView = new TextView(context);
                    valueTextView.setText(new DecimalFormat("#0.000").format(trades.getJSONObject(i).getDouble("price")));
                    valueTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                    ordersLayout.addView(valueTextView, viewLayoutParams);
                    //amount
                    TextView amountTextView = new TextView(context);
                    amountTextView.setText(new DecimalFormat("#0.000").format(trades.getJSONObject(i).getDouble("amount")));
                    amountTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                    ordersLayout.addView(amountTextView, viewLayoutParams);
                    //total
                    TextView totalTextView = new TextView(context);
                    // Total is price times amount; price 612.5 and amount 0.2 give 122.500.
                    totalTextView.setText(new DecimalFormat("#0.000").format(trades.getJSONObject(i).getDouble("price") * trades.getJSONObject(i).getDouble("amount")));
                    totalTextView.setGravity(Gravity.RIGHT);
                    ordersLayout.addView(totalTextView, viewLayoutParams);
                    recentTrades.addView(ordersLayout, layoutParams);
                }
            } catch (Exception e) {
                Log.e(toString(), e.getMessage());
            }
        }
    }
}

/*
 * An Exchange subclass that fills the inherited currency-pair table and URL templates, turns a
 * JSON ticker response into a TickerInfo, and draws depth and trade responses as rows of TextViews
 * in the activity's layouts. Drawing needs an Activity. The one-argument constructor leaves
 * context null, so an instance built that way can parse ticker data but draws nothing. Header
 * labels come from the currency pair at the manager's current currency index, so the manager's
 * currency index has to match a position in currencyPairs.
 */
package com.taltaza.exchanger;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MtGox extends Exchange {
    /**
     * Main manager.
     */
    private final ExchangeManager exchangeManager;

    /**
     * Constructor without activity.
     */
    public MtGox(ExchangeManager exchangeManager) {
        this(exchangeManager, null);
    }

    /**
     * Constructor with activity.
     */
    public MtGox(ExchangeManager exchangeManager, Activity activity) {
        // context is an inherited field; a null here turns every drawing method below into a
        // no-op.
        this.exchangeManager = exchangeManager;
        this.context = activity;

        // Currency pairs and URLs
        currencyPairs = new CurrencyPair[]{
                new CurrencyPair("BTC", "USD", "BTCUSD"),
                new CurrencyPair("BTC", "RUR", "BTCRUR"),
                new CurrencyPair("BTC", "EUR", "BTCEUR"),
                new CurrencyPair("LTC", "BTC", "LTCBTC"),
                new CurrencyPair("LTC", "USD", "LTCUSD"),
                new CurrencyPair("LTC", "RUR", "LTCRUR"),
                new CurrencyPair("LTC", "EUR", "LTCEUR"),
                new CurrencyPair("NMC", "BTC", "NMCBTC"),
                new CurrencyPair("NMC", "USD", "NMCUSD"),
                new CurrencyPair("NVC", "BTC", "NVCBTC"),
                new CurrencyPair("NVC", "USD", "NVCUSD"),
                new CurrencyPair("USD", "RUR", "USDRUR"),
                new CurrencyPair("EUR", "USD", "EURUSD"),
                new CurrencyPair("TRC", "BTC", "TRCBTC"),
                new CurrencyPair("PPC", "BTC", "PPCBTC"),
                new CurrencyPair("PPC", "USD", "PPCUSD"),
                new CurrencyPair("FTC", "BTC", "FTCBTC"),
                new CurrencyPair("XPM", "BTC", "XPMBTC")
        };
        chartURL = "http://www.google.com";
        // The three data templates each hold one %s placeholder that is filled with a string
        // before a request is made.
        tickerURL = "https://data.mtgox.com/api/2/%s/money/ticker";
        depthURL = "https://data.mtgox.com/api/2/%s/money/depth/fetch";
        tradesURL = "https://data.mtgox.com/api/2/%s/money/trades/fetch";
    }

    /**
     * Parse ticker info; null on failure.
     */
    @Override
    public TickerInfo getTickerInfo(String data) {
        // Starts as null and is set back to null on any exception, so a half-filled object is
        // never returned.
        TickerInfo tickerInfo = null;

        try {
            // Set JSONObject
            JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();
            JSONObject jsonData = jsonObject.getJSONObject("data");


            // Get info
            tickerInfo = new TickerInfo();
            // Each price is kept as the display string of its sub-object under data;
            // {"data":{"last":{"display":"10"},"low":{"display":"9"},"high":{"display":"11"}}}
            // gives lastPrice "10", lowPrice "9" and highPrice "11".
            tickerInfo.lastPrice = jsonData.getJSONObject("last").getString("display");
            tickerInfo.lowPrice = jsonData.getJSONObject("low").getString("display");
            tickerInfo.highPrice = jsonData.getJSONObject("high").getString("display");

        } catch (Exception e) {
            Log.e(toString(), e.getMessage());
            tickerInfo = null;
        }

        return tickerInfo;
    }

    /**
     * Override updateTicker.
     */
    @Override
    public void updateTicker(TickerInfo tickerInfo) {
        // Both an activity and ticker info are needed; a null result from getTickerInfo leaves the
        // previous text on screen.
        if ((context != null) && (tickerInfo != null)) {
            TextView lastTextView = (TextView) context.findViewById(R.id.last_price);
            // Each label is the string resource followed directly by the price text, with no
            // separator added here.
            lastTextView.setText(context.getString(R.string.last_price) + tickerInfo.lastPrice);
            TextView lowestTextView = (TextView) context.findViewById(R.id.lowest_price);
            lowestTextView.setText(context.getString(R.string.lowest_price) + tickerInfo.lowPrice);
            TextView highestTextView = (TextView) context.findViewById(R.id.highest_price);
            highestTextView.setText(context.getString(R.string.highest_price) + tickerInfo.highPrice);
        }
    }

    /**
     * Override updateChart.
     */
    @Override
    public void updateChart(String data) {
        // Do nothing
    }

    /**
     * Override updateDepth.
     */
    @Override
    public void updateDepth(String data) {
        // Without an activity, nothing is parsed or drawn.
        if (context != null) {
            try {
                // Set JSONObjects
                JSONArray jsonSellOrders = ((JSONObject) new JSONTokener(data).nextValue()).getJSONObject("data").getJSONArray("asks");
                JSONArray jsonBuyOrders = ((JSONObject) new JSONTokener(data).nextValue()).getJSONObject("data").getJSONArray("bids");

                LinearLayout sellOrders = (LinearLayout) context.findViewById(R.id.sell_orders);
                LinearLayout buyOrders = (LinearLayout) context.findViewById(R.id.buy_orders);

                // The old rows are removed only after both arrays have parsed, so input without
                // asks or bids keeps the previous tables. A failure while adding rows leaves the
                // table partly filled.
                sellOrders.removeAllViews();
                buyOrders.removeAllViews();

                TextView cell;

                // Set layout parameters
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // A width of 0 with weight 1 gives each cell an equal share of the row.
                LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

                // Render orders
                context.findViewById(R.id.sell_header).setVisibility(View.VISIBLE);
                // Set header
                ((TextView) context.findViewById(R.id.header_sell_amount)).setText(currencyPairs[exchangeManager.getCurrency()].getPrimaryCurrency());
                ((TextView) context.findViewById(R.id.header_sell_value)).setText(currencyPairs[exchangeManager.getCurrency()].getSecondaryCurrency());

                // Each sell row shows price, amount and price times amount; the header labels set
                // just above name the pair's primary currency for the amount column and its
                // secondary currency for the value column.
                for (int i = 0; i < jsonSellOrders.length(); i++) {
                    LinearLayout row = new LinearLayout(context);
                    row.setOrientation(LinearLayout.HORIZONTAL);

                    cell = new TextView(context);
                    // "#0.000" keeps at least one integer digit and exactly three decimals, so
                    // 0.1234 shows as 0.123 and 1234.5 as 1234.500.
                    cell.setText(new DecimalFormat("#0.000").format(jsonSellOrders.getJSONObject(i).getDouble("price")));
                    cell.setGravity(Gravity.LEFT);
                    row.addView(cell, cellParams);

                    cell = new TextView(context);
                    cell.setText(new DecimalFormat("#0.000").format(jsonSellOrders.getJSONObject(i).getDouble("amount")));
                    cell.setGravity(Gravity.CENTER_HORIZONTAL);
                    row.addView(cell, cellParams);

                    cell = new TextView(context);
                    cell.setText(new DecimalFormat("#0.000").format(
                            jsonSellOrders.getJSONObject(i).getDouble("price") * jsonSellOrders.getJSONObject(i).getDouble("amount")));
                    cell.setGravity(Gravity.RIGHT);
                    row.addView(cell, cellParams);

                    sellOrders.addView(row, rowParams);
                }

                // Render orders
                context.findViewById(R.id.buy_header).setVisibility(View.VISIBLE);
                // Set header
                ((TextView) context.findViewById(R.id.header_buy_amount)).setText(currencyPairs[exchangeManager.getCurrency()].getPrimaryCurrency());
                ((TextView) context.findViewById(R.id.header_buy_value)).setText(currencyPairs[exchangeManager.getCurrency()].getSecondaryCurrency());

                // Buy rows repeat the sell layout: price on the left, amount in the centre, total
                // on the right.
                for (int i = 0; i < jsonBuyOrders.length(); i++) {
                    LinearLayout row = new LinearLayout(context);
                    row.setOrientation(LinearLayout.HORIZONTAL);

                    cell = new TextView(context);
                    cell.setText(new DecimalFormat("#0.000").format(jsonBuyOrders.getJSONObject(i).getDouble("price")));
                    cell.setGravity(Gravity.LEFT);
                    row.addView(cell, cellParams);

                    cell = new TextView(context);
                    cell.setText(new DecimalFormat("#0.000").format(jsonBuyOrders.getJSONObject(i).getDouble("amount")));
                    cell.setGravity(Gravity.CENTER_HORIZONTAL);
                    row.addView(cell, cellParams);

                    cell = new TextView(context);
                    cell.setText(new DecimalFormat("#0.000").format(
                            jsonBuyOrders.getJSONObject(i).getDouble("price") * jsonBuyOrders.getJSONObject(i).getDouble("amount")));
                    cell.setGravity(Gravity.RIGHT);
                    row.addView(cell, cellParams);

                    buyOrders.addView(row, rowParams);
                }

            } catch (Exception e) {
                Log.e(toString(), e.getMessage());
            }
        }
    }

    /**
     * Override updateTrades.
     */
    @Override
    public void updateTrades(String data) {
        // Without an activity, trades are neither parsed nor drawn.
        if (context != null) {
            try {
                // Set JSONObject
                JSONArray jsonTrades = ((JSONObject) new JSONTokener(data).nextValue()).getJSONArray("data");

                LinearLayout trades = (LinearLayout) context.findViewById(R.id.trades);

                // Cleared only after the array has parsed, so a response without a data array
                // keeps the old list.
                trades.removeAllViews();

                TextView cell;

                // Set layout parameters
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

                // Render orders
                context.findViewById(R.id.trades_header).setVisibility(View.VISIBLE);
                // Set header
                ((TextView) context.findViewById(R.id.header_trades_amount)).setText(currencyPairs[exchangeManager.getCurrency()].getPrimaryCurrency());
                ((TextView) context.findViewById(R.id.header_trades_value)).setText(currencyPairs[exchangeManager.getCurrency()].getSecondaryCurrency());

                for (int i = 0; i < jsonTrades.length(); i++) {
                    LinearLayout row = new LinearLayout(context);
                    row.setOrientation(LinearLayout.HORIZONTAL);

                    cell = new TextView(context);
                    // A trade_type of "ask" in any letter case shows the sell string and every
                    // other value shows buy; setText takes the resource id directly.
                    cell.setText(jsonTrades.getJSONObject(i).getString("trade_type").equalsIgnoreCase("ask") ? R.string.sell : R.string.buy);
                    row.addView(cell, cellParams);

                    cell = new TextView(context);
                    // Four equal columns in order are side, price, amount and price times amount,
                    // all three-decimal numbers except the side, with default gravity.
                    cell.setText(new DecimalFormat("#0.000").format(jsonTrades.getJSONObject(i).getDouble("price")));
                    row.addView(cell, cellParams);

                    cell = new TextView(context);
                    cell.setText(new DecimalFormat("#0.000").format(jsonTrades.getJSONObject(i).getDouble("amount")));
                    row.addView(cell, cellParams);

                    cell = new TextView(context);
                    cell.setText(new DecimalFormat("#0.000").format(
                            jsonTrades.getJSONObject(i).getDouble("price") * jsonTrades.getJSONObject(i).getDouble("amount")));
                    row.addView(cell, cellParams);

                    trades.addView(row, rowParams);
                }
            } catch (Exception e) {
                // The tag carries an extra suffix that sets trade errors apart from the other log
                // lines of this class.
                Log.e(toString() + "updateTradesMtGox", e.getMessage());
            }
        }
    }
}

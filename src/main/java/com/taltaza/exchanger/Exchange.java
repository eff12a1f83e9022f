/*
 * Defines what the manager needs from a market source: URL templates with one %s for a pair's path
 * component, the list of pairs, and hooks that parse the ticker and draw each section. Subclasses
 * fill the protected fields in their constructors, and the final getters read them.
 */
package com.taltaza.exchanger;

import android.app.Activity;

public abstract class Exchange {

    protected String tickerURL;
    protected String chartURL;
    protected String depthURL;
    protected String tradesURL;
    protected CurrencyPair[] currencyPairs;
    protected Activity context;

    /**
     * Keeps the order of currencyPairs, so a position in the result is the index that
     * getCurrencyUrlComponent takes.
     */
    public final String[] getCurrencyList() {
        String[] displayValues = new String[currencyPairs.length];
        for (int i = 0; i < currencyPairs.length; i++) {
            displayValues[i] = currencyPairs[i].Display();
        }
        return displayValues;
    }

    public final String getCurrencyUrlComponent(int currency) {
        return currencyPairs[currency].UrlComponent();
    }

    public final String getTickerURL() {
        return tickerURL;
    }

    public final String getChartURL() {
        return chartURL;
    }

    public final String getDepthURL() {
        return depthURL;
    }

    public final String getTradesURL() {
        return tradesURL;
    }

    public abstract TickerInfo getTickerInfo(String data);

    public abstract void updateTicker(TickerInfo tickerInfo);

    public abstract void updateChart(String data);

    public abstract void updateDepth(String data);

    public abstract void updateTrades(String data);
}

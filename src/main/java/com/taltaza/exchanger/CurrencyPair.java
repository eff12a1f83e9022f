/*
 * Holds the two currency codes of a market and the path component its URLs use; the values are set
 * once in the constructor and only read after that.
 */
package com.taltaza.exchanger;

public class CurrencyPair {

    private String primaryCurrency;
    private String secondaryCurrency;
    private String urlComponent;

    public CurrencyPair(String primaryCurrency, String secondaryCurrency, String urlComponent) {
        this.primaryCurrency = primaryCurrency;
        this.secondaryCurrency = secondaryCurrency;
        this.urlComponent = urlComponent;
    }

    /**
     * Joins the codes with a slash, so BTC and USD give BTC/USD.
     */
    public String Display() {
        return primaryCurrency + "/" + secondaryCurrency;
    }

    public String UrlComponent() {
        return urlComponent;
    }

    public String getPrimaryCurrency() {
        return primaryCurrency;
    }

    public String getSecondaryCurrency() {
        return secondaryCurrency;
    }
}

/*
 * Holds one ticker's last, low and high prices as strings.
 */
package com.taltaza.exchanger;

public class TickerInfo {
    public String lastPrice;
    public String lowPrice;
    public String highPrice;
}

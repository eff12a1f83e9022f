/*
 * Keeps the user's market, per-market currency index, history flag and refresh interval in private
 * preferences, and drives a periodic refresh loop. updateData posts updateRunnable on handler.
 * Each run checks the network, then on a background queue downloads the ticker, chart, depth and
 * trades, waits for them, posts the results to the selected Exchange's update methods, and
 * re-posts itself after the interval. setExchange chooses currentExchange from the stored index,
 * and getTickerInfo and the runnable call it lazily; getCurrencyList needs it set first.
 */
package com.taltaza.exchanger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.net.URL;

public class ExchangeManager {

    /**
     * Preference keys; each market keeps its own currency index, so switching markets keeps each
     * market's choice.
     */
    private static final String EXCHANGE_KEY = "Exchange";
    private static final String BTCE_CURRENCY_KEY = "BTCE_Currency";
    private static final String MTGOX_CURRENCY_KEY = "MtGox_Currency";
    private static final String SHOW_HISTORY_KEY = "Show_History";
    private static final String UPDATE_INTERVAL_KEY = "Update_Interval";
    private final BTCE btce;
    private final MtGox mtGox;
    private final Context context;
    /**
     * Created on the thread that constructs the manager and bound to its looper; the update
     * methods touch views, so that thread must be the main one.
     */
    private final Handler handler = new Handler();
    private Exchange currentExchange;
    /**
     * One refresh cycle. Offline, it shows a dialog and does not re-post itself, so refreshing
     * stops until updateData is called again. Online, it re-posts itself getUpdateInterval()
     * seconds later, 60 by default or 60000 ms, counted from when the downloads are queued rather
     * than when they end.
     */
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (!networkConnected()) {
                // The OK button closes the dialog and finishes the context, which here must be an
                // Activity.
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle(R.string.network_access_required);
                alert.setMessage(R.string.check_network_access);
                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        ((Activity) context).finish();
                    }
                });
                alert.create();
                alert.show();
            } else {
                // Chooses the market from preferences on the first run.
                if (currentExchange == null) {
                    setExchange(getExchange());
                }
                // The downloads are waited for on the thread pool, one refresh after another, so
                // the main thread never blocks and the last refresh started is the last shown.
                AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The three downloads start together on the thread pool; with the
                            // default index 0 on btce, each template's %s becomes btc_usd.
                            String url = String.format(currentExchange.getChartURL(), currentExchange.getCurrencyUrlComponent(getCurrency()));
                            AsyncTask<URL, Void, String> chartDataDownloadTask =
                                    new DataDownloadTask()
                                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new URL(url));
                            url = String.format(currentExchange.getDepthURL(), currentExchange.getCurrencyUrlComponent(getCurrency()));
                            AsyncTask<URL, Void, String> depthDataDownloadTask =
                                    new DataDownloadTask()
                                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new URL(url));
                            url = String.format(currentExchange.getTradesURL(), currentExchange.getCurrencyUrlComponent(getCurrency()));
                            AsyncTask<URL, Void, String> tradesDataDownloadTask =
                                    new DataDownloadTask()
                                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new URL(url));
                            // This order is kept: the ticker first, then the chart, depth and trades,
                            // each waiting on its own download, and then shown on the main thread.
                            final TickerInfo tickerInfo = getTickerInfo();
                            final String chartData = chartDataDownloadTask.get();
                            final String depthData = depthDataDownloadTask.get();
                            final String tradesData = tradesDataDownloadTask.get();
                            // Views may only change on the main thread, so the four results go
                            // there together in one post.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    currentExchange.updateTicker(tickerInfo);
                                    currentExchange.updateChart(chartData);
                                    currentExchange.updateDepth(depthData);
                                    currentExchange.updateTrades(tradesData);
                                }
                            });
                        } catch (Exception e) {
                            // Any failure, such as a malformed template or an interrupted wait,
                            // skips this refresh's drawing; the next run is still scheduled.
                            Log.e(toString(), e.getMessage());
                        }
                    }
                });

                //set wait interval
                handler.postDelayed(this, getUpdateInterval() * 1000);
            }
        }
    };

    /**
     * With an Activity the markets can draw; the Context constructor builds them without one, so
     * their update methods do nothing.
     */
    public ExchangeManager(Activity context) {
        this.context = context;
        btce = new BTCE(this, context);
        mtGox = new MtGox(this, context);
    }

    public ExchangeManager(Context context) {
        this.context = context;
        btce = new BTCE(this);
        mtGox = new MtGox(this);
    }

    /**
     * True only when there is an active network and it reports itself connected.
     */
    public boolean networkConnected() {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        return activeNetwork != null && connManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * All settings live in one private preferences file named common.
     */
    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("common", Context.MODE_PRIVATE);
    }

    /**
     * Only one entry is offered, at index 0, which setExchange maps to btce.
     */
    public String[] getExchangeList() {
        return new String[]{context.getString(R.string.btce)};
    }

    public int getExchange() {
        return getPreferences().getInt(EXCHANGE_KEY, 0 /*default*/);
    }

    /**
     * Stores the index before switching, so getCurrency, which reads the stored value, matches
     * currentExchange; 1 selects mtGox and any other value selects btce.
     */
    public void setExchange(int exchange) {
        getPreferences()
                .edit()
                .putInt(EXCHANGE_KEY, exchange)
                .commit();
        switch (exchange) {
            case 1:
                currentExchange = this.mtGox;
                break;
            default:
                currentExchange = this.btce;
                break;
        }
    }

    public String[] getCurrencyList() {
        return currentExchange.getCurrencyList();
    }

    /**
     * Reads the currency index saved for the stored market, or 0 if none is saved; it indexes that
     * market's currencyPairs.
     */
    public int getCurrency() {
        int currency;
        switch (getExchange()) {
            case 1:
                currency = getPreferences().getInt(MTGOX_CURRENCY_KEY, 0 /*default*/);
                break;
            default:
                currency = getPreferences().getInt(BTCE_CURRENCY_KEY, 0 /*default*/);
                break;
        }
        return currency;
    }

    /**
     * Saves under the stored market's key; the new pair takes effect on the next refresh.
     */
    public void setCurrency(int currency) {
        switch (getExchange()) {
            case 1:
                getPreferences()
                        .edit()
                        .putInt(MTGOX_CURRENCY_KEY, currency)
                        .commit();
                break;
            default:
                getPreferences()
                        .edit()
                        .putInt(BTCE_CURRENCY_KEY, currency)
                        .commit();
                break;
        }
    }

    public boolean getShowHistory() {
        return getPreferences().getBoolean(SHOW_HISTORY_KEY, true /*default*/);
    }

    public void setShowHistory(boolean showHistory) {
        getPreferences()
                .edit()
                .putBoolean(SHOW_HISTORY_KEY, showHistory)
                .commit();
    }

    /**
     * Seconds between refreshes, 60 if unset.
     */
    public int getUpdateInterval() {
        return getPreferences().getInt(UPDATE_INTERVAL_KEY, 60 /*default*/);
    }

    public void setUpdateInterval(int updateInterval) {
        getPreferences()
                .edit()
                .putInt(UPDATE_INTERVAL_KEY, updateInterval)
                .commit();
    }

    /**
     * Downloads and parses the ticker for the selected pair, blocking the calling thread on get()
     * until the download ends; any failure gives null.
     */
    public TickerInfo getTickerInfo() {
        if (currentExchange == null) {
            setExchange(getExchange());
        }
        TickerInfo tickerInfo;
        try {
            String url = String.format(currentExchange.getTickerURL(), currentExchange.getCurrencyUrlComponent(getCurrency()));
            AsyncTask<URL, Void, String> tickerDataDownloadTask =
                    new DataDownloadTask()
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new URL(url));
            tickerInfo = currentExchange.getTickerInfo(tickerDataDownloadTask.get());
        } catch (Exception e) {
            Log.e(toString(), e.getMessage());
            tickerInfo = null;
        }
        return tickerInfo;
    }

    public void updateData() {
        updateData(0);
    }

    /**
     * Removing pending runs first keeps a single loop: calling this twice leaves one scheduled
     * run, after the latest delay.
     */
    public void updateData(long milliseconds) {
        handler.removeCallbacks(updateRunnable);
        handler.postDelayed(updateRunnable, milliseconds);
    }
}

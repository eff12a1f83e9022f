/*
 * Shows an exchange dropdown in the action bar and a currency spinner, and passes each choice to
 * one shared ExchangeManager. Picking an exchange stores its position in the manager and rebuilds
 * the spinner from the manager's currency list. Picking a currency then stores that index and asks
 * the manager to update its data. The options menu switches the chart container's visibility
 * through the manager's show-history flag and opens a number-picker dialog for the update
 * interval. The dropdown position is written to and read back from the instance state Bundle.
 */
package com.taltaza.exchanger;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.NumberPicker;
import android.widget.Spinner;

/**
 * The activity listens to both the action bar list and the currency spinner, so the two selection
 * callbacks below act on the same exchangeManager instance.
 */
public class MainActivity extends Activity implements ActionBar.OnNavigationListener, AdapterView.OnItemSelectedListener {
    /**
     * The serialization (saved instance state) Bundle key representing the current dropdown position.
     */
    private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";

    /**
     * Main manager.
     */
    private final ExchangeManager exchangeManager = new ExchangeManager(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set content view
        setContentView(R.layout.activity_main_with_chart);

        // Hide title
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);

        // Init dropdown in the ActionBar
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        // The dropdown rows come from getExchangeList(), so the position handed to
        // onNavigationItemSelected is an index into that array and goes to setExchange unchanged.
        actionBar.setListNavigationCallbacks(new ArrayAdapter<String>(actionBar.getThemedContext(), android.R.layout.simple_list_item_1, android.R.id.text1, exchangeManager.getExchangeList()), this);

        // Set active exchange
        actionBar.setSelectedNavigationItem(exchangeManager.getExchange());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restore the previously serialized current dropdown position.
        if (savedInstanceState.containsKey(STATE_SELECTED_NAVIGATION_ITEM)) {
            // This runs after onCreate has already selected the manager's exchange, so a saved
            // position replaces it; with no saved key the onCreate choice stays.
            getActionBar().setSelectedNavigationItem(savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Serialize the current dropdown position.
        outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, getActionBar().getSelectedNavigationIndex());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Init action_show_history
        MenuItem show_history = menu.findItem(R.id.action_show_history);
        // Both the check mark and the chart visibility come from the same manager flag, so the
        // menu and the chart start out in agreement.
        show_history.setChecked(exchangeManager.getShowHistory());

        // Init chart
        findViewById(R.id.chart_container).setVisibility(exchangeManager.getShowHistory() ? View.VISIBLE : View.GONE);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_show_history:
                // Change visibility of chart
                item.setChecked(!item.isChecked());
                // The new check state is stored first and the visibility is then read back from
                // the manager, so the stored flag decides what is shown; an unchecked item becomes
                // checked, the flag becomes true and the chart becomes VISIBLE.
                exchangeManager.setShowHistory(item.isChecked());
                findViewById(R.id.chart_container).setVisibility(exchangeManager.getShowHistory() ? View.VISIBLE : View.GONE);

                break;
            case R.id.action_set_update_interval:
                // Create dialog
                final NumberPicker numberPicker = new NumberPicker(this);

                // The picker offers only 30 to 90, and with wrapping off the wheel stops at both
                // ends; a stored interval outside that range is shown at the nearest end.
                numberPicker.setMinValue(30);
                numberPicker.setMaxValue(90);
                numberPicker.setWrapSelectorWheel(false);
                numberPicker.setValue(exchangeManager.getUpdateInterval());
                // Blocking descendant focus keeps the picker's inner text field from taking focus,
                // so the value is changed by scrolling rather than typing.
                numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.action_set_update_interval);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only the positive button stores a value; Cancel, back or an outside tap
                        // leave the interval as it was.
                        exchangeManager.setUpdateInterval(numberPicker.getValue());
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.setView(numberPicker);

                // Show dialog
                AlertDialog dialog = builder.create();
                dialog.show();

                break;
            default:
                // False reports the item as not handled here.
                handled = false;
        }

        return handled;
    }

    @Override
    public boolean onNavigationItemSelected(int position, long id) {
        boolean handled = false;

        // Get spinner view
        Spinner spinner = (Spinner) findViewById(R.id.action_currency);

        // findViewById returns null when the current layout has no action_currency view; then
        // neither the exchange nor the spinner changes, and false is returned.
        if (spinner != null) {
            // Set exchange
            exchangeManager.setExchange(position);

            // Update currency list
            spinner.setAdapter(new ArrayAdapter(getActionBar().getThemedContext(), android.R.layout.simple_list_item_1, android.R.id.text1, exchangeManager.getCurrencyList()));
            // The listener is attached before setSelection so that the selection made next reaches
            // onItemSelected, which stores the currency and requests new data.
            spinner.setOnItemSelectedListener(this);
            // Selects, in the new exchange's list, the index the manager reports from getCurrency.
            spinner.setSelection(exchangeManager.getCurrency());

            handled = true;
        }

        return handled;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Get spinner view
        Spinner spinner = (Spinner) findViewById(R.id.action_currency);

        if (spinner != null) {
            // i is the position in the list built from getCurrencyList, so it is stored as the
            // currency index before updateData is called.
            exchangeManager.setCurrency(i);

            // Update exchange data
            exchangeManager.updateData();
        }
    }

    /**
     * Nothing is stored here; the exchange and currency last set in the manager stay in place.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}

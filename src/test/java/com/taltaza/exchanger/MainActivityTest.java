package com.taltaza.exchanger;

import static org.junit.Assert.assertEquals;

import android.app.ActionBar;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsExchangesAndSavedPair() {
        RuntimeEnvironment.getApplication().getSharedPreferences("common", Context.MODE_PRIVATE)
                .edit().putInt("BTCE_Currency", 3).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ActionBar actionBar = activity.getActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, actionBar.getNavigationMode());
        assertEquals(1, actionBar.getNavigationItemCount());
        assertEquals("BTC-E", navigationSpinner(activity.getWindow().getDecorView()).getSelectedItem());
        Spinner currency = (Spinner) activity.findViewById(R.id.action_currency);
        assertEquals(18, currency.getCount());
        assertEquals(3, currency.getSelectedItemPosition());
        assertEquals("LTC/BTC", currency.getSelectedItem());
    }

    /** The action bar's exchange dropdown: the spinner that is not the currency one. */
    private static Spinner navigationSpinner(View view) {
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

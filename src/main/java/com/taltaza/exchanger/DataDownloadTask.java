/*
 * Downloads the body of the first given URL as one string on a background thread; callers start it
 * on an executor and wait for it with get().
 */
package com.taltaza.exchanger;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class DataDownloadTask extends AsyncTask<URL, Void, String> {

    @Override
    protected String doInBackground(URL... url) {
        // An empty string is returned for any status other than 200 and for any exception, so
        // callers see a failure only as a body that fails to parse.
        String result = "";
        HttpURLConnection dataConnection = null;
        try {
            dataConnection = (HttpURLConnection) url[0].openConnection();
            if (dataConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader in =
                        new BufferedReader(
                                new InputStreamReader(dataConnection.getInputStream()));
                StringBuilder responseStringBuilder = new StringBuilder();
                String inLine;
                // readLine drops line breaks, so the lines are joined with nothing between them.
                while ((inLine = in.readLine()) != null) {
                    responseStringBuilder.append(inLine);
                }
                in.close();
                result = responseStringBuilder.toString();
            } else {
                Log.d("app", dataConnection.getResponseMessage());
            }
        } catch (Exception e) {
            Log.e(toString(), e.getMessage());
        } finally {
            // Released on every path: success, another status or an error.
            if (dataConnection != null) dataConnection.disconnect();
        }
        return result;
    }
}

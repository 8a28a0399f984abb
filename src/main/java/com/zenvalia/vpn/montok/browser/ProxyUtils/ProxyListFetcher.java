/*
 * Downloads a comma-separated proxy list over HTTP on a background thread, parses it into
 * BDProxyItem objects, and passes the list to a registered callback on the UI thread. Call
 * setContext and setOnFetchProxies before execute, because parsing uses the context for the flag
 * lookups. Any failure, including a non-200 status or a malformed line, gives a null result, and
 * then the callback is not called.
 */
package com.zenvalia.vpn.montok.browser.ProxyUtils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ProxyListFetcher extends AsyncTask<String, Integer, ArrayList<BDProxyItem>> {
    private final String PROXY_ITEM_DELIMETER = "\n";
    private final String PROXY_ITEM_DELIMETER_W = "\r\n";
    private final String PROXY_FIELD_DELIMETER = ",";
    private Context context;
    private ProxyListFetcherResponse delegate = null;

    @Override
    protected ArrayList<BDProxyItem> doInBackground(String... params) {
        HttpURLConnection urlConnection = null;
        InputStream input = null;
        ArrayList<BDProxyItem> proxyList = null;
        try {
            // params[0] is the list URL; any other params are ignored.
            URL url = new URL(params[0]);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                input = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                String line = "", response = "";
                while ((line = reader.readLine()) != null) {
                    // readLine strips both \n and \r\n, so every line is joined back with \n
                    // whatever line endings the server sent.
                    response += line + PROXY_ITEM_DELIMETER;
                }
                // trim drops the trailing \n so the split leaves no empty last item. An empty body
                // still splits into one empty item, its missing fields throw, and the result is
                // null.
                proxyList = parseProxies(response.trim());
            }
        } catch (Exception e) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return proxyList;
    }

    @Override
    protected void onPostExecute(ArrayList<BDProxyItem> result) {
        // A null result means the fetch or the parse failed, so nothing is delivered.
        if (result != null && delegate != null) {
            delegate.onFetchProxies(result);
        }
    }

    private ArrayList<BDProxyItem> parseProxies(String response) {
        ArrayList<BDProxyItem> proxyList = new ArrayList<BDProxyItem>();
        // First item should just be empty / disabled
        proxyList.add(new BDProxyItem(context, "", 0, "", "", "0", ""));

        // Split into lines, falling back to Windows line endings if only one item was found
        String[] proxyItems = response.split(PROXY_ITEM_DELIMETER);
        // Lines were rejoined with \n, so this fallback only runs when there is a single line.
        if (proxyItems.length == 1) {
            proxyItems = response.split(PROXY_ITEM_DELIMETER_W);
        }
        for (String proxyItem : proxyItems) {
            String[] tokens = proxyItem.trim().split(PROXY_FIELD_DELIMETER, -1);
            String host = tokens[0].trim(),
                    port = tokens[1].trim(),
                    user = tokens[2].trim(),
                    pass = tokens[3].trim(),
                    code = tokens[4].trim(),
                    name = tokens[5].trim();
            proxyList.add(new BDProxyItem(context, host, Integer.parseInt(port), user, pass, code, name));
        }
        return proxyList;
    }

    public void setOnFetchProxies(ProxyListFetcherResponse delegate) {
        this.delegate = delegate;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}

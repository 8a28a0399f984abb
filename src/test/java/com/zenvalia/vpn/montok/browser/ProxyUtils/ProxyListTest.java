/*
 * Checks the proxy list path from a served file to the spinner. ProxyListFetcher reads
 * comma-separated lines and hands the parsed items to ProxySpinnerAdapter.initProxyList. The
 * adapter shows a Disabled entry first, then each proxy with its country name and flag. The test
 * also checks that a malformed file or a failed fetch gives no callback, and how BDProxyItem picks
 * its country name.
 */
package com.zenvalia.vpn.montok.browser.ProxyUtils;

import static com.zenvalia.vpn.montok.browser.TestServer.runLooperUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvalia.vpn.montok.browser.BrowserActivity;
import com.zenvalia.vpn.montok.browser.R;
import com.zenvalia.vpn.montok.browser.TestServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProxyListTest {
    private final TestServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    public ProxyListTest() throws Exception {
        server = new TestServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void spinnerHoldsDisabledThenEachProxyWithItsFlag() throws Exception {
        // Each line has host, port, two login fields, country code and name. The test uses CRLF
        // endings, an unknown code that has no flag, a lowercase code that still matches one, and
        // an empty name.
        server.serve("/proxies.txt", "203.0.113.10,8080,user,pass,DE,Germany\r\n203.0.113.11,3128,,,XX,Nowhere\r\n203.0.113.12,9050,,,br,\r\n");
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("proxy_list_url", server.url("/proxies.txt")).commit();

        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        Spinner spinner = activity.findViewById(R.id.main_omnibox_proxy);
        // The fetch runs in the background, and its callback lands on the main looper, which this
        // drives.
        assertTrue(runLooperUntil(() -> spinner.getCount() > 0));

        ProxySpinnerAdapter adapter = (ProxySpinnerAdapter) spinner.getAdapter();
        // Three proxies plus the Disabled entry at position 0.
        assertEquals(4, adapter.getCount());
        // The empty country name on the last line falls back to its code, so br is shown.
        String[] names = { "Disabled", "Germany", "Nowhere", "br" };
        // 0 means no flag resource: XX has none.
        int[] flags = { R.drawable.flag_0, R.drawable.flag_de, 0, R.drawable.flag_br };
        for (int i = 0; i < names.length; i++) {
            TextView view = (TextView) adapter.getView(i, null, spinner);
            assertEquals(names[i], view.getText().toString());
            assertEquals(flags[i], adapter.getItem(i).getCountryFlag());
            // A flag id shows up as the left compound drawable, and there is none when the id is
            // 0.
            assertEquals(flags[i] != 0, view.getCompoundDrawables()[0] != null);
        }
        assertEquals("203.0.113.10", adapter.getItem(1).getProxyHost());
        assertEquals(8080, adapter.getItem(1).getProxyPort());
    }

    @Test
    public void shortLineOrNon200GivesNoCallback() throws Exception {
        // The second line has five fields instead of six, which rejects the whole file, the good
        // first line included.
        server.serve("/short.txt", "203.0.113.10,8080,user,pass,DE,Germany\n203.0.113.11,3128,,,US\n");
        for (String path : new String[] { "/short.txt", "/missing.txt" }) {
            ProxySpinnerAdapter adapter = new ProxySpinnerAdapter(context);
            ProxyListFetcher fetcher = new ProxyListFetcher();
            fetcher.setContext(context);
            fetcher.setOnFetchProxies(adapter::initProxyList);
            // The result is null in both cases; idle() below runs any posted callback, and the
            // adapter staying empty proves none came.
            assertNull(fetcher.execute(server.url(path)).get());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, adapter.getCount());
        }
    }

    @Test
    public void countryNameFallsBackToDisabledOrCode() {
        // Code 0 and an empty code both mean Disabled whatever the name; otherwise an empty name
        // falls back to the code.
        assertEquals("Disabled", new BDProxyItem(context, "h", 1, "", "", "0", "Zero").getCountryName());
        assertEquals("Disabled", new BDProxyItem(context, "h", 1, "", "", "", "None").getCountryName());
        assertEquals("DE", new BDProxyItem(context, "h", 1, "", "", "DE", "").getCountryName());
    }
}

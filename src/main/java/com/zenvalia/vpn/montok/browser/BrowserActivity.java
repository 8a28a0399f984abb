/*
 * Wires the main screen. On create it fetches the proxy list named by the proxy_list_url
 * preference into the spinner. The videos button sends the typed address to downloadVideo, which
 * resolves redirects, refuses disabled addresses, then picks a downloader by file type. An M3U8
 * address that VideoM3U8Checker rejects goes to VideoM3U8MasterPLParser, which answers through
 * M3U8MasterPLParserFinish. That callback lists the variants and feeds the chosen one back into
 * downloadVideo, so a variant that is itself a master list brings up the choice again.
 */
package com.zenvalia.vpn.montok.browser;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenvalia.vpn.montok.browser.BDVideoDownloader.VideoDownloaderM3U8;
import com.zenvalia.vpn.montok.browser.BDVideoDownloader.VideoDownloaderM4S;
import com.zenvalia.vpn.montok.browser.BDVideoDownloader.VideoDownloaderUtils;
import com.zenvalia.vpn.montok.browser.BDVideoDownloader.VideoM3U8Checker;
import com.zenvalia.vpn.montok.browser.BDVideoDownloader.VideoM3U8MasterPLParser;
import com.zenvalia.vpn.montok.browser.BDVideoDownloader.VideoM3U8MasterPLResponse;
import com.zenvalia.vpn.montok.browser.ProxyUtils.ProxyListFetcher;
import com.zenvalia.vpn.montok.browser.ProxyUtils.ProxySpinnerAdapter;

import java.util.ArrayList;

/**
 * The start: the proxy list in its spinner, and the videos button that saves the stream typed
 * into the omnibox.
 */
public class BrowserActivity extends Activity implements VideoM3U8MasterPLResponse {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_top);
        // The answer is not handled here; downloads start whether or not it is granted.
        requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 0);

        ProxySpinnerAdapter adapter = new ProxySpinnerAdapter(this);
        ((Spinner) findViewById(R.id.main_omnibox_proxy)).setAdapter(adapter);
        ProxyListFetcher proxyListFetcher = new ProxyListFetcher();
        proxyListFetcher.setContext(this);
        // The spinner stays empty until this callback runs; a failed fetch or a malformed line
        // gives no callback, as ProxyListTest checks.
        proxyListFetcher.setOnFetchProxies(adapter::initProxyList);
        // Tests store their own server address in this preference before the activity starts, so
        // the default is only used when nothing is stored.
        proxyListFetcher.execute(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("proxy_list_url", "http://localhost:8000/proxies.txt"));

        EditText input = findViewById(R.id.main_omnibox_input);
        // The text is read at click time, not when the listener is set.
        findViewById(R.id.main_omnibox_videos).setOnClickListener(v -> downloadVideo(input.getText().toString()));
    }

    private void downloadVideo(String url) {
        try {
            if (VideoDownloaderUtils.isRedirectedLink(url)) {
                // get() blocks the main thread until the redirect is resolved; the checker below
                // blocks the same way.
                url = new VideoDownloaderUtils.HTTPRedirectURLFetcher().execute(url).get();
            }
            // Checked after redirect resolution, so the final address is the one tested.
            if (VideoDownloaderUtils.isDisabledURLParts(url)) {
                showToast("Downloads from this address are disabled");
                return;
            }
            String fileType = VideoDownloaderUtils.getVideoFileType(url);
            Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.download_dialog);
            // The trailing slash is needed because VideoDownloader joins downloadPath and
            // outFileName with nothing between them.
            String folder = VideoDownloaderUtils.getWritableFolder(this) + "/";
            String outFileName = new VideoDownloaderUtils.VideoURLSimpleItem(url, fileType).getVideoOutFileName();
            if (fileType.equals(VideoDownloaderUtils.VIDEO_FILE_TYPE_M3U8)) {
                // True means a media playlist with segments; a master playlist or an address that
                // fails to load gives false and goes to the parser instead.
                if (new VideoM3U8Checker().execute(url).get()) {
                    new VideoDownloaderM3U8(this, dialog, folder, outFileName).execute(url);
                } else {
                    // This activity is passed as the VideoM3U8MasterPLResponse, so the result
                    // arrives in M3U8MasterPLParserFinish.
                    new VideoM3U8MasterPLParser(this).execute(url);
                }
            } else if (fileType.equals(VideoDownloaderUtils.VIDEO_FILE_TYPE_M4S)) {
                new VideoDownloaderM4S(this, dialog, folder, outFileName).execute(url);
            } else {
                showToast("Not a video stream this app saves: " + url);
            }
        } catch (Exception e) {
            // Any failure, including an exception thrown out of the blocking get() calls, ends as
            // a toast showing the exception text.
            showToast(e.toString());
        }
    }

    @Override
    public void M3U8MasterPLParserFinish(ArrayList<VideoDownloaderUtils.VideoURLSimpleItem> parsedURLItems) {
        if (parsedURLItems.isEmpty()) {
            showToast("No video streams found");
            return;
        }
        String[] urls = new String[parsedURLItems.size()];
        for (int i = 0; i < urls.length; i++) urls[i] = parsedURLItems.get(i).getVideoURL();
        // which is the list position, so urls keeps parsedURLItems' order. Choosing runs
        // downloadVideo anew, with its redirect and disabled checks.
        new AlertDialog.Builder(this).setItems(urls, (dialog, which) -> downloadVideo(urls[which])).show();
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}

/*
 * Checks in the background that a URL serves an HLS media playlist. The result is true only for an
 * HTTP 200 response that parses as an extended M3U media playlist with at least one track, and
 * false for any other status, parse failure or network error.
 */
package com.zenvalia.vpn.montok.browser.BDVideoDownloader;

import android.os.AsyncTask;
import android.util.Log;

import com.iheartradio.m3u8.Encoding;
import com.iheartradio.m3u8.Format;
import com.iheartradio.m3u8.PlaylistParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VideoM3U8Checker extends AsyncTask<String, Integer, Boolean> {
    @Override
    protected Boolean doInBackground(String... params) {
        String urlString = params[0];
        boolean result = true;
        HttpURLConnection connection = null;
        InputStream inputStream = null;

        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }

            inputStream = connection.getInputStream();
            try {
                // A master playlist has no media playlist, so getMediaPlaylist() returns null, and
                // the resulting exception is logged and reported as false like any other parse
                // error.
                result = new PlaylistParser(inputStream, Format.EXT_M3U, Encoding.UTF_8).parse().getMediaPlaylist().getTracks().size() > 0;
            } catch (Exception ex) {
                Log.i("VideoM3U8Checker", String.valueOf(ex.getMessage()));
                result = false;
            }
        } catch (Exception ignored) {
            result = false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }

            if (connection != null) connection.disconnect();
        }
        return result;
    }
}

/*
 * Fetches a playlist URL in the background and turns it into stream entries for a
 * VideoM3U8MasterPLResponse delegate, which receives the list on the main thread. The HLS library
 * parse is tried first and yields the variants of a master playlist; a media playlist gives an
 * empty list. If the library throws, the URL is fetched again and scanned line by line. Each URI
 * is made absolute, resolved through getRedirectedURL and classified by
 * VideoDownloaderUtils.getVideoFileType.
 */
package com.zenvalia.vpn.montok.browser.BDVideoDownloader;

import android.os.AsyncTask;
import android.util.Log;

import com.iheartradio.m3u8.Encoding;
import com.iheartradio.m3u8.Format;
import com.iheartradio.m3u8.PlaylistParser;
import com.iheartradio.m3u8.data.Playlist;
import com.iheartradio.m3u8.data.PlaylistData;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class VideoM3U8MasterPLParser extends AsyncTask<String, Integer, ArrayList<VideoDownloaderUtils.VideoURLSimpleItem>> {

    /**
     * When left null, results are still computed but dropped.
     */
    private VideoM3U8MasterPLResponse delegate = null;

    public VideoM3U8MasterPLParser(VideoM3U8MasterPLResponse delegate){
        this.delegate = delegate;
    }

    /**
     * Returns the URL the connection ended on after its own automatic redirects, read once the
     * response stream has been opened; on any failure the input is returned unchanged.
     */
    private String getRedirectedURL(String urlString) {
        HttpURLConnection connection = null;

        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            InputStream is = connection.getInputStream();
            String finalURL = connection.getURL().toString();
            try {
                is.close();
            } catch (Exception ignored) {
            }

            return finalURL;

        } catch (Exception ignored) {

        } finally {
            if (connection != null) connection.disconnect();

        }

        return urlString;
    }

    @Override
    protected ArrayList<VideoDownloaderUtils.VideoURLSimpleItem> doInBackground(String... params) {
        ArrayList<VideoDownloaderUtils.VideoURLSimpleItem> parsedURLItems = new ArrayList<>();
        String urlString = params[0];
        InputStream inputStream = null;
        String thisVideoFileType = VideoDownloaderUtils.VIDEO_FILE_TYPE_M3U8;
        HttpURLConnection connection = null;

        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // A non-200 answer returns the empty list; the method never returns null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return parsedURLItems;
            }

            inputStream = connection.getInputStream();
            try {
                String thisVideoURL = "";

                PlaylistParser parser = new PlaylistParser(inputStream, Format.EXT_M3U, Encoding.UTF_8);
                Playlist playlist = parser.parse();

                // Only a master playlist is read here; a media playlist parses fine but adds
                // nothing.
                if (playlist.getMediaPlaylist() == null) {
                    if (playlist.hasMasterPlaylist()) {
                        for (PlaylistData variant : playlist.getMasterPlaylist().getPlaylists()) {
                            thisVideoURL = variant.getUri();

                            // rtmp variants are skipped, and every kept variant is labelled m3u8
                            // without checking its extension.
                            if (thisVideoURL.startsWith("rtmp")) continue;
                            // Relative and protocol-relative variant URIs are resolved against the
                            // master playlist's URL.
                            if (!thisVideoURL.startsWith("http"))
                                thisVideoURL = new URL(url, thisVideoURL).toString();

                            parsedURLItems.add(new VideoDownloaderUtils.VideoURLSimpleItem(thisVideoURL, VideoDownloaderUtils.VIDEO_FILE_TYPE_M3U8));
                        }

                    }

                }
            } catch (Exception ex) {
                Log.i("VideoM3U8MasterPLParser", String.valueOf(ex.getMessage()));
                try {
                    // Parse whole file if parsing by a library failed
                    String domainName = url.getProtocol() + ":";
                    String fullDomainName = domainName + "//" + url.getAuthority();
                    if (connection != null) connection.disconnect();
                    connection = null;

                    url = new URL(urlString);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();

                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return parsedURLItems;
                    }

                    inputStream = new BufferedInputStream(connection.getInputStream());

                    BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                    String inputLine;
                    try {
                        while ((inputLine = in.readLine()) != null) {
                            // Tag lines and lines under 10 characters, such as blank ones, are
                            // skipped.
                            if (inputLine.startsWith("#")) continue;
                            if (inputLine.length() < 10) continue;

                            if (inputLine.startsWith("//")) inputLine = domainName + inputLine;
                            if (inputLine.startsWith("/")) inputLine = fullDomainName + inputLine;
                            // Paths relative to the playlist, e.g. "low/index.m3u8", are resolved
                            // against its URL.
                            if (!inputLine.contains("://")) inputLine = new URL(url, inputLine).toString();

                            // Each kept line makes its own request here, so the stored URL is the
                            // one reached after redirects.
                            inputLine = getRedirectedURL(inputLine);

                            // The type is recomputed for every line; a URL with no recognised
                            // extension that contains m3u8 anywhere is still tagged m3u8.
                            thisVideoFileType = VideoDownloaderUtils.getVideoFileType(inputLine);
                            if (thisVideoFileType.equals("") && inputLine.contains("m3u8")) {
                                thisVideoFileType = VideoDownloaderUtils.VIDEO_FILE_TYPE_M3U8;
                            }
                            // Only absolute http or https results are kept; an error while reading
                            // stops the scan but keeps the entries collected so far.
                            if (inputLine.startsWith("http://") || inputLine.startsWith("https://"))
                                parsedURLItems.add(new VideoDownloaderUtils.VideoURLSimpleItem(inputLine, thisVideoFileType));
                        }
                    } catch (Exception ignored) {
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        } finally {
            // Closes whichever stream was opened last, then the last connection.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }

            if (connection != null) connection.disconnect();
        }

        return parsedURLItems;
    }

    /**
     * Runs on the main thread and hands the list, possibly empty, to the delegate if one was
     * given.
     */
    @Override
    protected void onPostExecute(ArrayList<VideoDownloaderUtils.VideoURLSimpleItem> parsedURLItems) {
        if (delegate != null) delegate.M3U8MasterPLParserFinish(parsedURLItems);
    }
}

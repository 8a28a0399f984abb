/*
 * Fetches an HLS media playlist over HTTP, parses it, and downloads each listed segment in
 * playlist order, appending every segment's bytes to one file at downloadPath + outFileName.
 * doInBackground does all network and file work, reporting per-chunk progress through
 * publishProgress to onProgressUpdate, which fills the progress dialog's views when it is visible
 * and always updates the notification. The result string carries an error message; null means the
 * download finished, was cancelled, or the playlist had no tracks.
 */
package com.zenvalia.vpn.montok.browser.BDVideoDownloader;

import android.app.Dialog;
import android.content.Context;
import android.webkit.URLUtil;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvalia.vpn.montok.browser.R;
import com.iheartradio.m3u8.Encoding;
import com.iheartradio.m3u8.Format;
import com.iheartradio.m3u8.PlaylistParser;
import com.iheartradio.m3u8.data.TrackData;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;

/*
 * Downloads HLS M3U8 (m3u, m3u8, ext m3u, ext m3u8) playlists.
 */
public class VideoDownloaderM3U8 extends VideoDownloader {
    public VideoDownloaderM3U8(Context context, Dialog progressDialog, String downloadPath, String outFileName) {
        super(context, progressDialog, downloadPath, outFileName);
    }

    /**
     * params[0] must be the playlist URL; it is also the source of the base URL that relative
     * segment URIs are resolved against.
     */
    @Override
    protected String doInBackground(String... params) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(params[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();

            // read and parse the playlist
            input = connection.getInputStream();
            // Only the media playlist's track list is used, and its order decides the order
            // segments are appended to the output file.
            List<TrackData> tracks = new PlaylistParser(input, Format.EXT_M3U, Encoding.UTF_8).parse().getMediaPlaylist().getTracks();
            int fileCount = tracks.size();
            // With zero tracks no output file is created and the method falls through to return
            // null.
            if (fileCount > 0) {
                // Create an output stream that writes to a single file. Download each HTTP stream and add to this stream.
                output = new FileOutputStream(downloadPath + outFileName);

                String baseUrl = params[0].substring(0, params[0].lastIndexOf("/"));
                if (!baseUrl.endsWith("/")) {
                    baseUrl += "/";
                }
                int index = 1;
                for (TrackData trackData : tracks) {
                    HttpURLConnection fragmentConnection = null;
                    InputStream fragmentInput = null;
                    String videoFileUri = trackData.getUri();
                    // A protocol-relative segment, e.g. "//cdn/seg1.ts", gets the playlist's scheme.
                    if (videoFileUri.startsWith("//")) videoFileUri = new URI(baseUrl).getScheme() + ":" + videoFileUri;

                    // Segments named relative to the playlist, e.g. "seg1.ts", get the base
                    // prepended; full http:// or https:// URLs are left as they are.
                    if (!URLUtil.isNetworkUrl(videoFileUri) && !videoFileUri.startsWith("/")) {
                        videoFileUri = baseUrl + videoFileUri;
                    }
                    if (videoFileUri.startsWith("/")) {
                        URI uri = new URI(baseUrl);
                        String domain = uri.getScheme() + "://" + uri.getAuthority();
                        videoFileUri = domain + videoFileUri;
                    }

                    // fileName is used only as the fragment label shown in the dialog.
                    String fileName = URLUtil.guessFileName(videoFileUri, null, null);
                    url = new URL(videoFileUri);
                    try {
                        fragmentConnection = (HttpURLConnection) url.openConnection();
                        // Any segment answering other than 200 ends the whole download with an
                        // error string; bytes already written stay in the output file, which the
                        // outer finally closes.
                        fragmentConnection.connect();
                        // expect HTTP 200 OK
                        if (fragmentConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
                            return "Server returned HTTP " + fragmentConnection.getResponseCode()
                                    + " " + fragmentConnection.getResponseMessage();
                        // this will be useful to display download percentage
                        // might be -1: server did not report the length
                        int fileSize = fragmentConnection.getContentLength();
                        fragmentInput = fragmentConnection.getInputStream();
                        // 16 KB is read per chunk, and progress is published once per chunk.
                        byte data[] = new byte[16384];
                        long total = 0;
                        int count;


                        while ((count = fragmentInput.read(data)) != -1) {
                            // Cancellation is checked between chunks and returns null, the same
                            // result as success.
                            if (isCancelled()) {
                                fragmentInput.close();
                                return null;
                            }
                            total += count;
                            // publishing the progress....
                            if (fileSize > 0) { // only if total length is known
                                // total is a long, so total * 100 stays exact for large segments;
                                // e.g. 8192 of 32768 bytes gives 25.
                                int progressValue = (int) (total * 100 / fileSize);
                                publishProgress(new VideoDownloaderProgressData(fileCount, index, index, progressValue, outFileName, fileName));
                            }
                            // Writing each chunk right after it is read keeps segments and their
                            // bytes in order in the single output file.
                            output.write(data, 0, count);
                        }
                    } finally {
                        // Runs even on the early returns above, so each segment's stream and
                        // connection are released before the next one opens.
                        try {
                            if (fragmentInput != null)
                                fragmentInput.close();
                        } catch (IOException ignored) {
                        }
                        if (fragmentConnection != null)
                            fragmentConnection.disconnect();
                    }
                    // index is 1-based, so after the last segment it equals fileCount + 1.
                    index++;
                }
            }

        } catch (Exception e) {
            // Any failure, such as a malformed URI, a parse error or an I/O error, becomes the
            // returned string rather than propagating.
            return e.toString();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(VideoDownloaderProgressData... progress) {
        VideoDownloaderProgressData progressData = progress[0];
        // The dialog views are touched only while the dialog is shown; the notification below is
        // updated either way.
        if (isProgressDialogVisible) {
            TextView outFileTextView = mProgressDialog.findViewById(R.id.textViewOutFile);
            TextView fragNameTextView = mProgressDialog.findViewById(R.id.textViewCurrentFragment);
            TextView fragCountTextView = mProgressDialog.findViewById(R.id.textViewFragments);
            TextView totalProgressPercentTextView = mProgressDialog.findViewById(R.id.totalProgressPercent);
            TextView totalProgressCountTextView = mProgressDialog.findViewById(R.id.totalProgressCount);
            ProgressBar progressBarTotal = mProgressDialog.findViewById(R.id.progressBarTotal);
            ProgressBar progressBarCurrentFragment = mProgressDialog.findViewById(R.id.progressBarCurrentFragment);
            outFileTextView.setText(progressData.getOutFileName());
            fragNameTextView.setText(progressData.getCurrentFragmentName());
            fragCountTextView.setText(" (" + progressData.getCurrentFile() + "/" + progressData.getTotalFiles() + ")");
            // Integer division, e.g. segment 3 of 12 gives 300 / 12 = 25%.
            String totalProgressPercent = (progressData.getCurrentFile() * 100) / progressData.getTotalFiles() + "%";
            String totalProgressCount = progressData.getCurrentFile() + "/" + progressData.getTotalFiles();
            totalProgressPercentTextView.setText(totalProgressPercent);
            totalProgressCountTextView.setText(totalProgressCount);
            progressBarTotal.setMax(progressData.getTotalFiles());
            progressBarTotal.setProgress(progressData.getCurrentFile());
            // Max 100 matches the per-segment value, which doInBackground already computes as a
            // percentage.
            progressBarCurrentFragment.setMax(100);
            progressBarCurrentFragment.setProgress(progressData.getCurrentFragmentProgress());

        }
        // The same whole-playlist percentage as the dialog's, so segment 3 of 12 also shows 25 in
        // the notification.
        int percent = (progressData.getCurrentFile() * 100) / progressData.getTotalFiles();
        mProgressNotification.downloadProgress(100, percent);
    }
}

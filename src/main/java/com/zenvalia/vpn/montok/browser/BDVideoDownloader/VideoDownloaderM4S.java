/*
 * Downloads a segmented video described by a JSON manifest into one output file. It fetches the
 * manifest from the given URL and writes the Base64 init segment of the first video entry. It then
 * fetches each listed segment in order and appends its bytes to the same stream. The result is an
 * error message string, or null after success, cancellation or an empty manifest. Progress travels
 * as VideoDownloaderProgressData objects from the download loop to onProgressUpdate, which fills
 * the inherited dialog's views and the notification.
 */
package com.zenvalia.vpn.montok.browser.BDVideoDownloader;

import android.app.Dialog;
import android.content.Context;
import android.util.Base64;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvalia.vpn.montok.browser.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoDownloaderM4S extends VideoDownloader {
    public VideoDownloaderM4S(Context context, Dialog progressDialog, String downloadPath, String outFileName) {
        super(context, progressDialog, downloadPath, outFileName);
    }

    @Override
    protected String doInBackground(String... path) {
        int count;
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(path[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
            }
            // The whole manifest body is collected into sb; line separators are dropped, which
            // JSON parsing tolerates.
            String webstring = "";
            String line = "";
            StringBuffer sb = new StringBuffer();
            try {
                input = new BufferedInputStream(connection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                webstring = sb.toString();
            } catch (Exception e) {
                return e.toString();
            }
            // An empty body skips all parsing and falls through to return null, so no output file
            // is created.
            if (!webstring.equals("")) {
                String sourceUrl;
                JSONObject segment;
                String baseUrl;
                // read the segment description
                sourceUrl = path[0].substring(0, path[0].lastIndexOf('/') + 1);
                    JSONObject description = new JSONObject(webstring);
                baseUrl = description.getString("base_url");
                JSONArray videos = description.getJSONArray("video");
                // Only the first video entry is used; an empty array throws, and the outer catch
                // returns its text.
                JSONObject video = (JSONObject) videos.get(0);
                    String fragmentName = video.getString("init_segment");
                    sourceUrl += baseUrl + video.getString("base_url");
                    JSONArray segArray = video.getJSONArray("segments");
                    int maxFragmentsCounter = segArray.length();
                    // With zero segments the output file is never opened, not even for the init
                    // segment.
                    if (maxFragmentsCounter > 0) {
                    // save init segment
                    output = new FileOutputStream(downloadPath + outFileName);
                    // The init segment is embedded in the manifest as Base64, so it is decoded
                    // locally and written before any segment is fetched.
                    byte[] data = Base64.decode(fragmentName, Base64.DEFAULT);
                    output.write(data, 0, data.length);
                        for (int fragmentsCounter = 0; fragmentsCounter < maxFragmentsCounter; fragmentsCounter++) {
                        int currentFragmentProgress = 0;
                        segment = (JSONObject) segArray.get(fragmentsCounter);
                        fragmentName = segment.getString("url");
                        String currentFragmentUrl = sourceUrl + segment.getString("url");
                        URL urlFragment = new URL(currentFragmentUrl);
                        HttpURLConnection connectionFragment = (HttpURLConnection) urlFragment.openConnection();
                        connectionFragment.connect();
                        // A non-200 segment ends the whole download; bytes already written stay in
                        // the file, which the outer finally closes.
                        if (connectionFragment.getResponseCode() !=
                            HttpURLConnection.HTTP_OK) {
                            String error = "Server returned HTTP " + connectionFragment.getResponseCode() + " " + connectionFragment.getResponseMessage();
                            connectionFragment.disconnect();
                            return error;
                        }
                        int fileSizeFragment = connectionFragment.getContentLength();
                        InputStream inputStreamFragment = null;
                        try {
                            inputStreamFragment = connectionFragment.getInputStream();
                            byte buffer[] = new byte[16 * 1024];
                            long totalFragment = 0;
                            while ((count = inputStreamFragment.read(buffer)) != -1) {
                                // Cancellation is checked after every read, so it takes effect
                                // within one 16 KiB chunk and returns the same null as success.
                                if (isCancelled()) {
                                    inputStreamFragment.close();
                                    return null;
                                }
                                totalFragment += count;
                                // progress is only known when the server reports a content length
                                if (fileSizeFragment > 0) {
                                    // The long product avoids int overflow on large segments, e.g.
                                    // 4096 of 16384 bytes gives 25.
                                    currentFragmentProgress = (int) (totalFragment * 100 / fileSizeFragment);
                                    // fragmentsCounter is passed both as currentFile and as
                                    // totalProgress; it is zero-based, so the first segment
                                    // reports 0 of N.
                                    publishProgress(new VideoDownloaderProgressData(maxFragmentsCounter, fragmentsCounter, fragmentsCounter, currentFragmentProgress, outFileName, fragmentName));
                                }
                                // writing data to file
                                output.write(buffer, 0, count);
                            }
                        } finally {
                            // Each segment's stream and connection are released here whether the
                            // segment finished, failed or was cancelled, while output stays open
                            // for the next segment.
                            if (inputStreamFragment != null)  {
                                try { inputStreamFragment.close(); } catch (IOException e) { }
                            }
                            connectionFragment.disconnect();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                return e.toString();
        } finally {
            // The output file is closed on every exit path, including early error returns and
            // cancellation.
            try {
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (IOException ignored) {}
            if (connection != null) connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(VideoDownloaderProgressData... progress) {
        // Only the first element is used; each publishProgress call passes exactly one object.
        final VideoDownloaderProgressData progressData = progress[0];
        if(isProgressDialogVisible) {
            TextView textViewOutFile = mProgressDialog.findViewById(R.id.textViewOutFile);
            TextView textViewCurrentFragment = mProgressDialog.findViewById(R.id.textViewCurrentFragment);
            TextView textViewFragments = mProgressDialog.findViewById(R.id.textViewFragments);
            TextView textViewTotalProgressPercent = mProgressDialog.findViewById(R.id.totalProgressPercent);
            TextView textViewTotalProgressCount = mProgressDialog.findViewById(R.id.totalProgressCount);
            ProgressBar progressBarTotal = mProgressDialog.findViewById(R.id.progressBarTotal);
            ProgressBar progressBarCurrentFragment = mProgressDialog.findViewById(R.id.progressBarCurrentFragment);

            textViewOutFile.setText(progressData.getOutFileName());
            textViewCurrentFragment.setText(progressData.getCurrentFragmentName());

            textViewFragments.setText(
                    " (" + progressData.getCurrentFile() + "/"
                            + progressData.getTotalFiles() + ")"
            );

            // Updates only come from inside the segment loop, so totalFiles is at least 1 here;
            // e.g. currentFile 3 of 12 gives 3*100/12 = 25%.
            String totalProgressPercentString = ""
                    + progressData.getCurrentFile() * 100 / progressData.getTotalFiles() + "%";

            String totalProgressCountString = ""
                    + progressData.getCurrentFile() + "/" + progressData.getTotalFiles();

            textViewTotalProgressPercent.setText(totalProgressPercentString);
            textViewTotalProgressCount.setText(totalProgressCountString);

            // The total bar counts segments rather than percent, while the fragment bar below is
            // scaled to 100.
            progressBarTotal.setMax(progressData.getTotalFiles());
            progressBarTotal.setProgress(progressData.getCurrentFile());
            progressBarCurrentFragment.setMax(100);
            progressBarCurrentFragment.setProgress(progressData.getCurrentFragmentProgress());
        }
        // updating progress in notification
        int totalProgress = progressData.getCurrentFile() * 100 / progressData.getTotalFiles();
        mProgressNotification.downloadProgress(100, totalProgress);
    }
}

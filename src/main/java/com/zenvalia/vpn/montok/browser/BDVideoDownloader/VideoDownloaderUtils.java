/*
 * Detects and prepares web videos for saving: two value types pair a URL with its detected type
 * and an output name guessed from it, while static helpers classify URLs, skip listed hosts and
 * redirecting links, format sizes and pick a writable folder. getVideoFileType drives
 * classification from validVideoFileExtensions. Two AsyncTask subclasses do the network work off
 * the main thread: one reads Content-Length, and the other follows 301 and 302 redirects by hand.
 */
package com.zenvalia.vpn.montok.browser.BDVideoDownloader;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class VideoDownloaderUtils {
    public static final String VIDEO_FILE_TYPE_MP4 = "mp4";
    public static final String VIDEO_FILE_TYPE_M3U8 = "m3u8";
    public static final String VIDEO_FILE_TYPE_M4S = "m4s";



    /**
     * Order matters, since getVideoFileType returns the first entry that matches; it skips m4s,
     * which only the DASH marker test yields.
     */
    public static final String[] validVideoFileExtensions = new String[] { "mp4", "m4v", "3gp",
            "mp3", "m3u8" ,VIDEO_FILE_TYPE_M4S,"webm"
    };

    /**
     * A URL containing this path is typed m4s once both extension checks have failed.
     */
    private static final String VIDEO_M4S_DATA_CONTAINS = "/master.json";

    /**
     * The title and size are stored as given; only the output name is derived, and it comes from
     * the URL.
     */
    public static class VideoURLItem {
        private String videoURL = "";
        private String videoTitle = "";
        private long videoSize = -1;
        private String videoFileType = "";
        private String videoOutFileName = "";

        /**
         * Title-based names keep at most this many characters before .mp4 is added.
         */
        private final int MAX_FILENAME_LEN = 20;

        public VideoURLItem(String videoURLStr, String videoTitleStr, long videoSizeLong, String videoFileTypeStr) {
            videoURL = videoURLStr;
            videoTitle = videoTitleStr;
            videoSize = videoSizeLong;
            videoFileType = videoFileTypeStr;

            // guessFileName falls back to .bin when the URL shows no extension, and script names
            // end in .php, so both become .mp4, e.g. clip.php becomes clip.mp4; replace hits every
            // occurrence in the name, not just the suffix.
            videoOutFileName = URLUtil.guessFileName(videoURLStr, null, null);
            videoOutFileName = videoOutFileName.replace(".bin", ".mp4");
            videoOutFileName = videoOutFileName.replace(".php", ".mp4");

            // A # at position 0 is kept, since the test is greater than zero.
            int extraParamPos = videoOutFileName.indexOf("#");
            if (extraParamPos > 0) videoOutFileName = videoOutFileName.substring(0, extraParamPos);
        }

        public String getVideoURL() {
            return videoURL;
        }

        public String getVideoTitle() {
            return videoTitle;
        }

        public long getVideoSize() {
            return videoSize;
        }

        public String getVideoFileType() {
            return videoFileType;
        }

        public String getVideoOutFileName() {
            return videoOutFileName;
        }

        /**
         * A 28-character title such as A very long video title here becomes A very long video
         * ti.mp4; an empty title gives untitled.mp4.
         */
        public String getVideoOutFileNameFromTitle() {
            String outFileName = videoTitle;
            if (outFileName.length() > MAX_FILENAME_LEN) outFileName = outFileName.substring(0, MAX_FILENAME_LEN);
            if (outFileName.equals("")) outFileName = "untitled";
            outFileName += ".mp4";
            return outFileName;
        }
    }

    /**
     * Same name derivation as VideoURLItem, without title or size; the playlist parser builds
     * these.
     */
    public static class VideoURLSimpleItem {
        private String videoURL = "";
        private String videoFileType = "";
        private String videoOutFileName = "";

        public VideoURLSimpleItem(String videoURLStr, String videoFileTypeStr) {
            videoURL = videoURLStr;
            videoFileType = videoFileTypeStr;

            videoOutFileName = URLUtil.guessFileName(videoURLStr, null, null);
            videoOutFileName = videoOutFileName.replace(".bin", ".mp4");
            videoOutFileName = videoOutFileName.replace(".php", ".mp4");

            int extraParamPos = videoOutFileName.indexOf("#");

            if (extraParamPos > 0) videoOutFileName = videoOutFileName.substring(0, extraParamPos);

        }

        public String getVideoURL() {
            return videoURL;
        }

        public String getVideoFileType() {
            return videoFileType;
        }

        public String getVideoOutFileName() {
            return videoOutFileName;
        }
    }

    /**
     * Returns the Content-Length of the final target after any redirects the connection follows
     * itself. It returns -1 when the header is absent, the URL is malformed or the connection
     * fails. Referer is sent only when non-empty.
     */
    private static long getHTTPFileSize(String httpURLString, String refererStr) {
        long contentLength = -1;

        try {
            URL myFileUrl = new URL(httpURLString);

            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) myFileUrl.openConnection();
                conn.setInstanceFollowRedirects(true);

                if (refererStr != null && !refererStr.equals("")) conn.setRequestProperty("Referer", refererStr);
                conn.connect();
                contentLength = conn.getContentLengthLong();

            } catch (IOException ignored) {
                return contentLength;

            } finally {
                if (conn != null) conn.disconnect();
            }

        } catch (MalformedURLException ignored) {
            return contentLength;

        }

        return contentLength;

    }

    /**
     * onPostExecute does nothing, so the size has to be read from the task itself, for example
     * with get().
     */
    public static class HTTPFileSizeFetcher extends AsyncTask<String, Integer, Long> {
        private String requestReferer = "";

        public HTTPFileSizeFetcher(String referer) {
            this.requestReferer = referer;
        }

        @Override
        protected Long doInBackground(String... params) {
            return getHTTPFileSize(params[0], requestReferer);
        }

        protected void onProgressUpdate(Integer progress) {

        }

        @Override
        protected void onPostExecute(Long fileSize) {

        }
    }

    public static boolean listContainsURL(ArrayList<VideoURLItem> list, String url) {
        for (VideoURLItem item : list) {
            if (item.getVideoURL().equals(url)) return true;
        }
        return false;
    }

    /**
     * Matches on the name derived from the URL, so two different URLs that guess the same file
     * name count as a match.
     */
    public static boolean listContainsOutFileName(ArrayList<VideoURLItem> list, String fileName) {
        for (VideoURLItem item : list) {
            if (item.getVideoOutFileName().equals(fileName)) return true;
        }
        return false;
    }

    /**
     * Takes an extension, not a URL, and needs an exact, case-sensitive match.
     */
    public static boolean isValidVideoURL(String extension) {
        return Arrays.asList(validVideoFileExtensions).contains(extension);
    }

    public static String getVideoFileType(String url) {
        // The lower-cased name is tested with endsWith and no dot, so clip.mp4 gives mp4.
        String filename = URLUtil.guessFileName(url, null, null).toLowerCase();
        for (String extension : validVideoFileExtensions) if (!extension.equals(VIDEO_FILE_TYPE_M4S)) if (filename.endsWith(extension)) return extension;

        // For guessFileName's default downloadfile.bin or a .php script name, the raw URL is
        // searched instead, case-sensitively, and the first contained entry wins: a query holding
        // a.m3u8 gives m3u8 if no earlier entry such as mp4 appears.
        if (filename.equals("downloadfile.bin") || filename.endsWith(".php")) {
            for (String extension : validVideoFileExtensions) if (!extension.equals(VIDEO_FILE_TYPE_M4S)) if (url.contains(extension)) return extension;
        }

        // Determine whether to use DASH downloader or not
        if(url.contains(VIDEO_M4S_DATA_CONTAINS))
            return VIDEO_FILE_TYPE_M4S;

        // Empty means unknown; the playlist parser tests for it with equals.
        return "";
    }

    /**
     * Null counts as disabled; Locale.ROOT keeps the lower-casing independent of the device
     * locale.
     */
    public static boolean isDisabledURLParts(String url) {
        if (url == null) return true;
        String urlLCase = url.toLowerCase(Locale.ROOT);
        if (urlLCase.contains("youtube.googleapis.com")) return true;                             // YouTube API
        if (urlLCase.contains("googlevideo.com")) return true;                                    // Google Video
        if (urlLCase.contains("drive.google.com")) return true;                                   // Google Drive
        if (urlLCase.contains("piwik.php")) return true;                                          // anotherweb.php?v=720p#/download/piwik.php
        return false;
    }

    public static boolean isRedirectedLink(String url) {
        // Some file extensions may come several times in url string. This can cause problems.
        // Such as a grab.php download url with several ".mp4" parts in its query.
        if (url == null) return false;
        String urlLCase = url.toLowerCase();
        if (urlLCase.contains("grab.php?")) return true;
        return false;
    }

    /**
     * Uses binary units with two decimals and the default locale's separator: 1536 gives 1.50 Kb
     * and 5242880 gives 5.00 Mb. Negative values fall into the Kb branch, and sizes from 1024 Gb
     * up return an empty string.
     */
    public static String getStringSizeLengthFile(long size) {
        DecimalFormat df = new DecimalFormat("0.00");

        float sizeKb = 1024.0f;
        float sizeMb = sizeKb * sizeKb;
        float sizeGb = sizeMb * sizeKb;
        float sizeTerra = sizeGb * sizeKb;

        if (size < sizeMb)
            return df.format(size / sizeKb) + " Kb";
        else if (size < sizeGb)
            return df.format(size / sizeMb) + " Mb";
        else if (size < sizeTerra)
            return df.format(size / sizeGb) + " Gb";

        return "";
    }

    /**
     * Tries the public Movies folder, then public Downloads, then the external storage root,
     * keeping each only if it exists and is writable. It falls back to the internal files
     * directory when external storage is not mounted read-write or the root also fails. No folder
     * is created.
     */
    public static String getWritableFolder(Context ctx) {
        String writableFolder;
        File writableFolderFile;

        writableFolderFile = ctx.getFilesDir();

        if (externalStorageAvailable()) {
            String folderDL;

            try {
                folderDL = Environment.DIRECTORY_MOVIES;
                writableFolderFile = Environment.getExternalStoragePublicDirectory(folderDL);
                if (!writableFolderFile.exists() || !writableFolderFile.canWrite()) {
                    folderDL = Environment.DIRECTORY_DOWNLOADS;
                    writableFolderFile = Environment.getExternalStoragePublicDirectory(folderDL);
                }
                if (!writableFolderFile.exists() || !writableFolderFile.canWrite()) {
                    writableFolderFile = Environment.getExternalStorageDirectory();
                }
            } catch (Exception e) {
                // Some external storages may cause exceptions
                writableFolderFile = Environment.getExternalStorageDirectory();
            }

            if (!writableFolderFile.exists() || !writableFolderFile.canWrite()) {
                writableFolderFile = ctx.getFilesDir();
            }
        }

        writableFolder = writableFolderFile.getPath();

        return writableFolder;
    }

    /**
     * True only for MEDIA_MOUNTED; read-only and every other state give false.
     */
    private static boolean externalStorageAvailable() {
        String state = Environment.getExternalStorageState();

        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states,
            // but all we need
            // to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        return (mExternalStorageAvailable && mExternalStorageWriteable);

    }

    public static class HTTPRedirectURLFetcher extends AsyncTask<String, Integer, String> {
        private final int MAX_REDIRECTS = 5;

        @Override
        protected String doInBackground(String... params) {
            String httpURLString = params[0];
            HttpURLConnection connection = null;

            try {
                URL url = new URL(httpURLString);
                int redirects = 0;

                redirectLoop:
                for (; redirects < MAX_REDIRECTS; redirects++) {
                    // Only the newest connection stays open; finally closes the last one.
                    if (connection != null) connection.disconnect();
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();

                    switch (connection.getResponseCode()) {
                        case HttpURLConnection.HTTP_MOVED_PERM:
                        case HttpURLConnection.HTTP_MOVED_TEMP:
                            String location = connection.getHeaderField("Location");
                            // A relative Location is resolved against the current URL, and
                            // httpURLString tracks it so the catch can return the latest hop.
                            url = new URL(url, location);
                            httpURLString = url.toExternalForm();
                            break;
                        default:
                            break redirectLoop;
                    }
                }

                String finalURLString = httpURLString;
                // connection.getURL() can differ from the requested URL when the connection
                // followed redirects by itself, so it takes priority, unless the hops ran out and
                // the last Location was never requested.
                if(redirects < MAX_REDIRECTS && connection.getURL()!=null) {
                    finalURLString = connection.getURL().toExternalForm();
                }
                if (finalURLString != null && !httpURLString.equals(finalURLString)) httpURLString = finalURLString;

                return httpURLString;

            } catch (Exception ex) {
                return httpURLString;

            } finally {
                if (connection != null) connection.disconnect();
            }
        }
    }
}

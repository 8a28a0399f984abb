/*
 * Shared lifecycle for the stream savers. onPreExecute builds the notification and shows the
 * dialog on the main thread. Subclasses do the saving in doInBackground and report
 * VideoDownloaderProgressData as progress. Then either onPostExecute or onCancelled closes the
 * dialog and settles the notification. isProgressDialogVisible records whether the dialog is still
 * on screen after the user dismisses it.
 */
package com.zenvalia.vpn.montok.browser.BDVideoDownloader;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zenvalia.vpn.montok.browser.R;

/**
 * Base of the downloaders: shows the progress dialog and the notification while params[0] is
 * saved to downloadPath + outFileName. A null result means done, any other result is the error
 * text.
 */
public abstract class VideoDownloader extends AsyncTask<String, VideoDownloaderProgressData, String> {
    protected Context mContext;
    protected Dialog mProgressDialog;
    protected String downloadPath;
    protected String outFileName;
    protected boolean isProgressDialogVisible = false;
    protected VideoDownloaderNotification mProgressNotification;

    public VideoDownloader(Context context, Dialog progressDialog, String downloadPath, String outFileName) {
        this.mContext = context;
        this.mProgressDialog = progressDialog;
        this.downloadPath = downloadPath;
        this.outFileName = outFileName;
    }

    @Override
    protected void onPreExecute() {
        // Created here on the main thread; its id comes from outFileName, so two downloads with
        // the same outFileName share one notification.
        mProgressNotification = new VideoDownloaderNotification(mContext, outFileName);
        // Once the dialog is dismissed (back key), the download goes on with the notification alone.
        mProgressDialog.setOnDismissListener(dialog -> isProgressDialogVisible = false);
        // cancel(true) interrupts the worker, and AsyncTask then calls onCancelled instead of
        // onPostExecute, so no toast is shown.
        mProgressDialog.findViewById(R.id.btnCancelDownload).setOnClickListener(v -> cancel(true));
        mProgressDialog.show();
        isProgressDialogVisible = true;
    }

    @Override
    protected void onPostExecute(String result) {
        mProgressDialog.dismiss();
        // Example: downloadPath "/files/" and outFileName "out.ts" give "Saved to /files/out.ts",
        // so downloadPath must already end with a separator.
        String message = result == null ? "Saved to " + downloadPath + outFileName : result;
        mProgressNotification.downloadFinished(message);
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCancelled(String result) {
        mProgressDialog.dismiss();
        // The entry is removed outright rather than marked finished, so a cancel leaves nothing
        // behind.
        mProgressNotification.cancel();
    }
}

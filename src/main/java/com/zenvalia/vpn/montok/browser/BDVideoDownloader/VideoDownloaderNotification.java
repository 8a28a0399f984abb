/*
 * Keeps one notification per output file. The constructor registers a low-importance channel and
 * posts an empty bar. downloadProgress moves the bar, and downloadFinished or cancel ends it. All
 * calls post through the same builder and id, so each call replaces the previous state of the same
 * entry.
 */
package com.zenvalia.vpn.montok.browser.BDVideoDownloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Progress notification for the file being saved; each output file name has its own.
 */
public class VideoDownloaderNotification {
    private static final String CHANNEL_ID = "downloads";
    private final NotificationManager mNotificationManager;
    private final Notification.Builder mBuilder;
    private final int notificationId;

    public VideoDownloaderNotification(Context context, String outFileName) {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists is allowed, so every download can call this
        // without checking first.
        mNotificationManager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW));
        mBuilder = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(outFileName)
                .setOngoing(true);
        // The same name gives the same id, so a second download of that file overwrites the first
        // one's entry; different names whose hash codes match also collide.
        notificationId = outFileName.hashCode();
        // Posts 0 of 100 at once, so the entry is visible before the first real update.
        downloadProgress(100, 0);
    }

    public void downloadProgress(int max, int progress) {
        mNotificationManager.notify(notificationId, mBuilder.setProgress(max, progress, false).build());
    }

    /**
     * Drops the bar and shows the outcome: where the file was saved, or the error text.
     */
    public void downloadFinished(String text) {
        // setProgress(0, 0, false) removes the bar, and setOngoing(false) lets the finished entry
        // be swiped away.
        mNotificationManager.notify(notificationId, mBuilder.setProgress(0, 0, false)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentText(text)
                .setOngoing(false)
                .build());
    }

    public void cancel() {
        mNotificationManager.cancel(notificationId);
    }
}

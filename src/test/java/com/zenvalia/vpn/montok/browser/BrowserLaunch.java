/*
 * Runs the real start screen under Robolectric and prints what happens: first the proxy entries
 * with their flags, then, given -Durl, the download of that address. It waits up to 60 seconds for
 * either a toast or the variant chooser. If the chooser appeared, it clicks the -Dpick entry and
 * waits again for the toast. Finally it prints the dialog fields, the toast and the saved file's
 * size. printProgress is polled inside both waits, so each change in the notification is printed
 * as the download runs.
 */
package com.zenvalia.vpn.montok.browser;

import static com.zenvalia.vpn.montok.browser.TestServer.runLooperUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, with Robolectric as the host: mvn -B -q test -Dtest=BrowserLaunch [-Dproxies=URL]
 * [-Durl=URL] [-Dpick=N]. Prints what the screen shows; asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserLaunch {
    /**
     * Text fields of the download dialog, printed by resource entry name once the download ends.
     */
    private static final int[] DIALOG_FIELDS = { R.id.textViewOutFile, R.id.textViewCurrentFragment,
            R.id.textViewFragments, R.id.totalProgressPercent, R.id.totalProgressCount };
    private String lastProgress = "";

    @Test
    public void launch() throws Exception {
        String proxies = System.getProperty("proxies");
        // Without -Dproxies, the stored or default preference URL is used.
        if (proxies != null) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .edit().putString("proxy_list_url", proxies).commit();
        }
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        Spinner spinner = activity.findViewById(R.id.main_omnibox_proxy);
        // Uses the default 10-second wait; if nothing arrives, the loop below prints no entries.
        if (!runLooperUntil(() -> spinner.getCount() > 0)) System.out.println("proxy list: none arrived");
        for (int i = 0; i < spinner.getCount(); i++) {
            // getView with a null convertView builds a fresh row as the spinner shows it; the left
            // compound drawable is the flag.
            TextView entry = (TextView) spinner.getAdapter().getView(i, null, spinner);
            System.out.println("proxy " + i + ": " + entry.getText()
                    + (entry.getCompoundDrawables()[0] != null ? " [flag]" : " [no flag]"));
        }

        String url = System.getProperty("url");
        // Without -Durl, only the proxy list is printed.
        if (url == null) return;
        ((EditText) activity.findViewById(R.id.main_omnibox_input)).setText(url);
        activity.findViewById(R.id.main_omnibox_videos).performClick();
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        runLooperUntil(() -> {
            printProgress(notificationManager);
            // A master playlist brings the chooser and no toast, so either one ends the first
            // wait.
            return ShadowToast.getLatestToast() != null || ShadowDialog.getLatestDialog() instanceof AlertDialog;
        }, 60000);
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
            ListView chooser = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            for (int i = 0; i < chooser.getCount(); i++) System.out.println("chooser " + i + ": " + chooser.getItemAtPosition(i));
            // Defaults to the first variant.
            int pick = Integer.parseInt(System.getProperty("pick", "0"));
            System.out.println("picked: " + pick);
            shadowOf(chooser).performItemClick(pick);
        }
        // For a media playlist the toast is already there, so this returns at once.
        runLooperUntil(() -> {
            printProgress(notificationManager);
            return ShadowToast.getLatestToast() != null;
        }, 60000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Skipped when the chooser, or no dialog at all, is the latest one shown.
        if (dialog != null && !(dialog instanceof AlertDialog)) {
            for (int id : DIALOG_FIELDS) {
                System.out.println("dialog " + activity.getResources().getResourceEntryName(id) + ": "
                        + ((TextView) dialog.findViewById(id)).getText());
            }
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // On failure the toast holds error text rather than a path, so isFile is false and nothing
        // more is printed.
        String saved = ShadowToast.getTextOfLatestToast().replaceFirst("^Saved to ", "");
        if (new File(saved).isFile()) System.out.println("saved file: " + saved + " (" + new File(saved).length() + " bytes)");
    }

    private void printProgress(NotificationManager notificationManager) {
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            // A finished notification has max 0, so its text is printed instead of a count.
            int max = notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            String progress = max == 0 ? "notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    : "notification progress: " + notification.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + max;
            if (!progress.equals(lastProgress)) System.out.println(progress);
            lastProgress = progress;
        }
    }
}

/*
 * Drives BrowserActivity end to end. Each test types an address into the omnibox, presses the
 * videos button and runs the main looper until the expected toast or dialog appears. Segments are
 * served by a local TestServer. The proxy preference is pointed at that server before the activity
 * starts. The start-up fetch then requests the unserved /proxies.txt there and gets 404 instead of
 * using the default address.
 */
package com.zenvalia.vpn.montok.browser;

import static com.zenvalia.vpn.montok.browser.TestServer.runLooperUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.zenvalia.vpn.montok.browser.BDVideoDownloader.VideoDownloaderUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    private static final String PLAYLIST_HEAD = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n";
    private TestServer server;
    private BrowserActivity activity;

    @Before
    public void startActivity() throws Exception {
        server = new TestServer();
        // commit() writes synchronously, so the value is stored before onCreate reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("proxy_list_url", server.url("/proxies.txt")).commit();
        activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void pressVideos(String url) {
        ((EditText) activity.findViewById(R.id.main_omnibox_input)).setText(url);
        activity.findViewById(R.id.main_omnibox_videos).performClick();
    }

    private String savedContent(String fileName) throws Exception {
        // The first toast marks the end of the download; if none comes before the timeout, the
        // test fails here rather than on a missing file.
        assertTrue(runLooperUntil(() -> ShadowToast.getLatestToast() != null));
        // The same path BrowserActivity builds: writable folder, slash, then the name taken from
        // the address.
        String path = VideoDownloaderUtils.getWritableFolder(activity) + "/" + fileName;
        assertEquals("Saved to " + path, ShadowToast.getTextOfLatestToast());
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void mediaPlaylistIsSavedInOrder() throws Exception {
        // b.ts is listed before a.ts, so the saved BBAA proves playlist order.
        server.serve("/hls/media.m3u8", PLAYLIST_HEAD + "#EXTINF:2.0,\nb.ts\n#EXTINF:2.0,\na.ts\n#EXT-X-ENDLIST\n")
                .serve("/hls/a.ts", "AA").serve("/hls/b.ts", "BB");

        pressVideos(server.url("/hls/media.m3u8"));

        assertEquals("BBAA", savedContent("media.m3u8"));
    }

    @Test
    public void masterPlaylistOffersItsVariantsAndSavesThePickedOne() throws Exception {
        server.serve("/hls/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=400000\nlow.m3u8\n"
                        + "#EXT-X-STREAM-INF:BANDWIDTH=1200000\nhigh.m3u8\n")
                .serve("/hls/high.m3u8", PLAYLIST_HEAD + "#EXTINF:2.0,\nh.ts\n#EXT-X-ENDLIST\n").serve("/hls/h.ts", "HH");

        pressVideos(server.url("/hls/master.m3u8"));
        // The chooser is the AlertDialog that M3U8MasterPLParserFinish shows once the parser
        // finishes.
        assertTrue(runLooperUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        ListView chooser = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Variant lines are resolved against the master list's folder.
        assertArrayEquals(new Object[] { server.url("/hls/low.m3u8"), server.url("/hls/high.m3u8") },
                new Object[] { chooser.getItemAtPosition(0), chooser.getItemAtPosition(1) });
        // Position 1 is high.m3u8; only it and h.ts are served, so picking low.m3u8 would hit a
        // 404.
        shadowOf(chooser).performItemClick(1);

        assertEquals("HH", savedContent("high.m3u8"));
    }

    @Test
    public void masterJsonSavesInitThenSegments() throws Exception {
        // The top base_url media/ and the video base_url v/ stack onto the master's folder, giving
        // /clip/media/v/s1.m4s.
        server.serve("/clip/master.json", "{\"base_url\":\"media/\",\"video\":[{\"base_url\":\"v/\",\"init_segment\":\"SU5JVA==\","
                        + "\"segments\":[{\"url\":\"s1.m4s\"},{\"url\":\"s2.m4s\"}]}]}")
                .serve("/clip/media/v/s1.m4s", "S1").serve("/clip/media/v/s2.m4s", "S2");

        pressVideos(server.url("/clip/master.json"));

        // The init segment's bytes come first, then s1 and s2 in list order.
        assertEquals("INITS1S2", savedContent("master.json"));
    }

    @Test
    public void cancelButtonStopsTheDownload() throws Exception {
        // held.ts is answered only after releaseHeld, so the download is still running when cancel
        // is pressed.
        server.serve("/hls/slow.m3u8", PLAYLIST_HEAD + "#EXTINF:2.0,\na.ts\n#EXTINF:2.0,\nheld.ts\n#EXT-X-ENDLIST\n")
                .serve("/hls/a.ts", "AA").hold("/hls/held.ts", "HELD");

        pressVideos(server.url("/hls/slow.m3u8"));
        // Waits until held.ts has actually been requested, so a.ts is done and the task is
        // mid-download.
        assertTrue(server.heldRequestReached.await(10, TimeUnit.SECONDS));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnCancelDownload).performClick();
        // Released only after the cancel, so the held handler can answer and finish.
        server.releaseHeld.countDown();

        assertTrue(runLooperUntil(() -> !dialog.isShowing()));
        // No toast, because onCancelled runs instead of onPostExecute.
        assertNull(ShadowToast.getLatestToast());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification was removed, not left behind as finished.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void urlThatIsNoStreamOrDisabledIsRefused() {
        // page.html matches no known type, so the final branch of downloadVideo answers.
        pressVideos(server.url("/page.html"));
        assertEquals("Not a video stream this app saves: " + server.url("/page.html"), ShadowToast.getTextOfLatestToast());

        // The disabled check looks at parts of the whole address, so a path segment is enough to
        // trigger it.
        pressVideos(server.url("/googlevideo.com/v.m3u8"));
        assertEquals("Downloads from this address are disabled", ShadowToast.getTextOfLatestToast());
    }
}

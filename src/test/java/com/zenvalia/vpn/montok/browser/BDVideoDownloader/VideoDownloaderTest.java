/*
 * Runs the two downloaders against a local TestServer inside Robolectric and checks the saved
 * bytes, the result string and the toast. run() takes the background result with get(), then
 * drives the main looper until the dialog closes. That second step is needed because
 * onPostExecute, which shows the toast and dismisses the dialog, only runs on the main looper. All
 * tests share one dialog built from the download layout, which VideoDownloader needs for its
 * cancel button.
 */
package com.zenvalia.vpn.montok.browser.BDVideoDownloader;

import static com.zenvalia.vpn.montok.browser.TestServer.runLooperUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.zenvalia.vpn.montok.browser.R;
import com.zenvalia.vpn.montok.browser.TestServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoDownloaderTest {
    /**
     * Header lines of a media playlist; each test appends its EXTINF entries and EXT-X-ENDLIST.
     */
    private static final String PLAYLIST_HEAD = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n";
    private final TestServer server;
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Dialog dialog = new Dialog(activity);
    /**
     * Ends with a slash because the downloader appends the file name directly.
     */
    private final String folder = activity.getFilesDir() + "/";

    public VideoDownloaderTest() throws Exception {
        server = new TestServer();
        dialog.setContentView(R.layout.download_dialog);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String run(VideoDownloader downloader, String url) throws Exception {
        String result = downloader.execute(url).get();
        // Without this, the toast and the dialog would still show their state from before
        // onPostExecute.
        runLooperUntil(() -> !dialog.isShowing());
        return result;
    }

    @Test
    public void m3u8JoinsRelativeAbsolutePathAndFullSegmentsInPlaylistOrder() throws Exception {
        // The segments are listed as c.ts, /hls/a.ts and a full URL: one relative to the playlist
        // folder, one absolute path and one complete address.
        server.serve("/hls/list.m3u8", PLAYLIST_HEAD + "#EXTINF:2.0,\nc.ts\n#EXTINF:2.0,\n/hls/a.ts\n#EXTINF:2.0,\n"
                + server.url("/cdn/b.ts") + "\n#EXT-X-ENDLIST\n")
                .serve("/hls/a.ts", "AAAA").serve("/cdn/b.ts", "BBBB").serve("/hls/c.ts", "CCCC");

        assertNull(run(new VideoDownloaderM3U8(activity, dialog, folder, "out.ts"), server.url("/hls/list.m3u8")));

        // CCCC first proves the file follows playlist order, not name order.
        assertEquals("CCCCAAAABBBB", new String(Files.readAllBytes(new File(folder + "out.ts").toPath())));
        assertEquals("Saved to " + folder + "out.ts", ShadowToast.getTextOfLatestToast());
        // 3/3 shows the count field was updated for every segment, ending at the total.
        assertEquals("3/3", ((TextView) dialog.findViewById(R.id.totalProgressCount)).getText().toString());
    }

    @Test
    public void m3u8SegmentAnswering404GivesItsErrorText() throws Exception {
        // gone.ts has no context on the server, so it answers 404 there.
        server.serve("/hls/list.m3u8", PLAYLIST_HEAD + "#EXTINF:2.0,\na.ts\n#EXTINF:2.0,\ngone.ts\n#EXT-X-ENDLIST\n")
                .serve("/hls/a.ts", "AAAA");

        String result = run(new VideoDownloaderM3U8(activity, dialog, folder, "out.ts"), server.url("/hls/list.m3u8"));

        // On failure the result is the error text instead of null, and the same text reaches the
        // toast.
        assertEquals("Server returned HTTP 404 Not Found", result);
        assertEquals(result, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void m4sWithNoSegmentsWritesNoFileAndFailingSegmentGivesItsErrorText() throws Exception {
        // Both JSON files hold one video entry with a base64 init segment; the first lists no
        // segments, the second names one the server does not serve.
        server.serve("/empty/master.json", "{\"base_url\":\"\",\"video\":[{\"base_url\":\"v/\",\"init_segment\":\"SU5JVA==\",\"segments\":[]}]}")
                .serve("/gone/master.json", "{\"base_url\":\"\",\"video\":[{\"base_url\":\"v/\",\"init_segment\":\"SU5JVA==\",\"segments\":[{\"url\":\"s1.m4s\"}]}]}");

        assertNull(run(new VideoDownloaderM4S(activity, dialog, folder, "empty.mp4"), server.url("/empty/master.json")));
        // With an empty segment list no file is created at all, though an init segment exists, and
        // the result is still null.
        assertFalse(new File(folder + "empty.mp4").exists());

        String result = run(new VideoDownloaderM4S(activity, dialog, folder, "gone.mp4"), server.url("/gone/master.json"));
        assertEquals("Server returned HTTP 404 Not Found", result);
        assertEquals(result, ShadowToast.getTextOfLatestToast());
    }
}

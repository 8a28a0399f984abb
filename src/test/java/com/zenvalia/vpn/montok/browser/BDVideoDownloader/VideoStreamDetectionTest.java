/*
 * Checks how getVideoFileType classes addresses, how VideoM3U8MasterPLParser reads a master list
 * through its line-by-line fallback, and when VideoM3U8Checker says no. The parser and checker
 * tests request from a local TestServer and block on get().
 */
package com.zenvalia.vpn.montok.browser.BDVideoDownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zenvalia.vpn.montok.browser.TestServer;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoStreamDetectionTest {
    /**
     * A master list: one variant line after a stream tag, with no segments.
     */
    private static final String MASTER = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=400000\nlow.m3u8\n";
    private final TestServer server;

    public VideoStreamDetectionTest() throws Exception {
        server = new TestServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void videoFileTypeFollowsExtensionOrderThenFallbackThenMasterJson() {
        // Matching ignores case, and a query after the extension is allowed.
        assertEquals("mp4", VideoDownloaderUtils.getVideoFileType("http://h/a/Clip.MP4"));
        assertEquals("m3u8", VideoDownloaderUtils.getVideoFileType("http://h/a/index.m3u8?token=1"));
        // An .m4s extension alone is not recognised; m4s only comes from master.json with
        // base64_init, as tested below.
        assertEquals("", VideoDownloaderUtils.getVideoFileType("http://h/a/seg.m4s"));
        // webm is not among the types found here, while the later mp4 in the query is.
        assertEquals("mp4", VideoDownloaderUtils.getVideoFileType("http://h/get.php?f=a.webm&b=c.mp4"));
        // With a bare / path the query's m3u8 counts, but with a path such as /stream it does not.
        assertEquals("m3u8", VideoDownloaderUtils.getVideoFileType("http://h/?f=a.m3u8"));
        assertEquals("", VideoDownloaderUtils.getVideoFileType("http://h/stream?f=a.m3u8"));
        assertEquals("m4s", VideoDownloaderUtils.getVideoFileType("http://h/v/master.json?base64_init=1"));
        assertEquals("", VideoDownloaderUtils.getVideoFileType("http://h/page.html"));
    }

    @Test
    public void masterParserFallsBackToLinesWhenTheLibraryRefusesTheFile() throws Exception {
        String authority = server.url("").substring("http:".length());
        // The inserted unknown tag makes the library refuse the file, forcing the line fallback.
        // The appended lines are an absolute path, a short line, a protocol-relative line and a
        // relative path.
        server.serve("/pl/odd.m3u8", MASTER.replace("\n#EXT", "\n#EXT-X-UNKNOWN-TAG:1\n#EXT") + "/pl/abs.m3u8\nshort\n"
                + authority + "/pl/proto.mp4\nrelative/low.m3u8\n");

        // No response target is passed; the result is read through get() instead.
        ArrayList<VideoDownloaderUtils.VideoURLSimpleItem> items = new VideoM3U8MasterPLParser(null).execute(server.url("/pl/odd.m3u8")).get();

        // Lines shorter than 10 characters (low.m3u8, short) are not kept.
        assertEquals(3, items.size());
        // Each line is resolved against the playlist: an absolute path against the host, a
        // protocol-relative line gets http:, and a relative one joins the /pl/ folder.
        String[][] expected = { { server.url("/pl/abs.m3u8"), "m3u8" }, { server.url("/pl/proto.mp4"), "mp4" },
                { server.url("/pl/relative/low.m3u8"), "m3u8" } };
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], items.get(i).getVideoURL());
            assertEquals(expected[i][1], items.get(i).getVideoFileType());
        }
    }

    @Test
    public void checkerRefusesMasterPlaylistAndMissingFile() throws Exception {
        server.serve("/pl/master.m3u8", MASTER);
        // A master list is refused just like a 404, so both go to the parser in BrowserActivity.
        assertFalse(new VideoM3U8Checker().execute(server.url("/pl/master.m3u8")).get());
        assertFalse(new VideoM3U8Checker().execute(server.url("/pl/missing.m3u8")).get());
    }
}

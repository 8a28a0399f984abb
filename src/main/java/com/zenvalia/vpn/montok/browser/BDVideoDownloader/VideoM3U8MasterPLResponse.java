/*
 * Callback that receives VideoM3U8MasterPLParser's stream list once it finishes.
 */
package com.zenvalia.vpn.montok.browser.BDVideoDownloader;

import java.util.ArrayList;

public interface VideoM3U8MasterPLResponse {
    void M3U8MasterPLParserFinish(ArrayList<VideoDownloaderUtils.VideoURLSimpleItem> parsedURLItems);
}

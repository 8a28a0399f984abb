/*
 * Immutable carrier of one progress snapshot: segment count, current zero-based segment index,
 * percentage of the current segment, and the output and segment names, built by the download loop
 * and read by onProgressUpdate.
 */
package com.zenvalia.vpn.montok.browser.BDVideoDownloader;

public class VideoDownloaderProgressData {
    private int totalFiles = 0;
    private int currentFile = 0;
    private int totalProgress = 0;
    private int currentFragmentProgress = 0;
    private String outFileName = "";
    private String currentFragmentName = "";

    /**
     * This is the only constructor, so every field default is replaced; the strings hold whatever
     * was passed, including null.
     */
    public VideoDownloaderProgressData(int totalFiles, int currentFile, int totalProgress, int currentFragmentProgress, String outFileName, String currentFragmentName) {
        this.totalFiles = totalFiles;
        this.currentFile = currentFile;
        // Nothing reads totalProgress; the downloaders pass the segment index for it.
        this.totalProgress = totalProgress;
        this.currentFragmentProgress = currentFragmentProgress;
        this.outFileName = outFileName;
        this.currentFragmentName = currentFragmentName;
    }

    public int getTotalFiles() { return totalFiles; }
    public int getCurrentFile() { return currentFile; }
    public int getTotalProgress() { return totalProgress; }
    public int getCurrentFragmentProgress() { return currentFragmentProgress; }
    public String getOutFileName() { return outFileName; }
    public String getCurrentFragmentName() { return currentFragmentName; }
}

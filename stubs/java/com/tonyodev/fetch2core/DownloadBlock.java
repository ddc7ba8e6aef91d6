// Stand-in for Fetch2 (com.tonyodev.fetch2core): a small working replacement written from this app's calls.
package com.tonyodev.fetch2core;

/**
 * The byte range one connection of a download covers. This stand-in downloads each file over a
 * single connection, so a download has exactly one block.
 */
public final class DownloadBlock {
    private final int downloadId;
    private final long endByte;
    private final long downloadedBytes;

    public DownloadBlock(int downloadId, long endByte, long downloadedBytes) {
        this.downloadId = downloadId;
        this.endByte = endByte;
        this.downloadedBytes = downloadedBytes;
    }

    public int getDownloadId() {
        return downloadId;
    }

    /** Last byte of the file, or -1 while the server has not told the length. */
    public long getEndByte() {
        return endByte;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }
}

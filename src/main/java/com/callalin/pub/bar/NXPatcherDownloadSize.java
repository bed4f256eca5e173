/*
 * Plain holder of a patch's total and downloaded bytes and file counts; anyone may read the
 * values, but only code in this package can set them.
 */
package com.callalin.pub.bar;

import android.support.annotation.Keep;

/**
 * Byte and file counts of a patch, as a total or as the part of the current session.
 */
@Keep
public class NXPatcherDownloadSize {
    /**
     * Bytes are kept as long and file counts as int.
     */
    private long totalByte;
    private long downloadedByte;
    private int totalFileCount;
    private int downloadedFileCount;

    /**
     * Getters return whatever was last set, zero before any setter runs.
     */
    public long getTotalByte() {
        return this.totalByte;
    }

    void setTotalByte(long byteSize) {
        this.totalByte = byteSize;
    }

    public long getDownloadedByte() {
        return this.downloadedByte;
    }

    void setDownloadedByte(long byteSize) {
        this.downloadedByte = byteSize;
    }

    public int getTotalFileCount() {
        return this.totalFileCount;
    }

    void setTotalFileCount(int fileCount) {
        this.totalFileCount = fileCount;
    }

    public int getDownloadedFileCount() {
        return this.downloadedFileCount;
    }

    void setDownloadedFileCount(int fileCount) {
        this.downloadedFileCount = fileCount;
    }
}

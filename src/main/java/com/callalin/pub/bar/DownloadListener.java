/*
 * Callbacks through which a download reports byte progress and then how it ended (failure, finish
 * or cancellation), each ending keyed by a tag string.
 */
package com.callalin.pub.bar;

public interface DownloadListener {
    void onProgress(long receivedBytes);
    
    void onFailed(String tag);
    
    void onFinished(String tag, long receivedBytes);
    
    void onCancelled(String tag, long receivedBytes);
}

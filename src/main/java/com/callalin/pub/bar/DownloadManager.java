/*
 * Starts one download task per patch file on a bounded thread pool, after checking that the file's
 * relative path cannot climb out of the temp folder. Every task reports back to this manager,
 * which keeps a running byte total and forwards events to a notifier. After cancelAll, task
 * endings are absorbed instead of forwarded. Once the cancel has drained the task map, the map is
 * dropped and the pool is shut down, so a manager cannot be reused after a cancel has drained.
 * start must come before any callbacks, and cancelAll ends the whole batch.
 */
package com.callalin.pub.bar;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs DownloadTasks on a fixed pool, keeps them keyed by destination, and sums progress for the
 * notifier. Tasks call back on the pool's threads, so the map and the sum are used under the
 * manager's lock.
 */
public class DownloadManager implements DownloadListener {
    
    /**
     * Its size is fixed at construction, so at most maxConcurrentCount tasks run at once and the
     * rest wait in the pool's queue.
     */
    private ExecutorService executor;
    /**
     * Keyed by toKey(destination). Insertion order is kept, so cancelAll walks tasks in the order
     * they were started. The field becomes null only through shutDownWhenDrained.
     */
    private Map<String, DownloadTask> pendingTasks;
    private DownloadState state;
    
    /**
     * The sum over all tasks of the bytes they reported through onProgress, including bytes
     * already on disk when a task resumed.
     */
    private long downloadedBytes;
    private NXPatcherDownloadService.DownloadNotifier listener;
    
    enum DownloadState {
        PROGRESS(200),
        CANCELED(201),
        ;
        
        private int code;
        DownloadState(int code) {
            this.code = code;
        }
        
    }
    
    DownloadManager(NXPatcherDownloadService.DownloadNotifier notifier, int maxConcurrentCount) {
        executor = Executors.newFixedThreadPool(maxConcurrentCount);
        pendingTasks = new LinkedHashMap<>();
        listener = notifier;
        downloadedBytes = 0;
        
        state = DownloadState.PROGRESS;
    }
    
    /**
     * Synchronized with the callbacks, so a task that finishes on a pool thread cannot remove its
     * entry while another entry is being checked or added here.
     */
    private synchronized void startDownload(String destination, String url) {
        String taskTag = toKey(destination);
        if(canStart(taskTag)) {
            DownloadTask task = new DownloadTask(destination, url, this);
            pendingTasks.put(taskTag, task);
            executor.submit(task);
        }
    }
    
    /**
     * A start is allowed when the key is absent, maps to null, or maps to a task that is neither
     * STARTED nor PROGRESS. A task that is queued but not yet running counts as inactive and can
     * be replaced.
     */
    private boolean canStart(String taskTag) {
        return !pendingTasks.containsKey(taskTag) ||
                pendingTasks.get(taskTag) == null ||
                !pendingTasks.get(taskTag).isActive();
    }
    
    /**
     * The key is the decimal text of the destination's hashCode. A null destination maps to the
     * single key "".
     */
    private String toKey(String tag) {
        return tag != null ? String.valueOf(tag.hashCode()) : "";
    }
    
    /**
     * Returns -1 once a drained cancel has set the map to null.
     */
    synchronized int getTaskCount() {
        return pendingTasks != null ? pendingTasks.size() : -1;
    }
    
    /**
     * The first call from a task carries the length already on disk, and later calls carry each
     * chunk. A task resuming at 100 bytes that then reads 50 adds 100 and then 50, and the
     * notifier sees the running sum. Bytes still accumulate while canceled, but nothing is
     * forwarded.
     */
    @Override
    public synchronized void onProgress(long receivedBytes) {
        downloadedBytes += receivedBytes;
        
        if(state.equals(DownloadState.PROGRESS)) {
            listener.onProgress(downloadedBytes);
        }
    }
    
    /**
     * The state is reset first, so a later start after cancelAll is reported again. It cannot
     * actually start anything once the pool has been shut down.
     */
    void start(Context context, NXPatcher.PatchFile patchFile) {
        state = DownloadState.PROGRESS;
        
        String relativePath = PatchStorage.joinPath(patchFile.getGroup(), patchFile.getResourcePath());
        String destination = PatchStorage.getTempFile(context, relativePath).getAbsolutePath();
        
        // A rejected path is reported as a failure under its destination, and no task or map entry
        // is created.
        if (!staysInsideBase(relativePath)) {
            listener.onFailed(destination);
            return;
        }
        
        startDownload(destination, patchFile.getFullPath());
    }
    
    /**
     * Walks the segments split on either slash, keeping a depth count. For "a/../../b", the counts
     * go a→1, ..→0, ..→-1, so the path is rejected. For "a/./b/../c", the counts go 1, 2, 1, 2, so
     * the path is accepted. Empty and "." segments are skipped, and a null path is accepted.
     */
    private static boolean staysInsideBase(String relativePath) {
        if (relativePath == null) {
            return true;
        }
        int depth = 0;
        for (String segment : relativePath.split("[/\\\\]")) {
            if (segment.equals("..")) {
                if (--depth < 0) {
                    return false;
                }
            } else if (!segment.isEmpty() && !segment.equals(".")) {
                depth++;
            }
        }
        return true;
    }
    
    /**
     * Tasks report a cancel by calling onFailed after their loop stops, so during a cancel this is
     * how a stopped task leaves the map.
     */
    @Override
    public synchronized void onFailed(String tag) {
        // While canceled, the notifier is not told about failures. Only an entry whose task is
        // marked canceled is removed, and that removal may trigger the pool shutdown.
        if(state.equals(DownloadState.CANCELED)) {
            DownloadTask finishedTask = pendingTasks.get(toKey(tag));
            if(finishedTask.isCanceled()) {
                pendingTasks.remove(toKey(tag));
                shutDownWhenDrained();
            }
            return;
        }
        
        // A failed task calls back no more, so it leaves the map before the listener pauses.
        pendingTasks.remove(toKey(tag));
        listener.onFailed(tag);
    }
    
    /**
     * The removal runs before the state check, so during a cancel a task that happens to complete
     * still shrinks the map toward shutdown.
     */
    @Override
    public synchronized void onFinished(String tag, long receivedBytes) {
        if(pendingTasks != null) {
            pendingTasks.remove(toKey(tag));
        }
    
        if(state.equals(DownloadState.CANCELED)) {
            shutDownWhenDrained();
        } else {
            // The byte count is sent as 0, because the notifier already received the bytes through
            // onProgress.
            listener.onFinished(tag, 0L);
        }
    }
    
    /**
     * Once a cancel has drained every task, the map becomes null and the pool shuts down.
     */
    private synchronized void shutDownWhenDrained() {
        if (pendingTasks != null && pendingTasks.isEmpty()) {
            pendingTasks = null;
            executor.shutdown();
        }
    }
    
    /**
     * The state is flipped before taking the lock, so tasks' onFailed calls arriving meanwhile are
     * treated as cancel endings. Only STARTED or PROGRESS tasks get cancel(); the others stay in
     * the map until they end. A second call does nothing.
     */
    void cancelAll() {
        if(pendingTasks != null && state != DownloadState.CANCELED) {
            state = DownloadState.CANCELED;

            synchronized (this) {
                for (DownloadTask task : pendingTasks.values()) {
                    if (task != null && task.isActive()) {
                        task.cancel();
                    }
                }
                // With no task left to end, nothing else would shut the pool down.
                shutDownWhenDrained();
            }
            // Called outside the lock, after every active task has been marked.
            listener.stopAll();
        }
    }
    
    /**
     * Tasks call this on a connection or host error and pass their whole byte count, which
     * includes the resumed length. Subtracting it removes exactly that task's share of the total:
     * for 100 resumed plus 50 read, it removes 150.
     */
    @Override
    public synchronized void onCancelled(String tag, long receivedBytes) {
        downloadedBytes -= receivedBytes;
        if(pendingTasks != null) {
            pendingTasks.remove(toKey(tag));
        }
        
        listener.onCancelled(tag, 0L);
    }
    
    /**
     * False after cancelAll, and also once a drained cancel has nulled the map.
     */
    boolean isRunning() {
        return pendingTasks != null && state.equals(DownloadState.PROGRESS);
    }
    
    boolean isCanceled() {
        return state.equals(DownloadState.CANCELED);
    }

}

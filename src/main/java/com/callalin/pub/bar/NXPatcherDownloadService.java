/*
 * Runs patch file downloads as an Android service that is both started and bound, and keeps it in
 * the foreground with a progress notification. onStartCommand posts the start or stop action to a
 * background handler thread. There, startDownload loads the file list and totals from
 * PatchStorage, and fillDownloadSlots hands files to a DownloadManager up to the configured
 * concurrency. DownloadNotifier receives each file's cancel, finish, fail and progress events,
 * moves most of the work back onto that same thread, checks file sizes, retries up to three times
 * and reports to the bound DownloadListener. A connectivity receiver restarts waiting files when
 * the network returns, and activity lifecycle callbacks track whether the app is on screen.
 */
package com.callalin.pub.bar;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.callalin.pub.bar.NXPatcher.PatchFile;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * All download state lives in this class's fields, and the inner DownloadNotifier reads and writes
 * them directly, so a change to one side must be matched on the other.
 */
public class NXPatcherDownloadService extends Service {

    /**
     * Callback attached through DownloadBinder. onUpdate gets byte and file counts that include
     * earlier runs (prevSize, prevCount). onFailure gets null for the file list unless individual
     * files failed. onVisibilityChanged(true) means an app activity was paused.
     */
    interface DownloadListener {
        void onStop();
        void onUpdate(long currentSize, int currentCount);
        void onFailure(NXPatcher.Error err, List<PatchFile> failedFiles);
        void onComplete();
        void onVisibilityChanged(boolean hidden);
    }

    /**
     * Given to ConnectivityReceiver; onResume leads to resumePendingFiles, which does its work on
     * the handler thread.
     */
    interface ResumeCallback {
        void onResume();
    }

    /**
     * Returned from onBind. The listener is a single field, so a second setListener replaces the
     * first, and clearListener stops every later report.
     */
    class DownloadBinder extends Binder {
        void setListener(DownloadListener listener) {
            NXPatcherDownloadService.this.listener = listener;
        }

        void clearListener() {
            NXPatcherDownloadService.this.listener = null;
        }

        void pauseDownloads() {
            NXPatcherDownloadService.this.pauseQueue();
        }
    }

    /**
     * Receives download events, retries failed files and keeps the download notification up to date.
     */
    public class DownloadNotifier implements com.callalin.pub.bar.DownloadListener {

        /**
         * Handler of the service's background thread, the same one getHandler returns. It is set
         * to null when a run completes, is stopped or gives up waiting for the network.
         */
        private Handler mainHandler;
        private NotificationManager manager;
        private Notification.Builder notificationBuilder;
        Bitmap largeIcon = null;

        /**
         * Each retry adds the retried file's full resource size here, and onProgress subtracts the
         * running total from the loaded bytes. Example: one 500-byte file retried once leaves
         * skippedBytes at 500.
         */
        private long skippedBytes;
        private long currentBytes;
        /**
         * Set once the last file is counted. After that updateProgress does nothing,
         * showNotification uses the done icon with auto-cancel and sound, and onDestroy leaves the
         * notification in place.
         */
        private boolean finished;
        /**
         * Time of the last progress notification; updateProgress shows a new one only after more
         * than 1200 ms.
         */
        private long lastNotifyTime;

        /**
         * Created on the first retry and keyed by temp file path. An entry is removed only when a
         * retried file later passes its size check, so the keys left at the end are the failed
         * files and the map's size is the failure count.
         */
        private Map<String, Integer> retryCounts = null;
        /**
         * Cached after the first successful lookup so the launcher activity is resolved only once.
         */
        private PendingIntent contentIntent = null;

        /**
         * One Notification.Builder is reused for every notification. It is titled with the app
         * label, opens the launcher activity when tapped, and carries the app icon decoded as the
         * large icon.
         */
        DownloadNotifier(Context context, Handler handler, NotificationManager serviceManager) {
            notificationBuilder = null;
            mainHandler = handler;
            manager = serviceManager;
            notificationBuilder = new Notification.Builder(context);
            notificationBuilder.setContentTitle(SdkUtil.getAppLabel(context));
            PendingIntent intent = createContentIntent(context);
            if (intent != null)
                notificationBuilder.setContentIntent(intent);

            if (largeIcon == null)
                largeIcon = BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon);

            finished = false;
            // Starting the clock now means the first progress notification appears only after 1200
            // ms have passed.
            lastNotifyTime = System.currentTimeMillis();
            skippedBytes = 0;
        }

        /**
         * Loads the launcher activity class by name through reflection. If the class cannot be
         * found, the stack trace is printed, null is returned, and the notification gets no tap
         * action. Request code 18322 with FLAG_UPDATE_CURRENT makes repeated calls update one
         * shared pending intent.
         */
        private PendingIntent createContentIntent(Context context) {
            if ( contentIntent != null ) {
                return contentIntent;
            }

            try {
                String className = SdkUtil.getLauncherActivityName(context);
                Class<?> startClass = Class.forName(className);
                Intent intent = new Intent(context, startClass);
                contentIntent = PendingIntent.getActivity(context, 18322, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            return contentIntent;
        }

        /**
         * The notice replaces whatever uses the given id: 18322 is the ongoing progress and
         * foreground notification, and 18321 is the id that stays after foreground status is
         * dropped. A device language of "ko" picks the Korean text; any other language picks the
         * English text. Progress 0 of 0 removes the progress bar.
         */
        private void showStoppedNotice(int notificationId) {
            String title;
            if (Locale.getDefault().getLanguage().equals("ko")) {
                title = "네트워크 문제로 다운로드가 중지되었습니다.";
            } else {
                title = "Download has been stopped due to network issues.";
            }

            showNotification(title, 0, 0, notificationId);
        }

        @Override
        public void onCancelled(final String path, long size) {
            // Posted to the handler thread so it runs in order with the other posted work that
            // reads pendingFiles and retryTask.
            mainHandler.post( new Runnable() {
                @Override
                public void run() {
                    // The cancelled file joins any earlier ones that are waiting for the network.
                    pendingFiles.add(fileMap.get(path));

                    // checkNetwork counts a mobile connection only if the config allows cellular.
                    // With a usable network, every waiting file restarts at once and the list is
                    // emptied.
                    if (checkNetwork() != -1) {
                        for (PatchFile file : pendingFiles) {
                            downloadQueue.start(getApplicationContext(),  file);
                        }

                        pendingFiles.clear();
                    } else {
                        PatchLogger.logInfo("Download Stopped due to network Issue. Plz check network connection.");

                        // Uses 18322, so the stop notice takes the place of the progress
                        // notification while the service is still in the foreground.
                        showStoppedNotice(18322);

                        // A single give-up task is created and reused. Sixty seconds after it is
                        // posted, it checks the network again. If there is still none, it ends the
                        // run: it drops foreground status, reports CodeNoConnection, removes the
                        // receiver and lifecycle callbacks, and stops the service. If the network
                        // is back, the task does nothing.
                        if (retryTask == null) {
                            retryTask = new Runnable() {
                                @Override
                                public void run() {
                                    if (checkNetwork() == -1) {
                                        // stopForeground(true) removes the 18322 notification, so
                                        // the notice is posted again under 18321 to stay visible.
                                        stopForeground(true);
                                        showStoppedNotice(18321);

                                        NXPatcher.Error err = NXPatcher.Error.build(getApplicationContext(), NXPatcher.Error.CodeNoConnection, NXPatcher.Error.MessageNoConnection);

                                        if (listener != null) {
                                            listener.onFailure(err, null);

                                        }


                                        isDownloading = false;

                                        if (retryTask != null) {
                                            mainHandler.removeCallbacks(retryTask);
                                            retryTask = null;
                                        }

                                        // A null mainHandler also makes later onFinished results
                                        // get dropped instead of posted.
                                        mainHandler = null;

                                        if (networkReceiver != null) {
                                            unregisterReceiver(networkReceiver);
                                            networkReceiver = null;
                                        }

                                        unregisterLifecycleCallbacks();

                                        NXPatcherDownloadService.this.stopSelf();
                                    }
                                }
                            };
                        }

                        // Each cancellation while offline posts the task again. removeCallbacks on
                        // teardown or resume clears every queued post of it.
                        mainHandler.postDelayed(retryTask, 60*1000);
                    }
                }
            });
        }

        @Override
        public void onFinished(final String path, long size) {
            final ResourceEntry entry = fileMap.get(path);

            // Finish events that arrive after the queue stops running are ignored, so a paused run
            // does not count or check files.
            if (downloadQueue.isRunning()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The size check runs on its own thread. Its result is then handed back to
                        // the handler thread, which owns the counters and the retry counts.
                        final boolean sizeOk = PatchStorage.isResourceReady(getApplicationContext(), entry, true);

                        // After teardown mainHandler is null, and the size result is dropped.
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The count is read before any new retry is recorded. Example:
                                    // a file that keeps failing its size check is retried at
                                    // counts 0, 1 and 2. On the fourth failure (count 3) it is
                                    // counted as completed and stays in retryCounts as a failure.
                                    final int retries = getRetryCount(path);
                                    entry.markDownloaded(sizeOk);
                                    if (!sizeOk && retries < 3) {
                                        retryDownload(getApplicationContext(), path);
                                    } else {
                                        // completedCount includes files that passed and files that
                                        // ran out of retries.
                                        completedCount++;

                                        // A retried file that now passes leaves retryCounts, so
                                        // only files that never passed remain as failures.
                                        if (retries > 0) {
                                            if (sizeOk) {
                                                retryCounts.remove(path);
                                            }
                                        }

                                        // Reaching the list size means every file of this run has
                                        // passed or used up its retries. Files from earlier runs
                                        // (prevCount) are not in downloadFiles.
                                        if (completedCount == downloadFiles.size()) {

                                            if (listener != null) {
                                                // Failed files are rebuilt from the retryCounts keys
                                                // through fileMap. On success the listener gets
                                                // final totals and one last progress update, then
                                                // onComplete.
                                                if (getFailedCount() > 0) {
                                                    NXPatcher.Error err = NXPatcher.Error.build(getApplicationContext(), NXPatcher.Error.CodeDownloadsFail, "Downloads File");
                                                    List<PatchFile> list = new ArrayList<>();

                                                    for (String key: retryCounts.keySet()) {
                                                        list.add(fileMap.get(key));
                                                    }

                                                    if (listener != null ) {
                                                        listener.onFailure(err, list);
                                                    }
                                                } else {
                                                    if (listener != null) {
                                                        listener.onUpdate(totalSize, totalCount);
                                                        // finished is still false here, so this last update
                                                        // can still reach the notification if more than 1200
                                                        // ms have passed.
                                                        updateProgress();
                                                        listener.onComplete();
                                                    }
                                                }

                                                PatchStorage.clearDownloadingGroup(getApplicationContext());
                                            }

                                            // finished is set before any further notification so
                                            // that showNotification uses the done style.
                                            finished = true;
                                            isDownloading = false;

                                            stopForeground(true);

                                            String message = NXPatcher.getConfig().getDownloadCompletedMessage();
                                            // The completion notice appears only when a message is
                                            // configured and no activity is visible, that is,
                                            // after onActivityPaused.
                                            if ( message != null && !activityVisible ) {
                                                showNotification(message, 0, 0, 18321);
                                            }

                                            if (retryTask != null) {
                                                mainHandler.removeCallbacks(retryTask);
                                                retryTask = null;
                                            }

                                            mainHandler = null;

                                            if (networkReceiver != null) {
                                                unregisterReceiver(networkReceiver);
                                                networkReceiver = null;
                                            }

                                            unregisterLifecycleCallbacks();

                                            stopSelf();
                                        } else {
                                            // Otherwise the freed slot is refilled from the list,
                                            // and files held back by a lost network restart if the
                                            // network is usable again.
                                            if (downloadQueue.isRunning())
                                                fillDownloadSlots(getApplicationContext());
                                            if (!pendingFiles.isEmpty() && checkNetwork() != -1) {
                                                for (PatchFile file : pendingFiles) {
                                                    downloadQueue.start(getApplicationContext(), file);
                                                }

                                                pendingFiles.clear();
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }
        }

        /**
         * With a listener attached, one file failure ends the run for it: the listener gets
         * CodeETC once, is detached so later events skip it, and the queue is cancelled. With no
         * listener attached, nothing happens.
         */
        @Override
        public void onFailed(String path) {
            if (listener != null) {
                NXPatcher.Error error = NXPatcher.Error.build(getApplicationContext(), NXPatcher.Error.CodeETC, "Unknown Error");
                listener.onFailure(error, null);
                listener = null;
                pauseQueue();
            }
        }

        @Override
        public void onProgress(long loaded) {
            // Computed on the calling thread for every event. Example: prevSize 1000, loaded 4000
            // and skippedBytes 500 give 4500.
            currentBytes = prevSize + loaded - skippedBytes;

            final long now = System.currentTimeMillis();
            // The static lastProgressTime limits posts to one per 100 ms. The reported file count
            // adds this run's completed files to earlier runs' count.
            if (downloadQueue.isRunning() && (now -  lastProgressTime) > 100) {
                lastProgressTime = now;

                mainHandler.post( new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onUpdate(currentBytes,  prevCount + completedCount);
                        }

                        updateProgress();
                    }
                });
            }
        }

        /**
         * Creates the map on first use and stores the previous count plus one.
         */
        private void recordRetry(String path, int oldCount) {
            if (retryCounts == null) {
                retryCounts = new HashMap<>();
            }

            retryCounts.put(path,  oldCount + 1);
        }

        /**
         * The partial temp file is deleted first so the new download starts from nothing. The
         * retry is recorded after the restart, so the first retried finish sees a count of 1 in
         * onFinished.
         */
        private void retryDownload(Context context, String path) {
            if ( context != null && fileMap != null && fileMap.get(path) != null ) {
                PatchFile targetFile = fileMap.get(path);

                PatchStorage.deleteTempFile(context, PatchStorage.joinPath(targetFile.getGroup(), targetFile.getResourcePath()));

                int retryCount = getRetryCount(path);
                if ( retryCount < 3 ) {
                    // Part of the progress correction described at skippedBytes.
                    skippedBytes += targetFile.getResourceSize();
                    downloadQueue.start(getApplicationContext(), targetFile);
                    PatchLogger.logDebug("retryDownload : " + targetFile.getResourcePath());
                } else {
                    PatchLogger.logError("Can't start download file : " + path);
                }

                recordRetry(path, retryCount);
            }
        }

        /**
         * Because the builder is shared, text, icons and flags from earlier calls carry over
         * unless set again here. build() exists only from Jelly Bean on, so older versions use
         * getNotification().
         */
        private void showNotification(String message, int progress, int max, int id) {
            notificationBuilder.setContentText(message);
            notificationBuilder.setProgress(max,  progress, false);
            notificationBuilder.setLargeIcon(largeIcon);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.setChannelId(channelId);
            }

            Notification notify;
            // Only a finished run gets auto-cancel, the done icon and the default notification
            // sound.
            if (finished) {
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    notify = notificationBuilder.getNotification();
                } else {
                    notify = notificationBuilder.build();
                }

                manager.notify(id, notify);
            } else {
                notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    notify = notificationBuilder.getNotification();
                } else {
                    notify = notificationBuilder.build();
                }

                manager.notify(id, notify);
            }
        }

        /**
         * Number of files that still have a retry entry, which makes 0 when no retry ever
         * happened.
         */
        private int getFailedCount() {
            int count = 0;

            if (retryCounts != null) {
                count = retryCounts.size();
            }

            return count;
        }

        /**
         * Returns 0 for a path that was never retried or when the map was never created.
         */
        private int getRetryCount(String path) {
            int count = 0;

            if (retryCounts != null) {
                Integer value = retryCounts.get(path);
                if (value != null) {
                    count = value.intValue();
                }
            }

            return count;
        }

        /**
         * Clears any leftover stop or completion notice under 18321. It then promotes the service
         * with the builder's current state under 18322, the id updateProgress also uses, so
         * progress updates replace the foreground notification.
         */
        private void showForegroundNotification() {
            manager.cancel(18321);

            Notification notification;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.setChannelId(channelId);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notification = notificationBuilder.build();
            } else {
                notification = notificationBuilder.getNotification();
            }

            startForeground(18322, notification);
        }

        private void updateProgress() {
            if ( !finished && listener != null ) {
                // Android's progress values are ints, so totals above Integer.MAX_VALUE are
                // divided by 10000 on both sides to keep the ratio. Example: 1,500,000,000 of
                // 3,000,000,000 becomes 150,000 of 300,000.
                int curBytes = (totalSize > Integer.MAX_VALUE) ? (int)(currentBytes/10000.0) : (int)currentBytes;
                int tBytes = (totalSize > Integer.MAX_VALUE) ? (int)(totalSize/10000.0) : (int)totalSize;

                String message = NXPatcher.getConfig().getDownloadProgressMessage();

                // A null progress message in the config means no progress notification, so any
                // showing one is removed.
                if ( message == null ) {
                    cancelNotification();
                } else {

                    // {p} becomes a percentage with up to two decimals in the device's number
                    // format. Example: 1,500 of 4,000 bytes gives "37.5%".
                    if ( message.contains("{p}") ) {
                        double percent = (((double)currentBytes / (double)totalSize) * 100.0);
                        NumberFormat formatter = NumberFormat.getNumberInstance();
                        formatter.setMaximumFractionDigits(2);

                        String percentStr = formatter.format(percent) + "%";
                        message = message.replace("{p}", percentStr);
                    }

                    Long check = System.currentTimeMillis();
                    // Throttle: at most one progress notification per 1200 ms; skipped updates are
                    // not shown later.
                    if ( check - lastNotifyTime > 1200 ) {
                        showNotification(message, curBytes, tBytes, 18322);
                        lastNotifyTime = check;
                    }
                }
            }
        }

        private void cancelNotification() {
            manager.cancel(18322);
        }

        /**
         * Full stop: cancels the progress notification, removes the retry task, receiver and
         * lifecycle callbacks, tells the listener onStop and detaches it, then stops the service.
         */
        void stopAll() {
            isDownloading = false;
            cancelNotification();

            if (retryTask != null) {
                mainHandler.removeCallbacks(retryTask);
                retryTask = null;
            }

            mainHandler = null;

            if (networkReceiver != null) {
                unregisterReceiver(networkReceiver);
                networkReceiver = null;
            }

            if (listener != null) {
                listener.onStop();
                listener = null;
            }

            unregisterLifecycleCallbacks();

            NXPatcherDownloadService.this.stopSelf();
        }
    }

    /**
     * The channel is created in onCreate on Android O and later, and it is set on each
     * notification built there.
     */
    private String channelId = "patch_notification_channel";
    NotificationManager notificationManager;
    private DownloadManager downloadQueue;
    private List<PatchFile> pendingFiles;

    private DownloadNotifier notifier;
    /**
     * Static, so it is shared by every instance. Each teardown path unregisters it and sets it to
     * null, and the null check keeps it from being unregistered twice.
     */
    private static ConnectivityReceiver networkReceiver;
    private ResumeCallback resumeCallback = null;
    private Handler handler = null;
    ConnectivityManager connectivityManager;
    /**
     * Shared by the notifier and the service. It is created in onCancelled and removed by
     * resumePendingFiles, onDestroy and each teardown path.
     */
    private Runnable retryTask = null;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    /**
     * Static so that isDownloading() can be read without an instance. It is true from
     * startDownload until completion, stop or giving up on the network.
     */
    private static boolean isDownloading;
    private DownloadListener listener = null;

    private List<PatchFile> downloadFiles = null;

    /**
     * Index of the next file in downloadFiles that has not been started; only fillDownloadSlots
     * advances it.
     */
    private int nextFileIndex;
    private int completedCount;
    /**
     * Total bytes read from stored info. Progress is prevSize plus this run's bytes against this
     * value, and the file count is prevCount plus completedCount against totalCount.
     */
    private long totalSize;
    private long prevSize;
    private int totalCount;
    private int prevCount;

    private String handlerClassName = null;
    /**
     * Starts true and is flipped only by the lifecycle callbacks.
     */
    private boolean activityVisible = true;

    /**
     * Keyed by each file's absolute temp file path, which is the key every event callback looks
     * up.
     */
    private Map<String, PatchFile> fileMap = null;

    private final IBinder binder = new DownloadBinder();

    /**
     * Static timestamp of the last posted progress update, used for the 100 ms throttle.
     */
    private static long lastProgressTime;

    /**
     * Access NotificationManager instance of system
     * @param context A context
     */
    private NotificationManager getNotificationManager(Context context) {
        // Looked up once and then cached.
        if ( notificationManager == null ) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return  notificationManager;
    }

    static boolean isDownloading() {
        return isDownloading;
    }

    /**
     * Start downloading based on downloading group information
     * @param context A context
     */
    private void startDownload(Context context) {
        // Runs on the handler thread from onStartCommand. Checks on total size and network come
        // before clearPrefs and before isDownloading is set, so an early return skips both.
        Map<String, Object> retMap = PatchStorage.readPrevInfo(getApplicationContext());
        totalSize = (long)retMap.get("com.callalin.pub.bar.patch.size_total");

        // A zero total is only logged; no listener is told.
        if ( totalSize == 0 ) {
            PatchLogger.logError("Patch total size can't be 0 !!!");
            return;
        }

        // A missing network is reported as CodeNoConnection before any file list is loaded.
        if (checkNetwork() == -1 && listener != null) {
            NXPatcher.Error err = NXPatcher.Error.build(getApplicationContext(), NXPatcher.Error.CodeNoConnection, NXPatcher.Error.MessageNoConnection);
            listener.onFailure(err, null);

            return;
        }

        prevSize = (long)retMap.get("com.callalin.pub.bar.patch.size.prev");
        prevCount = (int)retMap.get("com.callalin.pub.bar.patch.count.prev");

        SdkUtil.clearPrefs(context);

        isDownloading = true;
        this.downloadFiles = PatchStorage.readFileInfo(context.getApplicationContext());

        if ( downloadFiles == null ) {
            PatchLogger.logError("Can't start download, Download files can't load");
            return;
        }

        // Counts files from earlier runs too. Example: 10 files now and prevCount 5 give 15.
        totalCount = downloadFiles.size() + prevCount;

        this.fileMap = new HashMap<>();

        for ( PatchFile file : downloadFiles ) {
            String savePath = PatchStorage.joinPath(file.getGroup(), file.getResourcePath());
            File downloadDestFile = PatchStorage.getTempFile(context, savePath);

            fileMap.put(downloadDestFile.getAbsolutePath(), file);
        }

        PatchLogger.logInfo("Download Files Loaded (" + downloadFiles.size() + ")");
        // Starts the first batch; later batches start as files finish.
        fillDownloadSlots(context);
    }

    /**
     * Check app network accessibility
     * @return the network type, or -1 if no usable network is available
     */
    int checkNetwork() {
        // With cellular not allowed, a mobile connection counts as none. Example: allowCellular
        // false on mobile data returns -1 and files wait; Wi-Fi returns 1 and other types return
        // 2.
        boolean allowCellular = NXPatcher.getConfig().getAllowCellular();
        if ( allowCellular ) {
            return getNetworkType();
        }

        return getNetworkType() == ConnectivityManager.TYPE_MOBILE ? -1 : getNetworkType();
    }

    /**
     * Get current network type
     * @return -1 - No network connection
     *          0 - Mobile data
     *          1 - Wifi
     *          2 - Other
     */
    private int getNetworkType() {
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when nothing is active, and a connection still being
        // set up counts as connected.
        boolean isConnect = (netInfo != null && netInfo.isConnectedOrConnecting());

        return (isConnect == false )
                                ? -1 :
                netInfo.getType() == ConnectivityManager.TYPE_WIFI
                                ? ConnectivityManager.TYPE_WIFI
                                : (netInfo.getType() == ConnectivityManager.TYPE_MOBILE
                                ? ConnectivityManager.TYPE_MOBILE : 2);
    }

    /**
     * Restart pending download items once the network is available
     */
    private void resumePendingFiles() {

        // Posted so it runs in order with the download events. With a usable network, the give-up
        // task is removed; then waiting files restart, or, if none are waiting, free slots are
        // filled from the list.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (checkNetwork() != -1) {
                    getHandler().removeCallbacks(retryTask);

                    if ( pendingFiles.isEmpty() ) {
                        fillDownloadSlots(getApplicationContext());
                    } else {
                        for (PatchFile file : pendingFiles) {
                            downloadQueue.start(getApplicationContext(), file);
                        }

                        pendingFiles.clear();
                    }
                }
            }
        });
    }

    /**
     * Cancels every running task unless the queue is already cancelled.
     */
    private void pauseQueue() {
        if (!downloadQueue.isCanceled()) {
            downloadQueue.cancelAll();
        }
    }

    /**
     * Safe to call more than once, since the field is cleared after unregistering.
     */
    private void unregisterLifecycleCallbacks() {
        Application application = getApplication();

        if ( lifecycleCallbacks != null ) {
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            lifecycleCallbacks = null;
        }
    }

    /**
     * Registers only if not yet registered, so repeated onStartCommand calls add one set of
     * callbacks.
     */
    private void registerLifecycleCallbacks() {
        if ( lifecycleCallbacks == null ) {
            lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    // The early returns report only real changes. Moving from activity A to
                    // activity B gives a pause and then a resume, so the listener hears hidden and
                    // then shown.
                    if ( activityVisible ) {
                        return;
                    }

                    activityVisible = true;
                    if ( listener != null ) {
                        listener.onVisibilityChanged(false);
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    if ( activityVisible == false ) {
                        return;
                    }

                    activityVisible = false;
                    if ( listener != null ) {
                        listener.onVisibilityChanged(true);
                    }
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            };

            getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    /**
     * Starts files in list order until the running tasks reach the configured concurrency.
     * Example: concurrency 3, 1 task running and 5 files left starts 2 files (i = 1, 2). The loop
     * stops as soon as the queue is not running, for example after pauseQueue.
     */
    public void fillDownloadSlots(Context context) {
        if (context == null || downloadFiles == null)
            return;

        int maxSlots = NXPatcher.getConfig().getConcurrentNumber();
        int totalCount = downloadFiles.size();
        int runningSlots = downloadQueue.getTaskCount();

        for (int i = runningSlots; i < maxSlots && nextFileIndex < totalCount; ++i) {
            if ( downloadQueue.isRunning() ) {
                downloadQueue.start(context, downloadFiles.get(nextFileIndex));
                ++nextFileIndex;
            } else {
                break;
            }
        }
    }

    /**
     * Creates the background thread on first use. onDestroy quits its looper and clears the field,
     * so a later call starts a new thread.
     */
    private Handler getHandler() {
        if ( handler == null ) {
            HandlerThread thread = new HandlerThread("com.callalin.pub.bar.downloader");
            thread.start();

            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The handler thread is created before the notifier, which needs its handler. The notifier is
     * created before the DownloadManager, which sends its events to it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        resumeCallback = new ResumeCallback() {
            @Override
            public void onResume() {
                resumePendingFiles();
            }
        };

        networkReceiver = new ConnectivityReceiver(resumeCallback);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);

        nextFileIndex = 0;
        completedCount = 0;

        pendingFiles = new ArrayList<>();

        notifier = new DownloadNotifier(
                getApplicationContext(),
                getHandler(),
                getNotificationManager(getApplicationContext()));

        // The notifier becomes the queue's event listener, and the queue's concurrency comes from
        // the same config value that fillDownloadSlots reads.
        downloadQueue = new DownloadManager(notifier, NXPatcher.getConfig().getConcurrentNumber());

        // The channel is created only if it does not exist yet, with low importance and lights
        // off.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            NotificationChannel channel = getNotificationManager(getApplicationContext()).getNotificationChannel(channelId);
            if ( channel == null ) {
                String appName = SdkUtil.getAppLabel(getApplicationContext());
                channel = new NotificationChannel(channelId, appName, NotificationManager.IMPORTANCE_LOW);
                channel.enableLights(false);
                getNotificationManager(getApplicationContext()).createNotificationChannel(channel);
            }
        }

        connectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public void onDestroy() {
        // The progress notification is removed only for unfinished runs, so a completion notice
        // stays up.
        if ( notifier.finished == false ) {
            notifier.cancelNotification();
        }

        if ( retryTask != null ) {
            handler.removeCallbacks(retryTask);
        }

        // The background thread ends once the work already posted to it has run.
        handler.getLooper().quitSafely();
        handler = null;

        if ( networkReceiver != null ) {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }

        unregisterLifecycleCallbacks();
        super.onDestroy();
    }

    /**
     * Actions are handled on the handler thread, in order with download events. A null intent, as
     * with a sticky restart, falls through to startDownload. DOWNLOAD_START starts, DOWNLOAD_STOP
     * pauses, and any other or missing action does nothing.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if ( intent != null ) {
                    String action = intent.getAction();

                    if (action == null) {
                        return;
                    }

                    switch ( action ) {
                        case "com.callalin.pub.bar.action.DOWNLOAD_START":
                            break;

                        case "com.callalin.pub.bar.action.DOWNLOAD_STOP":
                            pauseQueue();
                            return;

                        default:
                            return;
                    }
                }

                startDownload(getApplicationContext());
            }
        });

        if ( intent != null && intent.getStringExtra("com.callalin.pub.bar.patch.handler.class.name") != null ) {
            handlerClassName = intent.getStringExtra("com.callalin.pub.bar.patch.handler.class.name");

            PatchLogger.logDebug("Handler class name setting succeeded. - " + handlerClassName);
        }

        // Runs on the calling thread on every start command, including a stop, so the service is
        // in the foreground before any posted work runs.
        notifier.showForegroundNotification();
        registerLifecycleCallbacks();

        // START_STICKY asks the system to restart the service with a null intent, which leads to
        // startDownload.
        return START_STICKY;
    }

    /**
     * Removing the app's task cancels the running downloads; the service itself keeps running.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        pauseQueue();
    }
}

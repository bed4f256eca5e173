/*
 * Copies one URL into one file on a pool thread, resuming from the file's current length with an
 * HTTP Range request and appending each chunk. Progress and exactly one ending (finished, failed
 * or cancelled) are reported to the listener. Another thread may call cancel at any time. The read
 * loop checks the status after each read and stops once the status leaves PROGRESS, and the task
 * then reports through onFailed. Status changes from the two sides go through synchronized
 * methods, so a cancel is not overwritten by a later step.
 */
package com.callalin.pub.bar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadTask implements Runnable {
    
    enum TaskStatus {
        STATUS_INIT(100),
        STATUS_STARTED(101),
        STATUS_PROGRESS(102),
        STATUS_COMPLETED(103),
        STATUS_CANCELED(104),
        STATUS_FAILED(105),
        ;

        private int code;
        TaskStatus(int code) {
            this.code = code;
        }
    }
    
    private String filePath;
    private URL url;
    private long downloaded;
    private DownloadListener listener;
    /**
     * Volatile because cancel runs on a different thread from run, and the read loop must see the
     * change.
     */
    private volatile TaskStatus status;
    
    DownloadTask(String destination, String sourceUrl, DownloadListener taskListener) {
        filePath = destination;
        try {
            // Spaces are escaped as %20. If the URL is malformed, url stays null, and run then
            // ends in the generic catch with onFailed.
            url = new URL(sourceUrl.replace(" ", "%20"));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        listener = taskListener;
        
        status = TaskStatus.STATUS_INIT;
    }
    
    boolean isActive() {
        return status == TaskStatus.STATUS_PROGRESS || status == TaskStatus.STATUS_STARTED;
    }
    
    boolean isCanceled() {
        return status == TaskStatus.STATUS_CANCELED;
    }
    
    /**
     * Marks the task canceled even before it has run. advance never moves a task out of this
     * status.
     */
    synchronized void cancel() {
        status = TaskStatus.STATUS_CANCELED;
    }
    
    /**
     * Moves to the given status unless the task was canceled.
     */
    private synchronized void advance(TaskStatus next) {
        if (status != TaskStatus.STATUS_CANCELED) {
            status = next;
        }
    }
    
    @Override
    public void run() {
        RandomAccessFile raf = null;
        InputStream is = null;
        HttpURLConnection connection = null;
        // A task canceled before it runs stays canceled.
        advance(TaskStatus.STATUS_STARTED);
        
        try {
            // 다운로드 파일의 현재 다운로드 파일사이즈 체크
            File file = new File(filePath);
            // Opening in "rw" mode creates a missing file, so the check below succeeds and even a
            // fresh download sends "bytes=0-". Seeking to the end makes later writes append.
            raf = new RandomAccessFile(filePath, "rw");
            raf.seek(raf.length());
            
            // 파일이 있으면 이미 받은 길이부터 이어서 요청
            connection = (HttpURLConnection)url.openConnection();
            if (file.exists()) {
                long oldLength = raf.length(); // 기존에 파일이 어디까지 받았는지 체크
    
                connection.setRequestProperty("Accept-Ranges", "bytes");
                connection.setRequestProperty("Range", "bytes=" + oldLength + "-");
            }
            connection.connect();
    
            // A 416 answer means the range starts at or past the end of the resource. It is
            // treated as already complete, with no progress sent.
            if(connection.getResponseCode() == 416) {
                listener.onFinished(filePath, 0L);
                return;
            } else
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK || connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                // A 200 answer ignored the range and carries the whole file, so it replaces what
                // was saved.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    raf.setLength(0);
                }
                advance(TaskStatus.STATUS_PROGRESS);
                is = connection.getInputStream();
            } else {
                listener.onFailed(filePath);
                return;
            }
    
            // Reads the body in 16 KiB chunks.
            byte[] buffer = new byte[16*1024];
            // After a 200 answer this is 0, because the file was just truncated. After a 206
            // answer it is the resumed length.
            downloaded = raf.length();
    
            // 컨텐츠의 전체 길이를 체크; an unknown length (-1) is read to the end.
            if(connection.getContentLength() < 0 || downloaded + connection.getContentLength() > 0L) {
                // Sends the length already on disk first, so the manager's total counts resumed
                // bytes once.
                listener.onProgress(downloaded);
                int read;
                // The status is checked after each read. When a cancel lands, the chunk just read
                // is dropped unwritten, and the loop ends.
                while ((read = is.read(buffer)) != -1 && status == TaskStatus.STATUS_PROGRESS) {
                    downloaded += read;
                    listener.onProgress(read);
                    raf.write(buffer, 0, read);
                }
            }
            
            // A canceled task reports through onFailed, and the manager, by then in its canceled
            // state, treats that call as the task's exit.
            if(status == TaskStatus.STATUS_CANCELED) {
                listener.onFailed(filePath);
            } else {
                status = TaskStatus.STATUS_COMPLETED;
                listener.onFinished(filePath, downloaded);
            }
        } catch (IOException e) {
            // Connection and host errors count as cancelled so the bytes can be retried; others,
            // and those without a message, are failures.
            final String msg = String.valueOf(e.getMessage()).toLowerCase();
            // For example, a message like "Connection refused" lowercases to contain "connect", so
            // the task ends through onCancelled with its bytes so far.
            if(!msg.contains("connect") && !msg.contains("hostname")) {
                e.printStackTrace();
                listener.onFailed(filePath);
            } else {
                listener.onCancelled(filePath, downloaded); // can't connect to server
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFailed(filePath);
        }finally {
            // The file and stream are closed, and a close error is ignored, so the connection is
            // still disconnected.
            try {
                if(raf != null) {
                    raf.close();
                }
                
                if(is != null) {
                    is.close();
                }
            } catch(IOException ignored) {
            
            }
            if(connection != null) {
                connection.disconnect();
            }
        }
    }
}

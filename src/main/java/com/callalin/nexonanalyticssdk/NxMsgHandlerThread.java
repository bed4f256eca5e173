/*
 * Runs a Looper thread that handles all logging requests one at a time. Callers post Messages
 * whose what is a REQUEST_ code and whose obj is a Map, and the handler passes each one to a
 * single NxLogManager. startAndWait starts the thread and blocks until the Handler exists, so
 * getNxMsgHandler is non-null afterwards unless the wait was interrupted. An initialize request
 * has to be handled before any log request, because the manager's fields are set there.
 */
package com.callalin.nexonanalyticssdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class NxMsgHandlerThread extends Thread {
    public static final int REQUEST_INITIALIZE = 1;
    public static final int REQUEST_STAGE_LOG = 2;
    public static final int REQUEST_ERROR_LOG = 3;
    public static final int REQUEST_LOG = 4;
    public static final int REQUEST_SET_USER = 5;
    public static final int REQUEST_INITIALIZE_TEST = 6;

    private Lock handlerLock = new ReentrantLock();
    private Condition condition = handlerLock.newCondition();
    private Handler msgHandler;
    private NxLogManager logManager = new NxLogManager();

    Handler getNxMsgHandler() {
        return msgHandler;
    }

    void startAndWait() {
        start();

        handlerLock.lock();

        try {
            // The check is made under the lock, so it works whether run signals before or after
            // this wait begins, and it also handles spurious wakeups.
            while (msgHandler == null) {
                condition.await();
            }
        } catch(InterruptedException e) {
            NxLogcat.e("startAndWait : "+ e.getMessage());
        } finally {
            handlerLock.unlock();
        }

    }

    public void run() {

        Looper.prepare();

        msgHandler = new Handler(Looper.myLooper()) {
            @SuppressWarnings("unchecked")
            public void handleMessage(Message msg) {
                Map<String, Object> msgInfo = (Map<String, Object>) msg.obj;
                // what codes not listed here are ignored.
                switch (msg.what) {
                    case REQUEST_INITIALIZE :
                        logManager.initialize(msgInfo);
                        break;
                    case REQUEST_INITIALIZE_TEST :
                        logManager.initialize_TEST(msgInfo);
                        break;
                    case REQUEST_STAGE_LOG :
                        logManager.enqueueStageLog(msgInfo);
                        break;
                    case REQUEST_ERROR_LOG :
                        logManager.enqueueErrorLog(msgInfo);
                        break;
                    case REQUEST_LOG :
                        logManager.enqueueLog(msgInfo);
                        break;
                    case REQUEST_SET_USER :
                        logManager.setUserInfo(msgInfo);
                }
            }
        };

        // Signals under the same lock startAndWait waits on, after the Handler is assigned.
        handlerLock.lock();
        try {
            condition.signalAll();
        } finally {
            handlerLock.unlock();
        }

        // Blocks for the life of the thread, dispatching messages in the order they were posted.
        Looper.loop();
    }


}

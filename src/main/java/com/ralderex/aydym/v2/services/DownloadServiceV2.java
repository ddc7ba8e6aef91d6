/*
 * A service that can be both started and bound, and whose running behavior is a repeating timer
 * that logs once every two seconds until the service is destroyed. onStartCommand creates the
 * timer and onDestroy cancels it. Bound clients get a MyBinder whose getService returns this very
 * instance, so they call its public methods directly in the same process.
 */
package com.ralderex.aydym.v2.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ralderex.aydym.v2.utils.Utils;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchListener;

import java.util.Timer;
import java.util.TimerTask;

public class DownloadServiceV2 extends Service {
    private final static int NOTIFICATION_ID = 505;
    private Context context;
    private Timer timer;
    private TimerTask timerTask;
    private Fetch mainFetch;
    private FetchListener fetchListener;
    private NotificationManager notificationManager;
    private final IBinder mLocalbinder = new MyBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mLocalbinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command throws away the previous timer, so calling startService repeatedly
        // still leaves only one task ticking.
        startTimer();
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        // Cancelling ends the timer's background thread; without this the log task would keep
        // firing after the service is gone.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    private void startTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        initializeTimerTask();
        // First run after 2000 ms, then every 2000 ms.
        timer.schedule(timerTask, 2000, 2000);
    }

    /**
     * Class required to allow the client to access data and method in the service
     */
    public class MyBinder extends Binder {
        public DownloadServiceV2 getService() {
            return DownloadServiceV2.this;
        }
    }


    /**
     * Prepare the timer task
     */
    private void initializeTimerTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                Utils.log("service running");
            }
        };
    }
}

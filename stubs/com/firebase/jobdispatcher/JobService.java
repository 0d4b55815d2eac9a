/*
 * Stand-in for the Firebase JobDispatcher's JobService: that library is not served here, and its
 * scheduler lives in Google Play services, which no machine here has. Only what MyJobService
 * overrides.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    /**
     * Gives null here; the library's JobService returns a binder through which its scheduler
     * starts jobs, and also offers jobFinished.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

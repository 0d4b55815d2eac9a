package ru.cynevio.majordroid;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

/**
 * Scheduled job that only logs. Returning false from both methods ends it at once and never
 * reschedules it.
 */
public class MyJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters job) {

        Log.d("MyJobService", "Performing long running task in scheduled job");

        return false; // Answers the question: "Is there still work going on?"
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false; // Answers the question: "Should this job be retried?"
    }
}

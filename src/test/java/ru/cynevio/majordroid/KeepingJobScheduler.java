/*
 * Shadows the hidden JobSchedulerImpl so that every enqueue records the work item's intent and
 * then schedules it as Robolectric's shadow would.
 */
package ru.cynevio.majordroid;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's JobScheduler keeps the JobInfo that enqueue gets but drops its work; this one keeps
 * the work's intents. JobIntentService caches its scheduler across tests, so the list is shared.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class KeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    /**
     * Static and never cleared here; tests must clear it themselves, as MyForeGroundServiceTest
     * does before each test.
     */
    static final List<Intent> WORK = new ArrayList<>();

    @Override
    @Implementation(minSdk = 26)
    public int enqueue(JobInfo job, JobWorkItem item) {
        // Recorded in enqueue order, so index 0 is the first work queued.
        WORK.add(item.getIntent());
        return super.enqueue(job, item);
    }
}

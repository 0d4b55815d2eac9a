/*
 * Runs MyJobService's job callbacks directly with empty parameters and checks the log line and
 * both return values.
 */
package ru.cynevio.majordroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.firebase.jobdispatcher.JobParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MyJobServiceTest {

    @Test
    public void jobLogsAndEndsWithoutRetry() {
        MyJobService service = Robolectric.buildService(MyJobService.class).create().get();
        // false from onStartJob means no work is left running after the call returns.
        assertFalse(service.onStartJob(new JobParameters()));
        assertEquals("Performing long running task in scheduled job", ShadowLog.getLogsForTag("MyJobService").get(0).msg);
        // false from onStopJob asks for no retry.
        assertFalse(service.onStopJob(new JobParameters()));
    }
}

/*
 * Drives MainActivity through Robolectric with both location permissions granted. It then starts
 * the service the activity launched and checks the foreground notification that service posts.
 */
package ru.cynevio.majordroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

/** The start: the README's start command runs this test alone. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheForegroundService() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before setup so MainActivity skips the permission request and starts the service
        // only once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyForeGroundService.class.getName(), started.getComponent().getClassName());

        // create then startCommand with flags 0 and start id 1; the foreground notification
        // checked below comes from these calls.
        MyForeGroundService service = Robolectric.buildService(MyForeGroundService.class, started).create().startCommand(0, 1).get();
        ShadowService shadow = shadowOf(service);
        Notification notification = shadow.getLastForegroundNotification();
        // 101 is the notification id the service passes when it goes to the foreground.
        assertEquals(101, shadow.getLastForegroundNotificationId());
        assertEquals("Background service", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.logo_small, notification.getSmallIcon().getResId());
        // Printed so that running this test alone shows the result on the console.
        System.out.println("MyForeGroundService started in the foreground: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
